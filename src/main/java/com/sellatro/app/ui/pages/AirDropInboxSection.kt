/*
 * Renders the inbox of pending incoming transfers and drives their download and save.
 * AirDropInboxSection draws one row per PendingTransfer from shared Compose state. Tapping
 * download calls saveTransfer, which fetches into a cache file on the IO dispatcher while busyId,
 * busyPct and handle mark the single active transfer. Each result ends in finish (saved, recorded,
 * removed) or unsaved (stashed, removed), or is handed to the document-creation or
 * gallery-permission launcher with the pending pair parked in awaitingSave or
 * awaitingGalleryPermission. reload refreshes the list and hint, and open views or shares a saved
 * file.
 */
package com.sellatro.app.ui.pages

import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlin.jvm.internal.Ref
import com.sellatro.app.store.MediaKind
import androidx.core.content.ContextCompat
import android.widget.Toast
import android.os.Build
import android.content.pm.PackageManager
import android.content.Intent
import android.content.ActivityNotFoundException
import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHandle
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Content of the AirDrop inbox settings section: one row per pending transfer
 * with reject / download actions, or an empty/loading message.
 */
class AirDropInboxSection internal constructor(
    private val items: MutableState<List<PendingTransfer>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val createDoc: ManagedActivityResultLauncher<String, Uri?>,
    private val galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val busyId: MutableState<String?>,
    private val busyPct: MutableState<Int>,
    private val handle: MutableState<TransferHandle?>,
    private val rejecting: MutableState<PendingTransfer?>,
    private val saved: SnapshotStateList<SavedFile>,
    private val awaitingSave: MutableState<Pair<PendingTransfer, File>?>,
    private val awaitingGalleryPermission: MutableState<AwaitingGalleryPermission?>,
    private val loading: MutableState<Boolean>,
) {
    /** Row per pending transfer: filename, source device and size (or save progress), then action pills. */
    @Composable
    operator fun ColumnScope.invoke() {
        // The index is used only to draw a divider between rows, never after the last one.
        items.value.forEachIndexed { i, t ->
            val from = DeviceRegistry.deviceName(context, t.fromDeviceId)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    AppleLabel(
                        t.filename,
                        style = DSFont.row,
                        color = DS.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // While this row is being saved, the caption shows busyPct as a percentage.
                    // Otherwise it shows the sender name in brackets, or a generic phrase when
                    // deviceName returns an empty string, followed by the formatted size.
                    AppleLabel(
                        if (busyId.value == t.id) "正在保存 ${busyPct.value}%" else "来自" +
                            (if (from.isNotEmpty()) "「$from」" else "另一台设备") + " · " + FileTransfer.formatSize(t.size),
                        style = DSFont.caption, color = DS.secondaryLabel,
                    )
                }
                // Only one transfer can be busy at a time, so at most one row gets a cancel pill,
                // and the other rows show no actions until busyId is cleared.
                if (busyId.value == t.id) {
                    // Cancelling goes through the shared handle, and saveTransfer later reads
                    // h.cancelled to suppress its error toast.
                    Pill("取消", DS.chipBG, DS.label) { handle.value?.cancel() }
                } else if (busyId.value.isNullOrEmpty()) {
                    // Actions are only offered while no transfer is being saved
                    Pill("拒收", DS.chipBG, DS.label) { rejecting.value = t }
                    // The reject pill only records the transfer in rejecting and does not delete
                    // anything itself.
                    Pill("下载", DS.accent, Color.White) {
                        saveTransfer(
                            context,
                            scope,
                            busyId,
                            handle,
                            busyPct,
                            saved,
                            items,
                            createDoc,
                            galleryPermission,
                            awaitingSave,
                            awaitingGalleryPermission,
                            t,
                        )
                    }
                }
            }
            if (i < items.value.size - 1) DSDivider(inset = DSSpace.lg)
        }
        // When the list is empty, loading picks between a reading message and the empty notice, so
        // loading must be cleared for the notice to appear.
        if (items.value.isEmpty()) {
            AppleLabel(
                if (loading.value) "正在读取…" else "没有待接收的文件。别的设备发来的文件会在这里出现，最长保留 24 小时。",
                modifier = Modifier.padding(DSSpace.lg),
                style = DSFont.caption,
                color = DS.secondaryLabel,
            )
        }
    }
}

