/*
 * Shows a dropdown of ZH_VARIANTS bound to the caller's zhVariant state. Choosing an item updates
 * that state, then passes the value to saveAccountPref under "zhVariant" with a block that calls
 * LangVariantPref.setZh.
 */
package com.sellatro.app.ui.pages

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sellatro.app.store.LangVariantPref

internal class ZhVariantDropdownContent(
    private val ctx: Context,
    private val zhVariant: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        LabeledDropdown(ZH_VARIANTS, zhVariant.value, { newZh ->
            zhVariant.value = newZh
            saveAccountPref(ctx, "zhVariant", newZh) {
                LangVariantPref.setZh(ctx, newZh)
            }
        })
    }
}
