/*
 * Shows one settings row in a column; its click only sets the caller-owned flag to true, and the
 * caller shows the licenses content.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.AboutLicensesRow(licensesOpen: MutableState<Boolean>) {
    SettingsRow(
        "开源许可",
        onClick = { licensesOpen.value = true },
        trailing = { RowTrailingArrow(Icons.Filled.OpenInNew) },
    )
}
