/*
 * Shows the microphone row's status label. When mic is true it uses the granted text in the
 * secondary colour; otherwise it shows an accent-coloured prompt to grant. It recomposes whenever
 * mic changes.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

class ApplePermissionMicContent(
    private val mic: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() = AppleLabel(
        text = if (mic.value) "已授权" else "去授权",
        color = if (mic.value) DS.secondaryLabel else DS.accent,
        font = DSFont.row,
    )
}
