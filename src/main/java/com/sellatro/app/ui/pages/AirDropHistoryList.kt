/*
 * Renders the 7-day transfer history rows and handles their actions: opening a saved file, saving
 * a stashed file again, and deleting a record. A row click goes to airDropHistoryOpen when
 * TransferHistory.canOpen allows it. Otherwise an unsaved record goes to airDropHistoryResave,
 * which opens a create-document picker, asks for write permission below Q, or saves straight to
 * the gallery. Shared MutableState values connect these steps: busyId marks the one record being
 * saved and blocks new resaves, and awaitingSave and awaitingGallery are set just before their
 * launcher starts. Each successful save and each delete ends with airDropHistoryReload.
 */
package com.sellatro.app.ui.pages

import kotlinx.coroutines.coroutineScope
import com.sellatro.app.store.FileTransfer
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 历史 7 天区：逐条显示传送记录，行间加分隔线。 */
@Composable
internal fun ColumnScope.AirDropHistoryList(
    list: List<TransferRecord>,
    ctx: Context,
    coroutineScope: CoroutineScope,
    createDocLauncher: ManagedActivityResultLauncher<String, Uri?>,
    galleryPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    busyId: MutableState<String?>,
    galleryHint: MutableState<Boolean>,
    awaitingSave: MutableState<TransferRecord?>,
    records: MutableState<List<TransferRecord>>,
    loaded: MutableState<Boolean>,
    awaitingGallery: MutableState<Pair<TransferRecord, MediaKind>?>
) {
    // idx is used only to leave out the divider after the last row.
    list.forEachIndexed { idx, r ->
        HistoryRow(
            r = r,
            busy = busyId.value == r.id,
            onClick = remember(r, ctx, coroutineScope, createDocLauncher, galleryPermissionLauncher) {
                {
                    // canOpen is checked first, so resave is offered only for a record that cannot
                    // be opened and whose status is "unsaved"; a click on any other record does
                    // nothing.
                    if (TransferHistory.canOpen(r)) airDropHistoryOpen(ctx, coroutineScope, galleryHint, r)
                    // 未保存：点击 = 重新保存（选目录/相册权限）
                    else if (r.status == "unsaved") airDropHistoryResave(
                        ctx, createDocLauncher, galleryPermissionLauncher, busyId, awaitingSave,
                        coroutineScope, records, loaded, awaitingGallery, r
                    )
                }
            },
            onDelete = remember(coroutineScope, ctx, r) {
                {
                    // The removal runs on the IO dispatcher, and the reload starts only after it
                    // returns, so the refreshed list no longer contains r.
                    coroutineScope.launch {
                        withContext(Dispatchers.IO) { TransferHistory.remove(ctx, r) }
                        airDropHistoryReload(coroutineScope, ctx, records, loaded)
                    }
                }
            }
        )
        // The divider is inset by DSSpace.lg + 24.dp + DSSpace.md, so it starts past that leading
        // space rather than at the row edge.
        if (idx < list.size - 1) DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
    }
}

/** 重新读取本机传送历史（先清理过期记录）。 */
internal fun airDropHistoryReload(
    scope: CoroutineScope, ctx: Context,
    records: MutableState<List<TransferRecord>>, loaded: MutableState<Boolean>,
) {
    // records is assigned once the IO read returns, and loaded becomes true only after that, so
    // the empty label changes from the loading text only when the list is already in place.
    scope.launch { records.value = withContext(Dispatchers.IO) { reloadRecords(ctx) }; loaded.value = true }
}

/**
 * Same behaviour as airDropHistoryReload under another name.
 */
internal fun reloadHistory(
    scope: CoroutineScope, ctx: Context,
    records: MutableState<List<TransferRecord>>, loaded: MutableState<Boolean>,
) = airDropHistoryReload(scope, ctx, records, loaded)

/** 另存成功：记下保存位置、提示并刷新。 */
internal fun airDropHistorySaved(
    scope: CoroutineScope, ctx: Context, busyId: MutableState<String?>,
    records: MutableState<List<TransferRecord>>, loaded: MutableState<Boolean>, r: TransferRecord, location: String,
) {
    scope.launch {
        // busyId is cleared only after the record is marked saved, so no other resave can start
        // while this one is still being written; the reload then shows the new status.
        withContext(Dispatchers.IO) { markRecordSaved(ctx, r, location) }
        busyId.value = null
        Toast.makeText(ctx, "已保存", Toast.LENGTH_SHORT).show()
        airDropHistoryReload(scope, ctx, records, loaded)
    }
}

internal fun airDropHistorySaveFailed(ctx: Context, busyId: MutableState<String?>, e: Throwable) {
    // Clearing busyId removes the busy state from the row and allows resaves again; errorText gets
    // the generic save-failed text as its fallback.
    busyId.value = null
    Toast.makeText(ctx, FileTransfer.errorText(e, "保存失败，请重试"), Toast.LENGTH_SHORT).show()
}

