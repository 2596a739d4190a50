/*
 * Carries a referral overview load result with login-needed and failure flags.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.ReferralOverview

internal class OverviewLoad(val overview: ReferralOverview?, val needLogin: Boolean, val failed: Boolean)
