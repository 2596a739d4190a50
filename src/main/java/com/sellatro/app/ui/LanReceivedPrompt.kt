/*
 * Drives the receive side of LAN transfers from three LanReceiver state flows (a pending request,
 * byte progress and the last received record) and shows one dialog, chosen in that priority order.
 * When a new record arrives, a keyed effect classifies it and copies photos and videos to the
 * gallery and other files to Downloads. Below Android Q it first requests WRITE_EXTERNAL_STORAGE
 * if that is not yet granted. Permission results arrive through launchers that read the record
 * parked in remembered state just before the request. A denied Downloads write falls back to a
 * document-creation picker, and opening a record rereads it on IO before choosing its saved
 * location or the stash file.
 */
package com.sellatro.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.IncomingRequest
import com.sellatro.app.store.LanReceiver
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.ReceiveProgress
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 无线直传（LAN）的接收 UI，三态共用同一个窗体：
 *  1. **确认**：有待确认的接收请求时立窗询问
 *  2. **进度**：用户确认后显示字节进度
 *  3. **完成**：收到后的文件卡片（点「打开」交给匹配应用）
 */
@Composable
fun LanReceivedPrompt() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each flow is collected as Compose state, so any change recomposes this function and may
    // switch which dialog the when block at the end shows.
    val pendingRequest by LanReceiver.pendingConfirm.collectAsState()
    val progress by LanReceiver.progress.collectAsState()
    val received by LanReceiver.received.collectAsState()
    // 等待存相册权限结果的待存项（权限结果回来即落库）
    var pendingSave by remember { mutableStateOf<Pair<TransferRecord, MediaKind>?>(null) }
    // 写权限被拒后改走系统 SAF「另存为」时的待存项
    var pendingDownloadSave by remember { mutableStateOf<TransferRecord?>(null) }
    // 等待写外部存储权限结果、准备存入 Downloads 的待存项
    var awaitingDownloadSavePermission by remember { mutableStateOf<TransferRecord?>(null) }

    /** 把内容 Uri 交给外部应用打开，无应用可接时提示。 */
    fun openUri(uri: Uri, mime: String) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime.ifEmpty { "*/*" })
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // If starting the chooser throws ActivityNotFoundException, the catch below shows a
            // short toast instead of crashing.
            ctx.startActivity(Intent.createChooser(intent, "打开方式"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "没有能打开这个文件的应用", Toast.LENGTH_SHORT).show()
        }
    }

    /** 暂存兜底：把还留在暂存区的文件经 FileProvider 打开。 */
    fun openStash(rec: TransferRecord) {
        val stash = TransferHistory.stashFile(ctx, rec)
        // A null stash file and one that no longer exists on disk are handled the same way: a
        // toast is shown and nothing opens.
        if (stash == null || !stash.exists()) {
            Toast.makeText(ctx, "暂存的文件已被清理，无法打开", Toast.LENGTH_SHORT).show()
            return
        }
        // The authority is the package name plus .fileprovider, and it must match a declared
        // FileProvider or getUriForFile throws.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", stash)
        openUri(uri, rec.mime)
    }

    /**
     * 打开一条收到的记录：点击时重新读取最新记录（找不到则用传进来的 rec），
     * 能打开落地位置就打开，否则回退到 [openStash]。
     */
    fun openRecord(rec: TransferRecord) {
        scope.launch {
            // The lookup runs on the IO dispatcher, and if it returns null the record passed in is
            // used, so an open still proceeds with the older copy.
            val current = withContext(Dispatchers.IO) { findReceivedRecord(ctx, rec) } ?: rec
            if (TransferHistory.canOpen(current)) {
                // The location string is parsed as a Uri only after canOpen has accepted the
                // current record.
                val uri = Uri.parse(current.location)
                openUri(uri, current.mime)
            } else {
                openStash(rec)
            }
        }
    }

    /** 落入系统相册，成功后把结果 Uri 记回记录。 */
    fun saveToGallery(rec: TransferRecord, kind: MediaKind) = scope.launch {
        // saveToGalleryCatching returns a Result, and only a success writes the new Uri back, also
        // on IO; nothing here reacts to a failure.
        withContext(Dispatchers.IO) { saveToGalleryCatching(ctx, rec, kind) }
            .onSuccess { uri -> withContext(Dispatchers.IO) { markSavedToGallery(ctx, rec, uri) } }
    }

    /** 把暂存文件存入公共 Downloads，成功后把结果 Uri 记回记录；暂存文件不存在则什么也不做。 */
    fun saveToDownloads(rec: TransferRecord) = scope.launch {
        // A null stash file ends the coroutine before any copy or record update happens.
        val file = TransferHistory.stashFile(ctx, rec) ?: return@launch
        withContext(Dispatchers.IO) { saveToDownloadsCatching(ctx, file, rec) }
            .onSuccess { uri -> withContext(Dispatchers.IO) { markSavedToDownloads(ctx, rec, uri) } }
    }

    // 存相册权限结果：放行才存相册，拒绝则跳过
    val savePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        pendingSave?.let { (rec, kind) -> if (granted) saveToGallery(rec, kind) }
        // The parked item is cleared whether or not permission was granted, so a later result
        // cannot save it a second time.
        pendingSave = null
    }

    // “其他文件”在没有写权限时的落点（系统 SAF「另存为」对话框）：用户选定位置后把文件拷过去。
    // 写权限回调里要用到它，所以先于权限请求注册。
    val downloadDocSave = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) docPick@{ uri ->
        val rec = pendingDownloadSave
        // The parked record is cleared before the null checks, so a cancelled picker leaves no
        // stale record for the next launch.
        pendingDownloadSave = null
        // 用户取消选择（uri=null）：不保存
        if (uri == null || rec == null) return@docPick
        // The copy into the user-chosen document runs on IO, and no result is written back to the
        // record here.
        scope.launch { withContext(Dispatchers.IO) { downloadToSaf(ctx, rec, uri) } }
    }

    // API 28 及以下写公共存储的权限结果：放行就直接存入 Downloads；拒绝则改走 SAF「另存为」
    val saveDownloadsPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val rec = awaitingDownloadSavePermission
        // Reading the parked record and then clearing it makes each permission result act at most
        // once; a result with nothing parked is ignored.
        awaitingDownloadSavePermission = null
        if (rec == null) return@rememberLauncherForActivityResult
        if (granted) {
            saveToDownloads(rec)
        } else {
            pendingDownloadSave = rec
            // The record is parked before the picker opens so that downloadDocSave can find it,
            // and the suggested file name comes from FileTransfer.safeName.
            downloadDocSave.launch(FileTransfer.safeName(rec.name))
        }
    }

    // 新收到的文件：照片/视频存相册，其他文件存 Downloads；
    // API 28 及以下未授予 WRITE_EXTERNAL_STORAGE 时先请求权限
    LaunchedEffect(received?.id) {
        // Because the effect is keyed on the record id, it reruns only when a different record
        // arrives, not on every recomposition; a null record does nothing.
        val rec = received ?: return@LaunchedEffect
        val kind = FileTransfer.classifyMedia(rec.mime, rec.name)
        // From Q onward no permission is checked. Below Q the copy goes ahead only if the write
        // permission is already granted, so API 28 without the grant takes a permission branch,
        // while API 29 never does.
        val canCopyLegacyGallery = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (kind == MediaKind.OTHER) {
            if (canCopyLegacyGallery) {
                saveToDownloads(rec)
            } else {
                // The record is parked before the request so the permission callback can pick it
                // up.
                awaitingDownloadSavePermission = rec
                saveDownloadsPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        } else if (canCopyLegacyGallery) {
            saveToGallery(rec, kind)
        } else {
            // Record and kind are stored together, so the gallery save after a grant uses the same
            // kind computed here.
            pendingSave = rec to kind
            savePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    when {
        // Branch order sets priority: a pending request hides progress, and progress hides the
        // done card, so a new request shows over a received file until it is answered.
        pendingRequest != null -> ConfirmDialog(pendingRequest!!)
        progress != null -> ProgressDialog(progress!!)
        received != null -> DoneDialog(received!!) { openRecord(received!!) }
    }
}

@Composable
private fun ConfirmDialog(r: IncomingRequest) {
    // A blank peer name falls back to a generic label, and DoneDialog applies the same rule.
    val from = r.peerName.ifEmpty { "其他设备" }
    // The dismiss handler does nothing, so tapping outside or pressing back cannot drop the
    // request; only the two buttons answer it, using the request id.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("接收文件？", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                // 文件名中间省略只控长度；带上大小，用户才有依据判断要不要收
                Text(
                    "$from 想发给你 ${TransferHistory.middleEllipsis(r.filename)}(${FileTransfer.formatSize(r.length)})",
                    color = DS.secondaryLabel,
                    fontSize = DSFont.caption,
                )
                Text(
                    "同一设备 2 分钟内接着发来的文件会自动接收",
                    color = DS.tertiaryLabel,
                    fontSize = DSFont.caption,
                    modifier = Modifier.padding(top = DSSpace.sm),
                )
            }
        },
        confirmButton = { TextButton(onClick = { LanReceiver.accept(r.id) }) { Text("接收") } },
        dismissButton = { TextButton(onClick = { LanReceiver.decline(r.id) }) { Text("拒绝") } },
        // 弹窗底用 cardBG
        containerColor = DS.cardBG,
    )
}

