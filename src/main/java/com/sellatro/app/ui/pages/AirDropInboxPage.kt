/*
 * Shows the incoming transfers waiting for this device and lets the user save, reject, open or
 * share them. Saving downloads into a temporary file in the cache directory, which a cancellable
 * TransferHandle controls. The file then goes to the gallery (directly on Android 10 and later, or
 * after a storage permission check) or to a location the user picks in the system document picker.
 * Every path ends in finish, which deletes the temporary file, or in unsaved, which hands it to
 * StashUnsavedAction; both call taken to drop the row. busyId allows one download at a time, and
 * awaitingSave / awaitingGalleryPermission carry the transfer and its temporary file into the
 * launcher callbacks, so they must be set before each launch.
 */
package com.sellatro.app.ui.pages

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHandle
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


@Composable
fun AirDropInboxPage(onBack: () -> Unit, onOpenHistory: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var pending by remember { mutableStateOf<List<PendingTransfer>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var hint by remember { mutableStateOf("") }
    // An empty string means no download is running. save returns early while it is set, and the
    // row whose id matches shows progress and a Cancel pill instead of Reject/Save.
    var busyId by remember { mutableStateOf("") }
    var busyPct by remember { mutableStateOf(0) }
    // Handle of the running download. The Cancel pill and the back action call cancel() on it, and
    // save clears it once the download coroutine finishes.
    var handle by remember { mutableStateOf<TransferHandle?>(null) }
    // Transfer whose reject confirmation dialog is showing; null hides the dialog.
    var rejecting by remember { mutableStateOf<PendingTransfer?>(null) }
    // 本次会话里已经真正保存到本机的文件，可直接打开/分享。
    val saved = remember { mutableStateListOf<SavedFile>() }
    // 等待系统保存位置选择结果的传送及其临时文件。
    var awaitingSave by rememberSaveable { mutableStateOf<Pair<PendingTransfer, File>?>(null) }

    // On failure the previous list stays on screen with a hint. loading is cleared either way, so
    // the loading text only shows until the first answer arrives.
    fun reload() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadTransfers(ctx) } }
                .onSuccess {
                    pending = it
                    hint = ""
                    FileTransfer.notePending(it.size)
                }
                .onFailure { hint = "待收文件暂时取不到，请检查网络后重试。" }
            loading = false
        }
    }

    // Removes the row and updates the pending count at once, without waiting for the background
    // delete to finish.
    fun taken(t: PendingTransfer) {
        scope.launch { withContext(Dispatchers.IO) { DeleteTransferAction(ctx, t)() } }
        pending = pending.filterNot { it.id == t.id }
        FileTransfer.notePending(pending.size)
    }

    /** 记录已保存的文件，删掉临时文件并确认收取。 */
    fun finish(t: PendingTransfer, tmp: File, saveUri: Uri, dirName: String) {
        // Inserted at index 0 so the most recently saved file is listed first.
        saved.add(0, SavedFile(t.id, t.filename, t.mime, saveUri))
        // The content now lives at saveUri, so the cached copy is no longer needed.
        tmp.delete()
        val senderLabel = DeviceRegistry.deviceName(ctx, t.fromDeviceId)
        scope.launch { withContext(Dispatchers.IO) { recordReceived(ctx, t, senderLabel, dirName) } }
        taken(t)
        Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
    }

    // The temporary file is not deleted here; it is passed to the stash action. The toast only
    // mentions history when that action returns true.
    fun unsaved(t: PendingTransfer, tmp: File, why: String) {
        val senderLabel = DeviceRegistry.deviceName(ctx, t.fromDeviceId)
        scope.launch {
            // 未保存的文件仍记入传送历史，之后可重新保存。
            val ok = withContext(Dispatchers.IO) {
                StashUnsavedAction(ctx, t, tmp, senderLabel)()
            }
            taken(t)
            Toast.makeText(
                ctx,
                if (ok) "$why，可在「传送历史」里重新保存" else why,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // 普通文件下载完成后弹出系统保存位置选择器，再把临时文件写到所选位置。
    val createDoc = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val pendingSave = awaitingSave ?: return@rememberLauncherForActivityResult
        // Cleared before use, so a result with no pending save returns early and does nothing.
        awaitingSave = null
        val (t, tmp) = pendingSave
        // A null uri means the user closed the picker without choosing a location.
        if (uri == null) {
            unsaved(t, tmp, "未保存")
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // checkNotNull turns a missing output stream into a failure, so it reaches
                    // unsaved instead of being treated as saved.
                    checkNotNull(ctx.contentResolver.openOutputStream(uri)).use { out ->
                        tmp.inputStream().use { it.copyTo(out) }
                    }
                }
            }
                .onSuccess { finish(t, tmp, uri, uri.toString()) }
                .onFailure { unsaved(t, tmp, FileTransfer.errorText(it, "保存失败")) }
        }
    }

    // 图片 / 视频走系统相册，不必每次都让用户选保存目录。
    var awaitingGalleryPermission by rememberSaveable { mutableStateOf<AwaitingGalleryPermission?>(null) }
    // Denial does not drop the file. It falls back to the document picker so the user can still
    // choose a location.
    val galleryPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val (t, tmp, kind) = awaitingGalleryPermission ?: return@rememberLauncherForActivityResult
        awaitingGalleryPermission = null
        if (granted) {
            scope.launch {
                withContext(Dispatchers.IO) { runCatching { FileTransfer.saveToGallery(ctx, tmp, t.filename, t.mime, kind) } }
                    .onSuccess { uri -> finish(t, tmp, uri, uri.toString()) }
                    .onFailure { unsaved(t, tmp, FileTransfer.errorText(it, "保存失败")) }
            }
        } else {
            // awaitingSave must be set before launching, because the createDoc callback reads it
            // and ignores the result when it is null.
            awaitingSave = t to tmp
            createDoc.launch(FileTransfer.safeName(t.filename))
        }
    }

    /** 普通文件由用户选择保存位置；媒体文件有写入权限时存入相册，否则先申请权限。 */
    fun completeSave(
        transfer: PendingTransfer,
        temp: File,
        kind: MediaKind,
    ) {
        // Three routes: non-media files go to the picker, media with the permission goes straight
        // to the gallery, and media without it asks for the permission first.
        if (kind == MediaKind.OTHER) {
            awaitingSave = transfer to temp
            createDoc.launch(FileTransfer.safeName(transfer.filename))
        } else if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scope.launch {
                withContext(Dispatchers.IO) { runCatching { FileTransfer.saveToGallery(ctx, temp, transfer.filename, transfer.mime, kind) } }
                    .onSuccess { uri -> finish(transfer, temp, uri, uri.toString()) }
                    .onFailure { unsaved(transfer, temp, FileTransfer.errorText(it, "保存失败")) }
            }
        } else {
            awaitingGalleryPermission = AwaitingGalleryPermission(transfer, temp, kind)
            galleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    // Ignored while another transfer is downloading. The handle and busy state are set before the
    // coroutine starts, so the row switches to progress on the next recomposition.
    fun save(t: PendingTransfer) {
        if (busyId.isNotEmpty()) return
        val kind = FileTransfer.classifyMedia(t.mime, t.filename)
        val h = TransferHandle()
        handle = h
        busyId = t.id
        busyPct = 0
        // Named by transfer id, e.g. id abc gives transfer_abc.part, so a retry of the same
        // transfer reuses the same path.
        val tmp = File(ctx.cacheDir, "transfer_${t.id}.part")
        // Android 10 起图片 / 视频直接入相册；其它文件由用户选择保存位置。
        val galleryOnQ = kind != MediaKind.OTHER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        scope.launch {
            // The floor of 1 avoids dividing by zero. For size 200 and 50 bytes received, busyPct
            // is 50*100/200 = 25; for size 0 the total becomes 1.
            val total = t.size.coerceAtLeast(1L)
            var downloaded = false
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    FileTransfer.download(ctx, t, tmp, h) { got ->
                        scope.launch { busyPct = (got * 100 / total).toInt() }
                    }
                    // Marks that the download itself succeeded, so a later failure can be told
                    // apart as a gallery insert failure.
                    downloaded = true
                    if (galleryOnQ) FileTransfer.saveToGallery(ctx, tmp, t.filename, t.mime, kind) else null
                }
            }
            // Busy state is reset before branching, so the row leaves progress mode whatever the
            // outcome.
            busyId = ""
            handle = null
            result.onSuccess { uri ->
                // Q+ 图片 / 视频已直接入库；其余交给 completeSave。
                if (uri != null) {
                    finish(t, tmp, uri, uri.toString())
                } else {
                    completeSave(t, tmp, kind)
                }
            }.onFailure {
                // 已下载但入相册失败时按未保存处理；否则删掉临时文件。
                if (galleryOnQ && downloaded && !h.cancelled) {
                    unsaved(t, tmp, FileTransfer.errorText(it, "保存失败"))
                } else {
                    tmp.delete()
                    if (!h.cancelled) Toast.makeText(ctx, FileTransfer.errorText(it, "保存失败，请重试"), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // Sharing puts the uri in EXTRA_STREAM and viewing puts it in the data field. The read grant
    // flag lets the chosen app read the content uri. A chooser is always shown, and a missing
    // handler only produces a toast.
    fun open(f: SavedFile, share: Boolean) {
        val intent = if (share) {
            Intent(Intent.ACTION_SEND).setType(f.mime).putExtra(Intent.EXTRA_STREAM, f.uri)
        } else {
            Intent(Intent.ACTION_VIEW).setDataAndType(f.uri, f.mime)
        }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            ctx.startActivity(
                Intent.createChooser(intent, if (share) "分享到" else "打开方式"),
            )
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "没有能打开这个文件的应用", Toast.LENGTH_SHORT).show()
        }
    }

    // 每次页面回到前台时重新拉取待收列表。
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle restarts its block each time the page reaches RESUMED, so the list reloads
    // on every return to the foreground, not just once.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            reload()
        }
    }

    // Runs once when the page enters composition.
    LaunchedEffect(Unit) { AirDropInboxCleanupTask(ctx)() }

    PageScaffold("收件箱", {
        // 带着正在下载的 handle 离页就取消。
        handle?.cancel()
        onBack()
    }, { AppleLabel("传送历史", Modifier.clickable(onClick = onOpenHistory).padding(horizontal = DSSpace.md, vertical = DSSpace.sm), DS.label, DSFont.caption) }) {
        // 待收列表与本次已保存的文件。
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(DSSpace.md),
            verticalArrangement = Arrangement.spacedBy(DSSpace.sm),
        ) {
            if (hint.isNotEmpty()) AppleLabel(hint, Modifier, DS.label, DSFont.caption)
            // The loading text only shows while the list is still empty, so a later reload keeps
            // the existing rows visible.
            if (loading && pending.isEmpty()) {
                AppleLabel("正在加载…", Modifier, DS.label, DSFont.caption)
            } else if (pending.isEmpty() && saved.isEmpty()) {
                AppleLabel("暂无待收文件", Modifier, DS.label, DSFont.caption)
            }
            pending.forEach { t ->
                Row(
                    Modifier.fillMaxWidth().background(DS.cardBG).padding(DSSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                ) {
                    AppleLabel(t.filename, Modifier.weight(1f), DS.label, DSFont.caption)
                    if (busyId == t.id) {
                        AppleLabel("$busyPct%", Modifier, DS.label, DSFont.caption)
                        Pill("取消", DS.label, DS.cardBG) { handle?.cancel() }
                    } else {
                        Pill("拒绝", DS.label, DS.cardBG) { rejecting = t }
                        Pill("保存", DS.label, DS.cardBG) { save(t) }
                    }
                }
            }
            saved.forEach { f ->
                Row(
                    Modifier.fillMaxWidth().background(DS.cardBG).padding(DSSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                ) {
                    AppleLabel(f.name, Modifier.weight(1f), DS.label, DSFont.caption)
                    Pill("打开", DS.label, DS.cardBG) { open(f, false) }
                    Pill("分享", DS.label, DS.cardBG) { open(f, true) }
                }
            }
        }
    }

    // Copied into a local val so the confirm lambda keeps the transfer after rejecting is reset to
    // null.
    val target = rejecting
    if (target != null) {
        AlertDialog(
            onDismissRequest = { rejecting = null },
            confirmButton = {
                TextButton({
                    rejecting = null
                    scope.launch {
                        // Unlike taken, this waits for the delete and then reloads, so the list
                        // reflects the server state instead of being edited locally.
                        withContext(Dispatchers.IO) { DeleteTransferAction(ctx, target)() }
                        reload()
                    }
                }) { Text("拒绝") }
            },
            dismissButton = { TextButton({ rejecting = null }) { Text("取消") } },
            title = { Text("拒绝这个文件？") },
            // 说明拒绝会尝试删除源文件，但不保证一定删除。
            text = { Text("发送方会收到拒绝结果，并尝试删除源文件；已被打开或已删除时仍按拒绝处理。") },
            containerColor = DS.cardBG,
        )
    }
}

/**
 * A 50 percent corner radius on RoundedCornerShape gives a capsule. The first colour fills the
 * background and the second colours the text.
 */
@Composable
internal fun Pill(text: String, bg: Color, fg: Color, onClick: () -> Unit) {
    AppleLabel(text, Modifier.clip(RoundedCornerShape(50)).background(bg).clickable(onClick = onClick).padding(horizontal = DSSpace.md, vertical = 6.dp), fg, DSFont.caption, fontWeight = FontWeight.Medium)
}
