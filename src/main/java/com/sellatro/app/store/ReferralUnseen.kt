/*
 * Holds one unseen referral's id, role, friend name and day count.
 */
package com.sellatro.app.store

data class ReferralUnseen(val id: String, val role: String, val friendName: String, val days: Int)
