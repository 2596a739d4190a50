/*
 * Renders two settings rows split by an inset divider. The Chinese row delegates to
 * ZhVariantDropdownContent. The English row picks from EN_VARIANTS, updates enVariant at once and
 * saves the choice through saveAccountPref under the key enVariant.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.LangVariantPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.LangVariantSettings(
    ctx: Context,
    zhVariant: MutableState<String>,
    enVariant: MutableState<String>,
) {
    // ZhVariantDropdownContent returns a composable lambda, which the trailing () invokes inside
    // this slot.
    SettingsRow(
        label = "中文",
        trailing = {
            ZhVariantDropdownContent(ctx, zhVariant)()
        },
    )
    DSDivider(inset = DSSpace.lg)
    SettingsRow(
        label = "英语",
        trailing = {
            LabeledDropdown(
                options = EN_VARIANTS,
                selected = enVariant.value,
                onSelect = { v ->
                    enVariant.value = v
                    saveAccountPref(ctx, "enVariant", v) {
                        // This block writes the variant to the local LangVariantPref;
                        // saveAccountPref decides when it runs.
                        LangVariantPref.setEn(ctx, v)
                    }
                },
            )
        },
    )
}
