/*
 * Renders a centered row of three pill buttons for the dictionary tab: export, import and clear.
 * None of the buttons does the work itself. Export and import start document pickers through the
 * activity-result launchers passed in. Clear only raises a confirmation flag that the caller
 * holds.
 */
package com.sellatro.app.ui.tabs

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class DictionaryTabActionsItem(
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = DSSpace.md),
            horizontalArrangement = Arrangement.spacedBy(DSSpace.sm, Alignment.CenterHorizontally),
        ) {
            ManagePill(
                "导出",
                DS.label,
            ) {
                // The suggested file name ends with the current date as yyyyMMdd. Locale.US keeps
                // those digits ASCII whatever the device locale is.
                exportLauncher.launch(
                    "流声词典备份_${
                        SimpleDateFormat(
                            "yyyyMMdd",
                            Locale.US,
                        ).format(Date())
                    }.json",
                )
            }

            ManagePill(
                "导入",
                DS.label,
            ) {
                importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
            }

            // The red tint marks the destructive action apart from the two label-coloured pills.
            ManagePill(
                "清空",
                Color(0xFFC9372C),
            ) {
                // Nothing is deleted here; the flag is set so the caller can ask for confirmation
                // first.
                confirmClear.value = true
            }
        }
    }
}