/** 重新拉取待收列表。 */
internal fun reload(
    scope: CoroutineScope, ctx: Context, items: MutableState<List<PendingTransfer>>,
    hint: MutableState<String>, loading: MutableState<Boolean>,
) {
    scope.launch {
        // The fetch runs on IO, and runCatching routes any thrown error to the failure branch,
        // which keeps the previous items and only sets the hint.
        runCatching { withContext(Dispatchers.IO) { loadTransfers(ctx) } }
            .onSuccess { items.value = it; hint.value = ""; FileTransfer.notePending(it.size) }
            .onFailure { hint.value = "待收文件暂时取不到，请检查网络后重试。" }
        // Cleared after either branch, so the empty-state text stops showing the reading message.
        loading.value = false
    }
}

/**
 * A thin wrapper that lets callers draw the saved-file rows without constructing AirDropSavedRows
 * themselves.
 */
@Composable
internal fun ColumnScope.SavedFilesSection(saved: SnapshotStateList<SavedFile>, ctx: Context) =
    with(AirDropSavedRows(saved, ctx)) { SavedRows() }

/**
 * Builds an AirDropInboxSection from the caller's state holders on each composition and renders
 * it. All state lives in the passed MutableState objects, not in the instance.
 */
@Composable
internal fun ColumnScope.AirDropInboxReceiveSection(
    items: MutableState<List<PendingTransfer>>, ctx: Context, scope: CoroutineScope,
    createDoc: ManagedActivityResultLauncher<String, Uri?>, galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    busyId: MutableState<String?>, busyPct: MutableState<Int>, handle: MutableState<TransferHandle?>,
    rejecting: MutableState<PendingTransfer?>, saved: SnapshotStateList<SavedFile>,
    awaitingSave: MutableState<Pair<PendingTransfer, File>?>,
    awaitingGalleryPermission: MutableState<AwaitingGalleryPermission?>, loading: MutableState<Boolean>,
) = with(
    AirDropInboxSection(
        items, ctx, scope, createDoc, galleryPermission, busyId, busyPct, handle, rejecting, saved,
        awaitingSave, awaitingGalleryPermission, loading,
    ),
) { invoke() }

/** 打开或分享一个已保存的文件。 */
internal fun open(ctx: Context, f: SavedFile, share: Boolean) {
    // Sharing puts the URI in EXTRA_STREAM, while viewing sets it as the data; both carry the
    // saved MIME type.
    val intent = if (share) Intent(Intent.ACTION_SEND).setType(f.mime).putExtra(Intent.EXTRA_STREAM, f.uri)
    else Intent(Intent.ACTION_VIEW).setDataAndType(f.uri, f.mime)
    try {
        // The read-URI grant lets the chosen app open a content URI it does not own, and the
        // chooser title switches between share and open wording.
        ctx.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), if (share) "分享到" else "打开方式"))
    } catch (e: ActivityNotFoundException) {
        // When no app can handle the intent, only a short toast is shown.
        Toast.makeText(ctx, "没有能打开这个文件的应用", Toast.LENGTH_SHORT).show()
    }
}

/** 保存成功：列入已保存、删临时文件、记入历史并从待收列表去掉（服务器端随之删除）。 */
internal fun finish(
    list: SnapshotStateList<SavedFile>, ctx: Context, scope: CoroutineScope,
    downloading: MutableState<List<PendingTransfer>>, t: PendingTransfer, tmp: File, uri: Uri, location: String,
) {
    // Inserted at index 0 so the newest saved file appears first.
    list.add(0, SavedFile(t.id, t.filename, t.mime, uri))
    // The cache copy is no longer needed once the file lives at uri.
    tmp.delete()
    val peer = DeviceRegistry.deviceName(ctx, t.fromDeviceId)
    // History recording and the server-side delete run on IO in a separate coroutine, so finish
    // returns without waiting for them.
    scope.launch { withContext(Dispatchers.IO) { recordReceived(ctx, t, peer, location); DeleteTransferAction(ctx, t)() } }
    // The transfer is removed locally by id at once, and the pending count is re-noted from the
    // shortened list.
    downloading.value = downloading.value.filterNot { it.id == t.id }
    FileTransfer.notePending(downloading.value.size)
    Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
}