/**
 * copyRecordToDocument runs inside coroutineScope, and its Result is returned unchanged.
 */
internal suspend fun writeDocument(ctx: Context, r: TransferRecord, uri: Uri): Result<Unit> =
    coroutineScope { copyRecordToDocument(ctx, r, uri) }

/** 用系统默认应用打开这条记录保存的文件；文件已不在时提示。 */
internal fun airDropHistoryOpen(ctx: Context, scope: CoroutineScope, galleryHint: MutableState<Boolean>, r: TransferRecord) {
    // An empty location means no save place was recorded, so the user is told to open the file
    // from its folder, and nothing is parsed.
    if (r.location.isEmpty()) { Toast.makeText(ctx, "没有记下保存位置，请到保存的文件夹里打开", Toast.LENGTH_SHORT).show(); return }
    scope.launch {
        val uri = Uri.parse(r.location)
        val exists = withContext(Dispatchers.IO) { canOpenUri(ctx, uri) }
        when {
            // A missing received file at a URI with authority "media" turns on galleryHint instead
            // of showing a toast; a missing sent file, or one with another authority, gets the
            // moved-or-deleted toast.
            !exists -> if (r.direction == "recv" && uri.authority == "media") galleryHint.value = true
                else Toast.makeText(ctx, "文件已被移动或删除", Toast.LENGTH_SHORT).show()
            else -> {
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, r.mime.ifEmpty { "*/*" })
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try { ctx.startActivity(Intent.createChooser(view, "打开方式")) }
                catch (e: ActivityNotFoundException) { Toast.makeText(ctx, "没有能打开这个文件的应用", Toast.LENGTH_SHORT).show() }
            }
        }
    }
}

/** 重新保存暂存的文件：其他文件选位置另存，图片视频存相册（Q 以下先要写权限）。 */
internal fun airDropHistoryResave(
    ctx: Context,
    createDoc: ManagedActivityResultLauncher<String, Uri?>,
    galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    busyId: MutableState<String?>,
    awaitingSave: MutableState<TransferRecord?>,
    scope: CoroutineScope,
    records: MutableState<List<TransferRecord>>,
    loaded: MutableState<Boolean>,
    awaitingGallery: MutableState<Pair<TransferRecord, MediaKind>?>,
    r: TransferRecord,
) {
    // A non-empty busyId means another save is still running, so this click is ignored.
    if (!busyId.value.isNullOrEmpty()) return
    // A null stash file is treated the same as a file that no longer exists.
    if (TransferHistory.stashFile(ctx, r)?.exists() != true) {
        Toast.makeText(ctx, "暂存的文件已被清理，无法保存", Toast.LENGTH_SHORT).show(); return
    }
    val kind = FileTransfer.classifyMedia(r.mime, r.name)
    when {
        // r is stored in awaitingSave before the picker opens, and the picker is given the name
        // from FileTransfer.safeName.
        kind == MediaKind.OTHER -> { awaitingSave.value = r; createDoc.launch(FileTransfer.safeName(r.name)) }
        // Below Q, saving to the gallery needs WRITE_EXTERNAL_STORAGE; without it, the record and
        // kind are kept in awaitingGallery and the permission is requested instead of saving.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED -> {
            awaitingGallery.value = r to kind; galleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        else -> {
            // busyId is set before the launch, so further resave clicks return early until the
            // saved or failed handler clears it.
            busyId.value = r.id
            scope.launch {
                // On success the returned value is turned into a string with toString and recorded
                // as the record's location.
                withContext(Dispatchers.IO) { saveRecordToGallery(ctx, r, kind) }
                    .onSuccess { airDropHistorySaved(scope, ctx, busyId, records, loaded, r, it.toString()) }
                    .onFailure { airDropHistorySaveFailed(ctx, busyId, it) }
            }
        }
    }
}

@Composable
internal fun ColumnScope.HistoryEmptyNote(loaded: MutableState<Boolean>) = AirDropEmptyLabel(loaded)

@Composable
internal fun ColumnScope.HistoryGroupItems(
    list: List<TransferRecord>, ctx: Context, scope: CoroutineScope,
    createDoc: ManagedActivityResultLauncher<String, Uri?>, galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    busyId: MutableState<String?>, galleryHint: MutableState<Boolean>, awaitingSave: MutableState<TransferRecord?>,
    records: MutableState<List<TransferRecord>>, loaded: MutableState<Boolean>,
    awaitingGallery: MutableState<Pair<TransferRecord, MediaKind>?>,
) = AirDropHistoryList(list, ctx, scope, createDoc, galleryPermission, busyId, galleryHint, awaitingSave, records, loaded, awaitingGallery)
