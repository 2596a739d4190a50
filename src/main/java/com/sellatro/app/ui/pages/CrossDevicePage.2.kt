package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlinx.coroutines.launch

// The CrossDevicePage screen: sets up the page's state, starts the lifecycle-bound effects,
// and shows the paste-help, rename and remove dialogs.
@Composable
fun CrossDevicePage(
    onBack: () -> Unit,
    onOpenAirDrop: () -> Unit = {},
    onOpenInbox: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per composition. A null self id becomes an empty string so it can still be
    // compared with each device's deviceId to tell whether a removal targets this device.
    val selfId = remember { DeviceRegistry.selfId().orEmpty() }

    var devices by remember { mutableStateOf(listOf<XDevice>()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorHint by remember { mutableStateOf("") }
    var showPasteHelp by remember { mutableStateOf(false) }
    // Read from the preference only when first composed and not refreshed on resume.
    var pasteOn by remember { mutableStateOf(CrossDevicePastePref.enabled(ctx)) }

    // Holds only the first saved expanded id, so at most one device is expanded at a time.
    var expandedId by remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<XDevice?>(null) }
    var removing by remember { mutableStateOf<XDevice?>(null) }

    val hero = remember { HeroAnim() }
    val pendingFiles by FileTransfer.pending.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload the device list each time the page is resumed.
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the page leaves RESUMED and starts it again on
        // the next resume, so the list is fetched again each time the user returns.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loadDevices(ctx, hero, isSyncing = { isLoading = it }, hint = { errorHint = it }) { devices = it }
        }
    }

    // Follow the expanded device while the page is resumed.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // This runs in its own effect because collect suspends until the block is cancelled,
            // so nothing placed after it in the same block would run.
            DeviceRegistry.expandedIds.collect { saved ->
                expandedId = saved.firstOrNull().orEmpty()
            }
        }
    }

    PageScaffold("跨设备粘贴", onBack) {
        CrossDeviceContent(
            expandedId = expandedId,
            hero = hero,
            ctx = ctx,
            onOpenInbox = onOpenInbox,
            pendingFiles = pendingFiles,
            showPasteHelp = showPasteHelp,
            pasteOn = pasteOn,
            onOpenAirDrop = onOpenAirDrop,
            devices = devices,
            selfId = selfId,
            renaming = renaming,
            removing = removing,
            isLoading = isLoading,
            errorHint = errorHint,
        )
    }

    // The dialogs come after the scaffold so they draw above the page content.
    if (showPasteHelp) {
        val cardBG = DS.cardBG
        AlertDialog(
            onDismissRequest = { showPasteHelp = false },
            confirmButton = {
                TextButton(onClick = { showPasteHelp = false }) {
                    AppleLabel(
                        "知道了",
                        color = DS.accent,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = DSFont.body,
                    )
                }
            },
            title = {
                AppleLabel(
                    "开启「跨设备粘贴」",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = DSFont.headline,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(DS.gridUnit)) {
                    AppleLabel(
                        "打字时想粘贴另一台设备剪贴板，可在键盘底部切换「跨设备粘贴」模式。首次使用需开启无障碍与悬浮窗。",
                        color = DS.secondaryLabel,
                    )
                    AppleLabel(
                        "1 悬浮窗 — 已用于键盘的解码区展开反馈，开键盘时若缺失会自动申请\n" +
                        "2 无障碍 — 在「无障碍 → 下载的服务」中打开 SellaTro，用于点击粘贴\n" +
                        "3 切换模式 — 键盘上点「跨设备粘贴」标签，语音留在本机、点击骰子粘贴另一台设备记录",
                        color = DS.secondaryLabel,
                        fontSize = DSFont.caption,
                    )
                }
            },
            containerColor = cardBG,
        )
    }

    // ───────────── 重命名 ─────────────
    renaming?.let { target ->
        val name = target.name
        // target is captured here, so the rename applies to the device that opened the dialog even
        // if renaming changes later.
        RenameDialog(
            current = name,
            onDismiss = { renaming = null },
            onConfirm = { newName -> renameAction(target, newName) },
        )
    }

    // ───────────── 移除 ─────────────
    removing?.let { d ->
        val isSelf = d.deviceId == selfId
        val cardBG = DS.cardBG
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    scope.launch { removeDeviceAction(ctx, d, scope, expandedId, { expandedId = it }, selfId, { devices = it }, { errorHint = it }) }
                }) {
                    AppleLabel(
                        "移除",
                        color = DS.accent,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = DSFont.body,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) {
                    AppleLabel("取消", color = DS.accent, fontSize = DSFont.body)
                }
            },
            title = {
                AppleLabel(
                    if (isSelf) "移除本机？" else "移除这台设备？",
                    fontWeight = FontWeight.SemiBold,
                    color = DS.label,
                )
            },
            text = {
                AppleLabel(
                    text = if (isSelf) "移除本机后，需要退出登录再重新登录才能重新加入。确定移除吗？"
                           else "移除后「${d.name}」不再出现在你的设备列表里。它需要重新登录一次才能再加回来。",
                    fontSize = DSFont.caption,
                    color = DS.secondaryLabel,
                )
            },
            containerColor = cardBG,
        )
    }
}
