/*
 * Billing periods, each pairing a display label with a price suffix.
 */
package com.sellatro.app.ui.pages

enum class Period(val label: String, val suffix: String) { MONTHLY("按月", "/月"), YEARLY("按年", "/年") }
