/*
 * Lays out the inbox page as one vertically scrolling column: a saved-files section shown only
 * when the saved list has entries, followed by a pending-transfers section. The composable holds
 * no state itself; every list, flag and launcher comes from the caller and is handed unchanged to
 * SavedFilesSection or AirDropInboxReceiveSection, so both sections read and write the same
 * holders and their changes recompose this page.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.sellatro.app.store.PendingTransfer
import com.sellatro.app.store.TransferHandle
import com.sellatro.app.ui.theme.DSSpace
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AirDropInboxPageContent(
    saved: SnapshotStateList<SavedFile>,
    ctx: Context,
    hint: MutableState<String>,
    items: MutableState<List<PendingTransfer>>,
    scope: CoroutineScope,
    createDoc: ManagedActivityResultLauncher<String, Uri?>,
    galleryPermission: ManagedActivityResultLauncher<String, Boolean>,
    busyId: MutableState<String?>,
    busyPct: MutableState<Int>,
    handle: MutableState<TransferHandle?>,
    rejecting: MutableState<PendingTransfer?>,
    awaitingSave: MutableState<Pair<PendingTransfer, File>?>,
    awaitingGalleryPermission: MutableState<AwaitingGalleryPermission?>,
    loading: MutableState<Boolean>,
) {
    // The scroll state is remembered here, so the scroll position survives recomposition; the
    // bottom padding uses DSSpace.section.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = DSSpace.section),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With an empty saved list the whole section, title included, is left out rather than
        // shown empty.
        if (saved.isNotEmpty()) {
            SettingsSection("已保存") { SavedFilesSection(saved, ctx) }
        }
        // The footer shows hint when it is non-empty and otherwise a fixed default notice; ifEmpty
        // treats only the empty string as absent.
        SettingsSection(
            "待接收",
            footer = hint.value.ifEmpty { "文件在对方发出后最多保留 24 小时，保存后即从服务器删除。" },
        ) {
            AirDropInboxReceiveSection(
                items = items,
                ctx = ctx,
                scope = scope,
                createDoc = createDoc,
                galleryPermission = galleryPermission,
                busyId = busyId,
                busyPct = busyPct,
                handle = handle,
                rejecting = rejecting,
                saved = saved,
                awaitingSave = awaitingSave,
                awaitingGalleryPermission = awaitingGalleryPermission,
                loading = loading,
            )
        }
    }
}
