/*
 * Draws three action rows and an optional status line inside a Column, all driven by shared
 * mutable state owned by the caller. The sending flag disables every row. The resolvingPair flag
 * also disables the two pairing rows, so only one pairing attempt can start at a time. The scan
 * row hands a QR-only ScanOptions to the zxing-embedded launcher, whose result goes to the
 * launcher's callback. The digits row only raises the digitsDialog flag for whoever draws that
 * dialog.
 */
package com.sellatro.app.ui.pages

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/**
 * The action rows: open the receive page, scan a receiver's QR, or pair by
 * digits, followed by the pairing status line.
 */
internal class AirDropPageSendOptions(
    private val onOpenReceive: () -> Unit,
    private val scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val sending: MutableState<Boolean>,
    private val resolvingPair: MutableState<Boolean>,
    private val pairError: MutableState<String>,
    private val digitsDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The receive row checks only sending, so it stays enabled while a pair is being resolved.
        ActionRow(
            icon = Icons.Outlined.QrCode2,
            title = "接收文件",
            enabled = !sending.value,
            onClick = onOpenReceive,
        )
        DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
        // Clearing pairError before launching removes a stale error line right away. The scanner
        // accepts only QR codes, does not beep, and does not lock orientation.
        ActionRow(
            icon = Icons.Outlined.QrCodeScanner,
            title = "扫码发送",
            enabled = !sending.value && !resolvingPair.value,
            onClick = {
                pairError.value = ""
                scan.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("扫描对方「接收文件」页的二维码")
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            },
        )
        DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
        // This row shows no dialog itself; it only sets digitsDialog to true after clearing any
        // earlier error.
        ActionRow(
            icon = Icons.Outlined.Dialpad,
            title = "输入数字码发送",
            enabled = !sending.value && !resolvingPair.value,
            onClick = {
                pairError.value = ""
                digitsDialog.value = true
            },
        )
        // The line appears while resolving or when an error message exists; with both false and an
        // empty error, nothing is drawn.
        if (resolvingPair.value || pairError.value.isNotEmpty()) {
            // resolvingPair takes precedence. If resolving is true and pairError also holds text,
            // the searching message is shown in the secondary colour. The error appears in the
            // danger colour only once resolving turns false.
            AppleLabel(
                text = if (resolvingPair.value) "正在查找对方…" else pairError.value,
                modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                color = if (resolvingPair.value) DS.secondaryLabel else DS.danger,
                fontSize = DSFont.caption,
            )
        }
    }
}
