/*
 * Shows the cross-device paste settings row, with a help icon and an on/off switch. Both states
 * belong to the caller. Tapping the icon only sets showPasteHelp to true, so whoever shows the
 * help must reset it. Flipping the switch updates pasteOn and stores the choice through
 * CrossDevicePastePref.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS

/** "跨设备粘贴" enable row with a help icon that sets [showPasteHelp]. */
@Composable
internal fun ColumnScope.CrossDevicePasteSection(
    ctx: Context,
    showPasteHelp: MutableState<Boolean>,
    pasteOn: MutableState<Boolean>,
) {
    NestedListRow(Icons.Outlined.ContentPaste, "跨设备粘贴") {
        AppleIcon(Icons.Outlined.HelpOutline, "查看说明", Modifier.size(20.dp).clickable { showPasteHelp.value = true }, DS.secondaryLabel)
        // The switch position comes only from pasteOn, so the caller must start it from the stored
        // preference for the two to agree.
        AppleSwitch(checked = pasteOn.value, onCheckedChange = { b -> pasteOn.value = b; CrossDevicePastePref.setEnabled(ctx, b) }, colors = accentSwitch())
    }
}
