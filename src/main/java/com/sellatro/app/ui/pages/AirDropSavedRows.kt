/*
 * Draws one row per saved file inside a column. Each row shows the file name on a single line, cut
 * with an ellipsis, followed by an open pill and a share pill. Both pills call open with the same
 * file; the open pill passes false and the share pill passes true.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

internal class AirDropSavedRows(
    private val saved: SnapshotStateList<SavedFile>,
    private val ctx: Context,
) {
    @Composable
    fun ColumnScope.SavedRows() {
        // Iterating the snapshot list during composition means adding or removing saved files
        // recomposes these rows.
        saved.forEachIndexed { index, f ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
            ) {
                // weight(1f) gives the name whatever width the pills leave, so a long name is
                // truncated instead of pushing the pills out.
                AppleLabel(f.name, Modifier.weight(1f), DS.label, DSFont.row, overflow = TextOverflow.Ellipsis, maxLines = 1)
                Pill("打开", DS.chipBG, DS.label, onClick = { open(ctx, f, false) })
                Pill("分享", DS.chipBG, DS.label, onClick = { open(ctx, f, true) })
            }
            // Divider between rows only, not after the last one
            if (index < saved.size - 1) DSDivider(DSSpace.lg)
        }
    }
}
