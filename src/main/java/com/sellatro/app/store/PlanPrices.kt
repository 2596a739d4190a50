/*
 * Subscription prices for pro and ultra plans, monthly and yearly, with derived yearly savings.
 * fetch calls AuthClient.get on /v1/products and passes the JSON to parse, and any exception there
 * yields FALLBACK. parse indexes positive amountCny values by productCode and fills each SKU it
 * can't find from FALLBACK.
 */
package com.sellatro.app.store

import java.util.HashMap

import org.json.JSONObject

/** 订阅定价(从 /v1/products 的可售 SKU 提取) */
data class PlanPrices(
    val proMonthly: Int,
    val proYearly: Int,
    val ultraMonthly: Int,
    val ultraYearly: Int,
) {
    /** 年付较 ×12 月付的节省金额 */
    val proYearlySaving: Int get() = (proMonthly * 12 - proYearly).coerceAtLeast(0)
    /**
     * Savings are clamped at zero, e.g. 68 monthly and 668 yearly gives 68*12-668 = 148.
     */
    val ultraYearlySaving: Int get() = (ultraMonthly * 12 - ultraYearly).coerceAtLeast(0)

    companion object {
        // 兜底
        val FALLBACK = PlanPrices(18, 188, 68, 668)

        /** 纯函数:解析 /v1/products 的 body.products(productCode→amountCny) */
        fun parse(o: JSONObject): PlanPrices {
            // A body with no products array returns FALLBACK whole.
            val arr = o.optJSONArray("products") ?: return FALLBACK
            val by = HashMap<String, Int>()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                val pc = p.optString("productCode", "")
                val amt = p.optDouble("amountCny", Double.NaN)
                // Amounts round to whole yuan (188.5 becomes 189); missing, NaN, zero or negative
                // amounts are skipped, and a repeated code keeps the last value.
                if (pc.isNotEmpty() && !amt.isNaN() && amt > 0) by[pc] = Math.round(amt).toInt()
            }
            fun amountFor(pc: String, fallback: Int): Int = by[pc] ?: fallback
            return PlanPrices(
                amountFor("voiceflow_pro_monthly", FALLBACK.proMonthly),
                amountFor("voiceflow_pro_yearly", FALLBACK.proYearly),
                amountFor("voiceflow_ultra_monthly", FALLBACK.ultraMonthly),
                amountFor("voiceflow_ultra_yearly", FALLBACK.ultraYearly),
            )
        }

        /** GET /v1/products;失败返回兜底。code→amountCny → 定价 */
        fun fetch(): PlanPrices = try {
            parse(AuthClient.get("/v1/products", null))
        } catch (e: Exception) {
            FALLBACK
        }
    }
}
