package com.sellatro.app.ui.pages

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.LanOutcome
import com.sellatro.app.store.LanPairPlan
import com.sellatro.app.store.LanPeerCache
import com.sellatro.app.store.LanSendPlan
import com.sellatro.app.store.TransferHandle
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// ═══════════════════════════════════════════════════════════════
//  隔空传送 · 发送：选目标（同账号设备 / 扫码 / 数字码）→ 选文件 → 同 Wi‑Fi 直传，否则经服务器中转。
//  分享进来的文件与 liushengai://recv 配对码由 MainActivity 暂存在 FileTransfer，进页时取走。
// ═══════════════════════════════════════════════════════════════
@Composable
fun AirDropPage(onBack: () -> Unit, onOpenHistory: () -> Unit, onOpenReceive: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateListOf<SendItem>() }
    val pair = remember { mutableStateOf<PairTarget?>(null) }
    val sending = remember { mutableStateOf(false) }
    val devices = remember { mutableStateOf<List<XDevice>>(emptyList()) }
    val target = remember { mutableStateOf("") }
    val hint = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val resolvingPair = remember { mutableStateOf(false) }
    val pairError = remember { mutableStateOf("") }
    val digitsDialog = remember { mutableStateOf(false) }
    val handle = remember { mutableStateOf<TransferHandle?>(null) }

    fun addUris(uris: List<android.net.Uri>) {
        if (uris.isEmpty()) return
        scope.launch {
            val picked = withContext(Dispatchers.IO) { runCatching { pickedFiles(uris, ctx) }.getOrDefault(emptyList()) }
            items.addAll(picked.map { SendItem(it) })
        }
    }
    fun usePairCode(code: String) {
        resolvingPair.value = true
        scope.launch {
            val r = withContext(Dispatchers.IO) { PairTicketTask(ctx, code)(this) }
            resolvingPair.value = false
            r.onSuccess { pair.value = PairTarget(code, it.toDeviceId, it.toName, it.crossAccount); pairError.value = "" }
            r.onFailure { pairError.value = it.message ?: "配对失败，请重新扫码" }
        }
    }
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { addUris(it) }
    val pickDocs = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { addUris(it) }
    val scan = rememberLauncherForActivityResult(ScanContract()) { res ->
        val code = res.contents?.let { LanPairPlan.pairCode(it) }
        if (code != null) usePairCode(code) else if (res.contents != null) pairError.value = "不是流声的接收二维码"
    }

    LaunchedEffect(Unit) {
        addUris(FileTransfer.takeShared())
        FileTransfer.takePairCode()?.let { usePairCode(it) }
        devices.value = runCatching { ensureDevicesRegistered(ctx) }
            .onFailure { hint.value = "读取设备失败，请稍后重试" }.getOrDefault(emptyList())
        loading.value = false
        if (target.value.isEmpty()) devices.value.firstOrNull { it.online }?.let { target.value = it.deviceId }
    }

    PageScaffold("隔空传送", onBack, {
        AppleLabel("记录", Modifier.clickable(onClick = onOpenHistory).padding(8.dp), DS.accent, DSFont.row)
    }) {
        AirDropPageContent(
            items, scope, ctx, pair, sending, devices, target, hint, loading, onOpenReceive, scan,
            resolvingPair, pairError, digitsDialog, pickMedia, pickDocs, handle,
        )()
    }

    if (digitsDialog.value) {
        val digits = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { digitsDialog.value = false },
            title = { Text("输入对方的数字码") },
            text = { OutlinedTextField(digits.value, { digits.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    digitsDialog.value = false
                    val d = LanPairPlan.normalizeDigits(digits.value)
                    if (d == null) { pairError.value = "数字码不对"; return@TextButton }
                    resolvingPair.value = true
                    scope.launch {
                        val code = withContext(Dispatchers.IO) { runCatching { resolvePairCode(ctx, d) }.getOrNull() }
                        resolvingPair.value = false
                        if (code != null) usePairCode(code) else pairError.value = "没找到对方，请确认连着同一个 Wi‑Fi"
                    }
                }) { Text("查找") }
            },
            dismissButton = { TextButton(onClick = { digitsDialog.value = false }) { Text("取消") } },
        )
    }
}

