/*
 * Membership tiers, each with a display label and a lowercase key.
 */
package com.sellatro.app.ui.pages

enum class Tier(val label: String, val key: String) { FREE("免费版", "free"), PRO("Pro 会员", "pro"), ULTRA("Ultra 会员", "ultra") }
