/*
 * Draws a four-column plan comparison: a header row, then six feature rows. Only the quota row
 * uses the free and pro arguments, shown as per-week counts.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.PricingCompareContent(
    free: Int,
    pro: Int,
) {
    CompareRow(listOf("功能", "免费", "Pro", "Ultra"), header = true)

    val rows =
        listOf(
            listOf("说写额度", "$free 字/周", "$pro 字/周", "无限制"),
            listOf("AI 润色", "基础", "高级", "高级"),
            listOf("翻译输入", "无", "支持", "支持"),
            listOf("官方定制皮肤", "无", "免费使用", "免费使用"),
            listOf("长文本", "限制较多", "支持", "更长"),
            listOf("优先响应", "普通", "优先", "最高"),
        )

    // Even indices are shaded, so the first, third and fifth rows get the stripe.
    rows.forEachIndexed { index, row ->
        CompareRow(row, header = false, shaded = index % 2 == 0)
    }
}
