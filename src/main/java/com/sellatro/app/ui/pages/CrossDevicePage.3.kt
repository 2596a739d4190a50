/*
 * Renders the paired-devices settings page: an entry for file transfer, a banner for files waiting
 * to be received, and a list of devices that can be renamed or removed. On first entry it shows
 * the locally cached device list (or just this device) and then fetches the remote list. A
 * successful fetch goes through applyList, which updates the screen and publishes the list back to
 * DeviceRegistry. Rename and remove run on the IO dispatcher and call refreshList when they
 * succeed. Any failure writes its message into hint, which replaces the list with a retry button.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.XDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 设备间互联：设备列表 + 改名/移除。
@Composable
private fun CrossDevicePage() {
    // Coroutines launched from this scope are cancelled when the page leaves composition, along
    // with any network call still running.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // 本机设备 id。
    val selfId = DeviceIdentity.id(ctx)
    var devices by remember { mutableStateOf<List<XDevice>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // A non-empty hint hides the device list. Only a successful refreshList clears it, so a failed
    // rename or remove keeps the error on screen until a retry works.
    var hint by remember { mutableStateOf("") }
    var showPasteHelp by remember { mutableStateOf(false) }
    // 「待粘贴」开关。
    var pasteOn by remember { mutableStateOf(false) }
    // 当前行内展开的设备 id，空串表示都收起。
    var expandedId by remember { mutableStateOf("") }
    // 改名 / 移除目标设备（弹窗）；移除带确认。
    var renaming by remember { mutableStateOf<XDevice?>(null) }
    var removing by remember { mutableStateOf<XDevice?>(null) }

    /** 更新屏上列表并发布到设备注册表。 */
    fun applyList(list: List<XDevice>) { devices = list; DeviceRegistry.publish(ctx, AccountStore.get(ctx).userId, selfId, list) }

    // 收起展开行后从远端重新拉取设备列表；失败时把原因写进提示。
    fun refreshList() {
        // Collapsing first means no row is left expanded under an id that the new list may no
        // longer contain.
        expandedId = ""
        scope.launch {
            // The token is read before switching to the IO dispatcher, and the registry call
            // itself runs off the main thread.
            val token = AccountStore.token(ctx)
            // When the exception has no message, the fixed network text is shown instead, so hint
            // is never set to an empty string by a failure.
            runCatching { withContext(Dispatchers.IO) { DeviceRegistry.list(token) } }
                .onSuccess { applyList(it); hint = "" }
                .onFailure { hint = it.message ?: "设备列表暂时取不到，请检查网络后重试。" }
        }
    }

    // The Unit key makes this run once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // 待粘贴开关跟随本机接收端设置。
        pasteOn = IncomingPasteGuard.isAllowed(ctx)
        // 先显示本地缓存的名单，再拉远端刷新。
        if (devices.isEmpty()) devices = DeviceRegistry.readLocal(ctx).ifEmpty { listOf(DeviceIdentity.self(ctx)) }
        // refreshList only launches a coroutine, so loading turns false right away and the cached
        // list stays visible while the remote fetch is in flight.
        refreshList(); loading = false
    }

    var showAirDrop by remember { mutableStateOf(false) }
    var showPending by remember { mutableStateOf(false) }
    // 待接收文件数：弹窗开关变化时重新统计。
    val pendingFiles by produceState(AirDropReceiver.count(ctx), showAirDrop, showPending) { value = AirDropReceiver.count(ctx) }

    SettingsPageScaffold(title = "设备间互联", onBack = LocalOnBack.current) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Space.PagePadding), verticalArrangement = Arrangement.spacedBy(Space.Lg)) {
            SettingsSection(title = "传送") {
                AirDropRow { showAirDrop = true }
            }
            // The banner shows only when at least one file is waiting.
            if (pendingFiles > 0) PendingBanner(pendingFiles) { showPending = true }
            // 隔空传送弹窗。
            if (showAirDrop) AirDropTransferDialog(onDismiss = { showAirDrop = false }, onOpenPending = { showPending = true })
            // 待接收文件弹窗。
            if (showPending) PendingFilesDialog(onDismiss = { showPending = false })
            if (showPasteHelp) AirDropPasteDialog(onDismiss = { showPasteHelp = false })
            SettingsSection(title = "已配对") {
                // The order of these branches sets precedence: loading first, then the error hint,
                // then the empty state, then the list.
                when {
                    loading -> ListStateNote("加载中…")
                    hint.isNotEmpty() -> { ListStateNote(hint); TextButton(onClick = { refreshList() }) { Text("重试") } }
                    devices.isEmpty() -> ListStateNote("暂无设备")
                    else -> devices.forEachIndexed { i, d ->
                        val expanded = expandedId == d.id
                        // Only one row is expanded at a time. Tapping the open row collapses it,
                        // and tapping another row moves the expansion there. Every row except the
                        // last gets a divider: with three devices, lastIndex is 2, so rows 0 and 1
                        // get one.
                        ExpandableDeviceRow(
                            icon = if (d.isSelf) Icons.Filled.PhoneAndroid else deviceIcon(d),
                            title = d.displayName(), subtitle = deviceSubtitle(d, selfId),
                            badges = if (d.isSelf) listOf("本机" to Color(0xFF07C160)) else emptyList(),
                            trailing = if (!d.category.isNullOrBlank()) ({ DeviceTypePill(d.category) }) else null,
                            expanded = expanded, onToggle = { expandedId = if (expanded) "" else d.id },
                            divider = i < devices.lastIndex,
                        ) {
                            // 展开卡：重命名 / 移除（本机不可移除）。
                            Text("重命名", color = Color(0xFF576B95), fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp).semantics(mergeDescendants = true) { role = Role.Button }.clickable { renaming = d })
                            // The remove action is left out for this device.
                            if (!d.isSelf) Text("移除该设备", color = Color(0xFFFA5151), fontSize = 14.sp, modifier = Modifier.fillMaxWidth().padding(top = 4.dp).semantics(mergeDescendants = true) { role = Role.Button }.clickable { removing = d }.padding(vertical = 8.dp), textAlign = TextAlign.End)
                        }
                    }
                }
            }
            Spacer(Modifier.height(Space.Xl))
        }

        // The text field state is keyed on the device id, so opening the dialog for a different
        // device starts from that device's current name.
        renaming?.let { d ->
            var name by remember(d.id) { mutableStateOf(d.displayName()) }
            // The dialog closes before the network call starts. A successful rename triggers a
            // full refresh instead of editing the local list.
            AlertDialog(onDismissRequest = { renaming = null }, title = { Text("重命名设备") },
                text = { OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, placeholder = { Text("设备名称") }, modifier = Modifier.fillMaxWidth()) },
                confirmButton = { TextButton(onClick = { renaming = null; scope.launch { runCatching { withContext(Dispatchers.IO) { DeviceRegistry.rename(ctx, d.id, name) } }.onSuccess { refreshList() }.onFailure { hint = it.message ?: "重命名失败，请检查网络后重试。" } } }) { Text("保存") } },
                dismissButton = { TextButton(onClick = { renaming = null }) { Text("取消") } })
        }
        // This confirmation shows the device's display name. Confirming follows the same close,
        // call on IO, then refresh-or-hint path as rename.
        removing?.let { d ->
            AlertDialog(onDismissRequest = { removing = null }, title = { Text("移除该设备？") }, text = { Text("「${d.displayName()}」移除后需重新登录才能再次连接。") },
                confirmButton = { TextButton(onClick = { removing = null; scope.launch { runCatching { withContext(Dispatchers.IO) { DeviceRegistry.remove(ctx, d.id) } }.onSuccess { refreshList() }.onFailure { hint = it.message ?: "移除失败，请检查网络后重试。" } } }) { Text("移除", color = Color(0xFFFA5151)) } },
                dismissButton = { TextButton(onClick = { removing = null }) { Text("取消") } })
        }
    }
}

/**
 * This is a single navigation row with a trailing arrow that passes the tap to the caller.
 */
@Composable
private fun AirDropRow(onClick: () -> Unit) = NestedListRow(Icons.Outlined.Send, "隔空传送", onClick = onClick) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) }

/**
 * The banner is wrapped in its own section, so it renders as a separate card between the transfer
 * and device sections.
 */
@Composable
private fun PendingBanner(count: Int, onClick: () -> Unit) = SettingsSection { NestedListRow(Icons.Outlined.Inbox, "有 $count 个文件待接收", onClick = onClick) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) } }