/** 逐个发送未完成的文件：扫码目标只走直传，同账号设备直传失败再经服务器中转。 */
internal fun send(
    scope: CoroutineScope, pair: MutableState<PairTarget?>, target: MutableState<String>, sending: MutableState<Boolean>,
    items: SnapshotStateList<SendItem>, context: Context, handle: MutableState<TransferHandle?>, devices: MutableState<List<XDevice>>,
) {
    val p = pair.value
    val to = p?.toDeviceId ?: target.value
    if (to.isEmpty()) return
    val peerName = p?.toName ?: devices.value.firstOrNull { it.deviceId == to }?.name.orEmpty()
    val h = TransferHandle()
    handle.value = h
    sending.value = true
    scope.launch {
        val cache = LanPeerCache()
        for (idx in items.indices) {
            val item = items[idx]
            if (item.state == SendState.DONE || item.fatal || h.cancelled) continue
            updateItem(items, idx) { it.copy(state = SendState.SENDING, msg = "", percent = 0) }
            val total = item.file.size.coerceAtLeast(1)
            val lastPct = Ref.IntRef()
            val lan = withContext(Dispatchers.IO) {
                runCatching { sendOutcome(context, item.file, to, p, cache, item, h, scope, idx, items, total, lastPct) }
                    .getOrElse { LanOutcome.Fallback }
            }
            val (route, err) = when {
                lan == LanOutcome.Sent -> "lan" to null
                lan == LanOutcome.Canceled -> "" to "已取消"
                lan is LanOutcome.Refused -> "" to lan.message
                p != null -> "" to "直传失败：扫码发送需要两台设备连同一个 Wi‑Fi"
                !LanSendPlan.relayable(item.file.size) -> "" to LanSendPlan.bigFileHint(devices.value.firstOrNull { it.deviceId == to }?.platform)
                else -> withContext(Dispatchers.IO) {
                    sendResult(context, item.file, to, h, total, lastPct, scope, idx, items)
                }.fold({ "relay" to null }, { "" to (it.message ?: "发送失败") })
            }
            updateItem(items, idx) {
                if (err == null) it.copy(state = SendState.DONE, percent = 100, relay = route == "relay")
                else it.copy(state = SendState.FAILED, msg = err)
            }
            if (err == null) withContext(Dispatchers.IO) {
                recordTransfer(
                    context,
                    TransferRecord(
                        id = items[idx].transferId, direction = TransferHistory.SEND, name = item.file.name, size = item.file.size,
                        mime = item.file.mime, peerDeviceId = to, peerName = peerName, time = System.currentTimeMillis(),
                        status = TransferHistory.DONE, location = recordLocation(context, item.file), route = route,
                    ),
                )
            }
        }
        sending.value = false
        handle.value = null
    }
}

/** 在主线程上替换 items[idx]；列表已变短时忽略。 */
internal fun updateItem(items: SnapshotStateList<SendItem>, idx: Int, f: (SendItem) -> SendItem) {
    if (idx in items.indices) items[idx] = f(items[idx])
}

@Composable
internal fun TargetRow(icon: ImageVector, title: String, subtitle: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(DSSpace.lg, DSSpace.md),
        horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleIcon(icon, null, Modifier.size(24.dp), DS.label)
        Column(Modifier.weight(1f)) {
            AppleLabel(title, color = DS.label, fontSize = DSFont.row)
            AppleLabel(subtitle, color = DS.secondaryLabel, fontSize = DSFont.caption)
        }
        if (selected) AppleIcon(Icons.Outlined.CheckCircle, null, Modifier.size(20.dp), DS.accent)
    }
}

@Composable
internal fun ActionRow(icon: ImageVector, title: String, enabled: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(DSSpace.lg, DSSpace.md),
        horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleIcon(icon, null, Modifier.size(24.dp), if (enabled) DS.accent else DS.tertiaryLabel)
        AppleLabel(title, color = if (enabled) DS.label else DS.tertiaryLabel, fontSize = DSFont.row)
    }
}

@Composable
internal fun AddRow(title: String, enabled: Boolean, onClick: () -> Unit) =
    ActionRow(Icons.Outlined.Add, title, enabled, onClick)

@Composable
internal fun FileRow(item: SendItem, busy: Boolean, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(DSSpace.lg, DSSpace.md),
        horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppleIcon(Icons.Outlined.Description, null, Modifier.size(24.dp), DS.secondaryLabel)
        Column(Modifier.weight(1f)) {
            AppleLabel(item.file.name, color = DS.label, fontSize = DSFont.row, maxLines = 1)
            val status = when (item.state) {
                SendState.WAIT -> FileTransfer.formatSize(item.file.size)
                SendState.SENDING -> "发送中 ${item.percent}%"
                SendState.DONE -> if (item.relay) "已经服务器发送" else "已直传"
                SendState.FAILED -> item.msg.ifEmpty { "发送失败" }
            }
            AppleLabel(status, color = if (item.state == SendState.FAILED) DS.danger else DS.secondaryLabel, fontSize = DSFont.caption)
        }
        if (!busy) AppleIcon(Icons.Outlined.Close, "移除", Modifier.size(20.dp).clickable(onClick = onRemove), DS.tertiaryLabel)
    }
}
