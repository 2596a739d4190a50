/*
 * Shows the history page as one scrolling column: an empty-state section when there are no
 * records, then one section per day group built from the current record list. Every state holder
 * and launcher is passed unchanged into each group's item list, which reads and updates it. The
 * storage note goes on the empty-state section or on the last day group.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.sellatro.app.store.MediaKind
import com.sellatro.app.store.TransferHistory
import com.sellatro.app.store.TransferRecord
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope

// 「历史记录」页主体：空态 + 按天分组列表，最后一组带尾注。
@Composable
internal fun AirDropHistoryPageContent(
    records: MutableState<List<TransferRecord>>,
    loaded: MutableState<Boolean>,
    ctx: Context,
    scope: CoroutineScope,
    createDoc: ManagedActivityResultLauncher<String, Uri?>,
    galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    busyId: MutableState<String?>,
    galleryHint: MutableState<Boolean>,
    /** 待写入的记录 */
    awaitingSave: MutableState<TransferRecord?>,
    awaitingGallery: MutableState<Pair<TransferRecord, MediaKind>?>,
) {
        // Padding is applied after verticalScroll, so the bottom gap sits inside the scrolled
        // content and scrolls with it.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            // Reading records.value here makes the page recompose whenever the record list state
            // is replaced.
            if (records.value.isEmpty()) {
                // The empty note also gets the loaded flag.
                SettingsSection(note = "传送记录只保存在本机，7 天后自动清理") { HistoryEmptyNote(loaded) }
            }
            // Grouping takes the current wall-clock time on every recomposition, so day titles are
            // relative to now.
            val groups = TransferHistory.groupByDay(records.value, System.currentTimeMillis())
            // Only the last index gets the footer note: with three groups, only idx 2 equals
            // groups.size - 1.
            groups.forEachIndexed { idx, (title, list) ->
                SettingsSection(
                    title = title,
                    note = if (idx == groups.size - 1) "传送记录只保存在本机，7 天后自动清理" else null,
                ) {
                    // Items share this page's state holders, so actions inside a group can change
                    // records and loaded shown here.
                    HistoryGroupItems(
                        list = list,
                        ctx = ctx,
                        scope = scope,
                        createDoc = createDoc,
                        galleryPermission = galleryPermission,
                        busyId = busyId,
                        galleryHint = galleryHint,
                        awaitingSave = awaitingSave,
                        records = records,
                        loaded = loaded,
                        awaitingGallery = awaitingGallery,
                    )
                }
            }
        }
}
