package com.sellatro.app.ui.pages

import com.sellatro.app.store.PlanPrices

/** 拉取套餐价格。 */
internal fun fetchPlanPrices(): PlanPrices = PlanPrices.fetch()
