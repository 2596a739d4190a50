/*
 * Shows the bound email and, while editing is false, a row that starts editing; the editing flag
 * and status text are state owned by the caller.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.sellatro.app.store.AccountInfo
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.BindEmailSettings(
    account: MutableState<AccountInfo>,
    editing: MutableState<Boolean>,
    status: MutableState<String>
) {
    SettingsRow(label = "已绑定邮箱", detailText = account.value.email)
    if (!editing.value) {
        DSDivider(DSSpace.lg)
        SettingsRow(
            label = "更换邮箱",
            onClick = remember {
                {
                    editing.value = true
                    // Clearing status removes any earlier message as editing begins.
                    status.value = ""
                }
            }
        )
    }
}
