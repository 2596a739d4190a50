/*
 * Shows the list of sent and received transfer records and lets the user open a saved file, save
 * an unsaved one again, delete one row or clear the whole history. Records are loaded off the main
 * thread into Compose state, and every change (save, delete, clear) ends by reloading that list.
 * Saving goes one of two ways: into the gallery through saveRecordToGallery, or to a user-chosen
 * location through the CreateDocument launcher. The record waiting on a launcher result is parked
 * in awaitingSave or awaitingGallery, and busyId allows only one save at a time. HistoryRow draws
 * each record and reports taps and deletes back to the page.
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import com.sellatro.app.ui.saveToGalleryCatching
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 传送历史:收发记录列表,可打开、补保存、删除单条,或清空全部
@Composable
fun AirDropHistoryPage(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state holder is kept as well as the delegated var, so that createDocSave can be handed
    // the holder and write records itself.
    val recordsState = remember { mutableStateOf(listOf<TransferRecord>()) }; var records by recordsState
    val loadedState = remember { mutableStateOf(false) }; var loaded by loadedState
    var confirmClear by remember { mutableStateOf(false) }
    var galleryHint by remember { mutableStateOf(false) }
    // An empty string means nothing is saving; resave tests it with isNullOrEmpty, and it is reset
    // to "" on both success and failure.
    val busyIdState = remember { mutableStateOf<String?>("") }; var busyId by busyIdState  // 正在保存的记录 id——同时只一条
    var awaitingGallery by rememberSaveable { mutableStateOf<Pair<TransferRecord, MediaKind>?>(null) }  // 相册权限结果回来后续哪条继续(=另存到相册那条)
    var awaitingSave by rememberSaveable { mutableStateOf<TransferRecord?>(null) }  // 「另存到文件」选好位置后续哪条继续

    // Every call replaces the whole list with whatever reloadRecords returns on the IO dispatcher.
    // loaded turns true after the first load finishes and is never set back to false here.
    fun reload() { scope.launch { records = withContext(Dispatchers.IO) { reloadRecords(context) }; loaded = true } }
    LaunchedEffect(Unit) { reload() }

    fun saved(r: TransferRecord, location: String) {
        // The save location is recorded on IO before busyId is cleared and the toast is shown. The
        // following reload lets the row pick up its new status and location.
        scope.launch { withContext(Dispatchers.IO) { markRecordSaved(context, r, location) }; busyId = ""; Toast.makeText(context, "已保存", Toast.LENGTH_SHORT).show(); reload() }
    }
    // busyId is cleared but the list is not reloaded, because a failed save leaves the record
    // unchanged.
    fun failed(e: Throwable) { busyId = ""; Toast.makeText(context, FileTransfer.errorText(e, "保存失败，请重试"), Toast.LENGTH_SHORT).show() }
    fun saveToGallery(r: TransferRecord, kind: MediaKind) {
        // busyId is set before the coroutine starts, so the row shows "保存中…" and stops taking
        // clicks at once. This also blocks any second resave.
        busyId = r.id
        scope.launch {
            val result = withContext(Dispatchers.IO) { saveRecordToGallery(context, r, kind) }
            result.onSuccess { loc -> saved(r, loc.toString()) }
                .onFailure { e -> failed(e) }
        }
    }
    // 另存到文件(CreateDocument)与相册写入权限(RequestPermission)的结果回调;要续的记录先存进 awaiting*
    val createDoc = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val r = awaitingSave ?: return@rememberLauncherForActivityResult; awaitingSave = null; if (uri == null) return@rememberLauncherForActivityResult
        // This passes the state holders, not their current values, so createDocSave can clear
        // busyId and refresh records and loaded once it finishes. A null uri means the picker was
        // cancelled; awaitingSave was already cleared, so busyId is never set.
        busyId = r.id; scope.launch { createDocSave(context, r, uri, scope, busyIdState, recordsState, loadedState) }
    }
    val galleryPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = awaitingGallery ?: return@rememberLauncherForActivityResult; awaitingGallery = null
        val (record, mediaKind) = pending
        // If write permission is denied, the save falls back to the file picker instead of being
        // dropped. The record is parked in awaitingSave first so the createDoc callback can find
        // it.
        if (granted) saveToGallery(record, mediaKind) else { awaitingSave = record; createDoc.launch(FileTransfer.safeName(record.name)) }
    }
    fun resave(r: TransferRecord) {
        if (!busyId.isNullOrEmpty()) return  // 一条已在保存时不再另起
        // Every save path copies from the stashed file, so a missing stash ends here with a toast
        // and busyId is never touched.
        if (TransferHistory.stashFile(context, r)?.exists() != true) {
            Toast.makeText(context, "暂存的文件已被清理，无法保存", Toast.LENGTH_SHORT).show(); return
        }
        // The first matching branch wins. A media type counted as OTHER always goes to the file
        // picker. A JPEG on API 28 without WRITE_EXTERNAL_STORAGE first asks for the permission,
        // while on API 29 and later it goes straight to saveToGallery.
        val kind = FileTransfer.classifyMedia(r.mime, r.name)
        when {
            kind == MediaKind.OTHER -> { awaitingSave = r; createDoc.launch(FileTransfer.safeName(r.name)) }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED -> {
                awaitingGallery = r to kind; galleryPermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            else -> saveToGallery(r, kind)
        }
    }
    // 用系统默认应用打开这条记录保存的文件;文件还在就 VIEW 它,抛 ANFE(没 app 认这个类型)才提示。保存动作(另存到文件/相册)走 resave
    fun open(r: TransferRecord) {
        // Without a stored location there is no URI to open, so nothing is launched.
        if (r.location.isEmpty()) { Toast.makeText(context, "没有记下保存位置，请到保存的文件夹里打开", Toast.LENGTH_SHORT).show(); return }
        scope.launch {
            val uri = Uri.parse(r.location)
            // The existence check runs on the IO dispatcher; the intent is then started back on
            // the scope's main context.
            val exists = withContext(Dispatchers.IO) { canOpenUri(context, uri) }
            // 收到的文件存在 media store 里却读不到时,弹相册提示;其它情况按文件已移走处理
            when {
                // Example: a received photo whose location URI has authority "media" but can't be
                // read opens the gallery hint dialog. A sent file that has been moved only shows
                // the toast.
                !exists -> if (r.direction == "recv" && uri.authority == "media") galleryHint = true else Toast.makeText(context, "文件已被移动或删除", Toast.LENGTH_SHORT).show()
                else -> {
                    val view = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, r.mime.ifEmpty { "*/*" })
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // A chooser is wrapped around the intent. The read grant flag lets the target
                    // app read a content URI owned by this app.
                    try { context.startActivity(Intent.createChooser(view, "打开方式")) }
                    catch (e: ActivityNotFoundException) { Toast.makeText(context, "没有能打开这个文件的应用", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }

    // 有记录时标题栏才出「清空」文字按钮
    PageScaffold("传送历史", onBack, titleAction = if (records.isEmpty()) null else { {
        // Tapping only sets confirmClear; the actual clear runs from the dialog below.
        AppleLabel("清空", Modifier.clickable { confirmClear = true }.padding(horizontal = DSSpace.md, vertical = DSSpace.sm), color = DS.label, font = DSFont.caption)
    } }) {
        // Each row's tap opens the record when TransferHistory.canOpen allows it and saves it
        // again otherwise. Delete runs TransferHistory.remove on IO and then reloads.
        records.forEach { r ->
            HistoryRow(r, busyId == r.id,
                onClick = { if (TransferHistory.canOpen(r)) open(r) else resave(r) },
                onDelete = { scope.launch { withContext(Dispatchers.IO) { TransferHistory.remove(context, r) }; reload() } })
        }
    }
    // 收到的相册文件读不到时出:提供「用系统相册看」兜底
    if (galleryHint) AlertDialog(onDismissRequest = { galleryHint = false }, containerColor = DS.cardBG,
        confirmButton = { TextButton(onClick = { galleryHint = false
            val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { context.startActivity(i) } catch (e: ActivityNotFoundException) { Toast.makeText(context, "没有找到相册应用", Toast.LENGTH_SHORT).show() }
        }) { Text("用系统相册看") } },
        dismissButton = { TextButton(onClick = { galleryHint = false }) { Text("取消") } },
        title = { Text("看不了这张照片") },
        text = { Text("手机相册的「读图片」权限没给时，本应用看不见这些照片。去设置清除「SellaTro」的照片权限，重新打开本应用并授权，之后就能看到并删除了。") })
    // 清空前再确认一次
    if (confirmClear) AlertDialog(onDismissRequest = { confirmClear = false }, containerColor = DS.cardBG,
        confirmButton = { TextButton(onClick = { confirmClear = false
            scope.launch { withContext(Dispatchers.IO) { TransferHistory.clear(context) }; Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show(); reload() }
        }) { Text("清空") } },
        dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
        title = { Text("清空传送历史？") },
        text = { Text("将删除全部传输记录及其暂存的文件，且无法恢复。") })
}

