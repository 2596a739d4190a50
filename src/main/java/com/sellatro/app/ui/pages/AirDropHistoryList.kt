package com.sellatro.app.ui.pages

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
    // Each row's click handlers are remembered and keyed on its record, so they are rebuilt when r
    // changes.
    list.forEachIndexed { idx, r ->
        HistoryRow(
            r = r,
            isOpening = busyId.value == r.id,
            onOpenClick = remember(r, ctx, coroutineScope, createDocLauncher, galleryPermissionLauncher) {
                {
                    // canOpen is checked first. Only records it rejects that have status "unsaved"
                    // go to resave; any other rejected record ignores the click.
                    if (TransferHistory.canOpen(r)) airDropHistoryOpen(ctx, coroutineScope, galleryHint, r)
                    // 未保存：点击 = 重新保存（选目录/相册权限）
                    else if (r.status == "unsaved") airDropHistoryResave(
                        ctx, createDocLauncher, galleryPermissionLauncher, busyId, awaitingSave,
                        coroutineScope, records, loaded, awaitingGallery, r
                    )
                }
            },
            onDeleteClick = remember(coroutineScope, ctx, r) {
                {
                    coroutineScope.launch {
                        // Removal runs on the IO dispatcher. The reload below starts only after it
                        // returns, so the refreshed list no longer holds r.
                        withContext(Dispatchers.IO) { TransferHistory.remove(ctx, r) }
                        airDropHistoryReload(coroutineScope, ctx, records, loaded)
                    }
                }
            }
        )
        // No divider follows the last row, so a one-item list draws none.
        if (idx < list.size - 1) DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
    }
}
