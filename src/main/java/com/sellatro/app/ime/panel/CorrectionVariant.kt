/*
 * One candidate spelling with its cost and the rule that produced it.
 */
package com.sellatro.app.ime.panel

data class CorrectionVariant(val key: String, val cost: Int, val reason: String)
