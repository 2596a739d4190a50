/*
 * Renders the transfer-target rows inside a column: an optional scanned pairing target first, then
 * one row per entry in the shared devices list, with dividers between rows. Selection lives in the
 * passed MutableState holders, so tapping a device row clears pair and stores that device's id in
 * target. Because a device row counts as selected only while pair is null, a scanned target and a
 * device never both appear selected. Every row is disabled while sending is true. With no devices
 * and no pair, a single label shows the hint, a loading message or an empty-state message instead.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.AirDropSettingsSection(
    pair: androidx.compose.runtime.MutableState<PairTarget?>,
    sending: androidx.compose.runtime.MutableState<Boolean>,
    devices: androidx.compose.runtime.MutableState<List<XDevice>>,
    target: androidx.compose.runtime.MutableState<String>,
    hint: androidx.compose.runtime.MutableState<String>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
) {
            pair.value?.let { pt ->
                TargetRow(
                    icon = androidx.compose.material.icons.Icons.Outlined.QrCodeScanner,
                    title = pt.toName,
                    subtitle = if (pt.crossAccount) "扫码选中 · 其他账号 · 仅 Wi‑Fi 直传" else "扫码选中 · 仅 Wi‑Fi 直传",
                    selected = true,
                    enabled = !sending.value,
                ) {}
                // The divider under the scanned row is drawn only when device rows follow it.
                if (devices.value.isNotEmpty()) DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
            }

            devices.value.forEachIndexed { idx, d ->
                TargetRow(
                    icon = if (d.platform == "macos") androidx.compose.material.icons.Icons.Outlined.Laptop
                    else androidx.compose.material.icons.Icons.Outlined.PhoneAndroid,
                    title = d.name,
                    subtitle = "${when (d.platform) {
                        "macos" -> "Mac"; "windows" -> "Windows"; "ios" -> "iPhone"
                        "android" -> "Android"; "harmonyos" -> "鸿蒙"; else -> d.platform
                    }} · ${if (d.online) "在线" else "离线"}",
                    selected = pair.value == null && target.value == d.deviceId,
                    enabled = !sending.value,
                ) {
                    // Clearing pair here is what moves the selection from the scanned target to
                    // this device.
                    pair.value = null
                    target.value = d.deviceId
                }
                // No divider follows the last row: with 3 devices, dividers are drawn after
                // indices 0 and 1 only.
                if (idx < devices.value.size - 1) DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
            }
            if (devices.value.isEmpty() && pair.value == null) {
                AppleLabel(
                    when {
                        // A non-empty hint takes priority over the loading text, so a hint set
                        // during loading is still shown.
                        hint.value.isNotEmpty() -> hint.value
                        loading.value -> "正在读取设备…"
                        else -> "还没有其它设备。在电脑或另一台手机上登录同一个流声账号，它就会出现在这里；也可以用下面的扫码直传。"
                    },
                    Modifier.padding(DSSpace.lg),
                    DS.secondaryLabel,
                    DSFont.caption,
                )
            }
}