/** 没保存成：暂存进传送历史（之后可重新保存），并从待收列表去掉。 */
internal fun unsaved(
    ctx: Context, scope: CoroutineScope, downloading: MutableState<List<PendingTransfer>>,
    t: PendingTransfer, tmp: File, why: String,
) {
    val peer = DeviceRegistry.deviceName(ctx, t.fromDeviceId)
    scope.launch {
        // The transfer is deleted whether or not stashing succeeded; ok only decides whether the
        // toast adds the pointer to transfer history.
        val ok = withContext(Dispatchers.IO) { StashUnsavedAction(ctx, t, tmp, peer)().also { DeleteTransferAction(ctx, t)() } }
        downloading.value = downloading.value.filterNot { it.id == t.id }
        FileTransfer.notePending(downloading.value.size)
        Toast.makeText(ctx, if (ok) "$why，可在「传送历史」里重新保存" else why, Toast.LENGTH_SHORT).show()
    }
}

/** 下载一条待收文件并保存：Q 起图片视频直接入相册，其余选位置另存或先申请相册写权限。 */
internal fun saveTransfer(
    ctx: Context, scope: CoroutineScope, busyId: MutableState<String?>, handle: MutableState<TransferHandle?>,
    busyPct: MutableState<Int>, saved: SnapshotStateList<SavedFile>, items: MutableState<List<PendingTransfer>>,
    createDoc: ManagedActivityResultLauncher<String, Uri?>, galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    awaitingSave: MutableState<Pair<PendingTransfer, File>?>,
    awaitingGalleryPermission: MutableState<AwaitingGalleryPermission?>, t: PendingTransfer,
) {
    // A second download cannot start while busyId holds another transfer's id, which matches the
    // row hiding its pills.
    if (!busyId.value.isNullOrEmpty()) return
    val kind = FileTransfer.classifyMedia(t.mime, t.filename)
    val h = TransferHandle()
    handle.value = h
    busyId.value = t.id
    busyPct.value = 0
    // The temp name comes from the transfer id: id abc gives transfer_abc.part in the cache
    // directory.
    val tmp = File(ctx.cacheDir, "transfer_${t.id}.part")
    // Images and videos on API 29 or later set galleryOnQ, which is passed to downloadAndSave;
    // OTHER files and older devices get false.
    val galleryOnQ = kind != MediaKind.OTHER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    scope.launch {
        // downloadAndSave sets downloaded, so the failure branch can tell a failed save after a
        // complete download from a failed download.
        val downloaded = Ref.BooleanRef()
        val result = withContext(Dispatchers.IO) {
            // The size is coerced to at least 1, so a zero-byte transfer passes 1 rather than 0.
            downloadAndSave(ctx, t, tmp, h, downloaded, galleryOnQ, kind, t.size.coerceAtLeast(1L), scope, busyPct)
        }
        // Busy state is cleared before the result is handled, so row actions return even when a
        // launcher opens next.
        busyId.value = null
        handle.value = null
        result.onSuccess { uri ->
            when {
                uri != null -> finish(saved, ctx, scope, items, t, tmp, uri, uri.toString())
                // Non-media files wait in awaitingSave while the user picks a location, and the
                // createDoc result handler must complete the save.
                kind == MediaKind.OTHER -> { awaitingSave.value = t to tmp; createDoc.launch(FileTransfer.safeName(t.filename)) }
                // Media on older devices is saved to the gallery right away if write permission is
                // already held, and a failure there stashes the file through unsaved.
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ->
                    withContext(Dispatchers.IO) { saveToGalleryResult(ctx, tmp, t, kind) }
                        .onSuccess { u -> if (u != null) finish(saved, ctx, scope, items, t, tmp, u, u.toString()) }
                        .onFailure { unsaved(ctx, scope, items, t, tmp, FileTransfer.errorText(it, "保存失败")) }
                else -> {
                    // Otherwise the transfer, file and kind are parked until the permission result
                    // arrives.
                    awaitingGalleryPermission.value = AwaitingGalleryPermission(t, tmp, kind)
                    galleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }.onFailure {
            // A gallery write that fails after a complete download keeps the temp file and stashes
            // it for later, while cancelled or failed downloads discard it.
            if (galleryOnQ && downloaded.element && !h.cancelled) unsaved(ctx, scope, items, t, tmp, FileTransfer.errorText(it, "保存失败"))
            else {
                tmp.delete()
                // When the user cancelled, the file is deleted silently without the retry toast.
                if (!h.cancelled) Toast.makeText(ctx, FileTransfer.errorText(it, "保存失败，请重试"), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
