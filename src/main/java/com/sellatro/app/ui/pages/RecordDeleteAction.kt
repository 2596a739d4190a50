/*
 * Shows one full-width, centred text row in the danger colour. Tapping it deletes the held record
 * from DictationRecordStore by its id and then calls onBack.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// Builds the "delete" action for a record; removes it and navigates back.
class RecordDeleteAction(
    private val context: Context,
    private val record: DictationRecord,
    private val onBack: () -> Unit
) {

    @Composable
    fun invoke(scope: ColumnScope) {
        // The store removal runs before onBack, so navigation happens only after the delete call
        // returns. clickable comes before padding, so the vertical padding is part of the tap
        // area.
        Text("删除这条记录",
            modifier = Modifier.fillMaxWidth().clickable { DictationRecordStore.remove(context, record.id); onBack() }.padding(vertical = DSSpace.md),
            color = DS.danger, fontSize = DSFont.row, textAlign = TextAlign.Center)
    }
}
