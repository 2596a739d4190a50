package com.sellatro.app.ui.pages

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
    private val busyId: MutableState<String>,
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
        items.value.forEachIndexed { i, t ->
            val from = DeviceRegistry.deviceName(context, t.fromDeviceId)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column the leftover width, so long filenames are cut
                // with an ellipsis instead of pushing the pills off the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    AppleLabel(
                        t.filename,
                        style = DSFont.row,
                        color = DS.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The busy row's caption shows save progress in place of the source line. An
                    // empty device name falls back to the generic "another device" text.
                    AppleLabel(
                        if (busyId.value == t.id) "正在保存 ${busyPct.value}%" else "来自" +
                            (if (from.isNotEmpty()) "「$from」" else "另一台设备") + " · " + FileTransfer.formatSize(t.size),
                        style = DSFont.caption, color = DS.secondaryLabel,
                    )
                }
                // The row whose id matches busyId offers only cancel. Every other row shows no
                // actions until busyId is empty again, so only one save runs at a time.
                if (busyId.value == t.id) {
                    // The handle may still be null just after a save starts, and then a tap does
                    // nothing.
                    Pill("取消", DS.chipBG, DS.label) { handle.value?.cancel() }
                } else if (busyId.value.isEmpty()) {
                    // Actions are only offered while no transfer is being saved
                    Pill("拒收", DS.chipBG, DS.label) { rejecting.value = t }
                    Pill("下载", DS.accent, Color.White) {
                        // The download pill starts a save of this row's transfer t, passing along
                        // the shared busy, progress, handle and pending-save state.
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
            // Dividers go only between rows. With 3 items they follow rows 0 and 1, never the
            // last.
            if (i < items.value.size - 1) DSDivider(inset = DSSpace.lg)
        }
        // An empty list shows the loading text while loading is true and the empty-inbox message
        // otherwise.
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