// 一条记录:方向图标、文件名与「大小 · 对方 · 时间」、状态文字,右侧「更多」菜单里可删除
@Composable
internal fun HistoryRow(r: TransferRecord, busy: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    var menuOpen by remember { mutableStateOf(false) }
    val send = r.direction == "send"
    val peer = r.peerName.ifEmpty { "其他设备" }
    // Only the hour and minute are shown, so two records from different days can show the same
    // time.
    val time = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(r.time))
    // busy is checked first, so a row being saved shows "保存中…" whatever its stored status is.
    // Example: status "unsaved" with busy true shows "保存中…", not "未保存". An unknown status shows an
    // empty label.
    val status = when {
        busy -> "保存中…"
        r.status == "done" -> if (send) "已发送" else "已保存"
        r.status == "unsaved" -> "未保存"
        r.status == "failed" -> "失败"
        r.status == "canceled" -> "已取消"
        else -> ""
    }
    // The row takes taps only when it isn't saving and can either be opened or is "unsaved".
    // Failed or canceled rows that canOpen rejects stay inert, which matches the open-or-resave
    // routing in the page.
    val clickable = !busy && (TransferHistory.canOpen(r) || r.status == "unsaved")
    Row(
        Modifier.fillMaxWidth().clickable(enabled = clickable) { onClick() }
            .padding(start = DSSpace.lg, top = DSSpace.md, bottom = DSSpace.md),
        horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
            AppleIcon(if (send) Icons.Outlined.ArrowUpward else Icons.Outlined.ArrowDownward, if (send) "发出" else "收到",
                Modifier.size(DSIcon.inline), DS.label)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            AppleLabel(TransferHistory.middleEllipsis(r.name), color = DS.label, font = DSFont.row, maxLines = 1)
            // A blank peerName falls back to "其他设备". The direction word switches between "发给" for
            // sent rows and "来自" for received ones.
            AppleLabel("${FileTransfer.formatSize(r.size)} · ${if (send) "发给" else "来自"}$peer · $time",
                color = DS.secondaryLabel, font = DSFont.caption, maxLines = 1)
        }
        // The color follows the stored status even while busy, so an unsaved row that is saving
        // keeps the accent color.
        AppleLabel(status, color = when (r.status) {
            "failed" -> DS.danger
            "unsaved" -> DS.accent
            else -> DS.secondaryLabel
        }, font = DSFont.caption)
        Box {
            Box(Modifier.size(40.dp).clickable { menuOpen = true }, contentAlignment = Alignment.Center) {
                AppleIcon(Icons.Outlined.MoreVert, "更多", Modifier.size(DSIcon.inline), DS.secondaryLabel)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }, containerColor = DS.cardBG) {
                // The menu closes before onDelete runs, so it doesn't stay open while the page
                // deletes the record and reloads the list.
                DropdownMenuItem(text = { Text("删除") }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}
