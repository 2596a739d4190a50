/*
 * Renders one tappable settings row that opens the release notes through the caller's callback,
 * with a chevron as trailing content.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.DS

@Composable
internal fun ColumnScope.AboutReleaseNotesRow(onOpenReleaseNotes: () -> Unit) {
    SettingsRow("更新日志", onClick = onOpenReleaseNotes) { Text("›", color = DS.textSub, fontSize = 18.sp) }
}