@Composable
private fun ProgressDialog(p: ReceiveProgress) {
    // The fraction is zero whenever total is not positive, which avoids dividing by zero, and it
    // is clamped to 0..1. For example, 3 MB received of 4 MB gives 0.75 (75%), and a received
    // count larger than total still shows 100%.
    val frac = if (p.total > 0L) (p.received.toFloat() / p.total).coerceIn(0f, 1f) else 0f
    // With no confirm action and a no-op dismiss, the dialog stays up until the progress flow
    // changes.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("正在接收", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                LinearProgressIndicator(
                    progress = { frac },
                    modifier = Modifier.fillMaxWidth(),
                    color = DS.accent,
                )
                // toInt truncates, so 0.999 shows as 99% until the last bytes arrive.
                Text(
                    "${(frac * 100).toInt()}% · ${FileTransfer.formatSize(p.received)} / ${FileTransfer.formatSize(p.total)}",
                    modifier = Modifier.padding(top = DSSpace.sm),
                    color = DS.secondaryLabel,
                    fontSize = DSFont.caption,
                )
            }
        },
        confirmButton = {},
        // 同确认窗：弹窗底用 cardBG
        containerColor = DS.cardBG,
    )
}

@Composable
private fun DoneDialog(r: TransferRecord, onOpen: () -> Unit) {
    val from = r.peerName.ifEmpty { "其他设备" }
    // All three exits call consumeReceived first, and only the open button then goes on to the
    // file.
    AlertDialog(
        // 外点：只收起卡片，文件不动
        onDismissRequest = { LanReceiver.consumeReceived() },
        title = { Text("已收到", style = MaterialTheme.typography.titleMedium) },
        text = {
            Text(
                "来自「$from」（Wi-Fi 直传）\n${TransferHistory.middleEllipsis(r.name)} · ${FileTransfer.formatSize(r.size)}",
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
        },
        // 打开时同时收起卡片
        confirmButton = { TextButton(onClick = { LanReceiver.consumeReceived(); onOpen() }) { Text("打开") } },
        dismissButton = { TextButton(onClick = { LanReceiver.consumeReceived() }) { Text("关闭") } },
        // 同确认窗：弹窗底用 cardBG
        containerColor = DS.cardBG,
    )
}
