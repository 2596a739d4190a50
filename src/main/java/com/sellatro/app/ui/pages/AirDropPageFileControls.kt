/*
 * Renders the picked send items as a list inside a Column, followed by two rows that open the
 * system photo/video picker or a document picker. Each row reads the shared sending flag, so
 * removing and adding are blocked while a send runs. Picked Uris come back through the launchers'
 * own callbacks, not through this class.
 */
package com.sellatro.app.ui.pages

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp

import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

/** The picked-file list plus the rows that add photos, videos or files. */
internal class AirDropPageFileControls(
    private val items: SnapshotStateList<SendItem>,
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val pickDocs: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val sending: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Each remove lambda captures the index from this composition. With three items, removing
        // index 0 shifts the old index 1 to 0, and the next recomposition rebuilds the lambdas
        // with the new indexes.
        items.forEachIndexed { i, item ->
            FileRow(
                item = item,
                busy = sending.value,
                onRemove = { items.removeAt(i) },
            )
            DSDivider(inset = DSSpace.lg)
        }
        AddRow(
            title = "添加图片或视频",
            enabled = !sending.value,
            onClick = {
                pickMedia.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                )
            },
        )
        // This inset equals the one used between the action rows in AirDropPageSendOptions.
        DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
        AddRow(
            title = "添加文件",
            enabled = !sending.value,
            onClick = { pickDocs.launch(arrayOf("*/*")) },
        )
    }
}
