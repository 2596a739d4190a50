package com.sellatro.app.ui.pages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSSpace

/**
 * Accordion over HELP_SECTIONS. A single index in open means at most one section is expanded at a
 * time, and any value outside the list's indices leaves all collapsed.
 */
internal class HelpCenterSectionsContent(
    private val open: MutableState<Int>
) {
    @Composable
    fun ColumnScope.Content() {
        // Dividers go only between sections, never above the first.
        HELP_SECTIONS.forEachIndexed { i, (title, lines) ->
            if (i > 0) DSDivider(DSSpace.lg)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // Toggles this section; -1 means no section is expanded
                    .clickable { open.value = if (open.value == i) -1 else i }
                    .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title the leftover width, so the arrow stays at the row's
                // end.
                Text(title, color = DS.label, fontSize = DSFont.row,
                    modifier = Modifier.weight(1f))
                AppleIcon(
                    if (open.value == i) Icons.Outlined.KeyboardArrowUp
                    else Icons.Outlined.KeyboardArrowDown,
                    null, Modifier.size(DSIcon.inline), DS.tertiaryLabel
                )
            }
            // Only the expanded section's lines are laid out. The arrow above flips on the same
            // comparison.
            if (open.value == i) {
                Column(
                    modifier = Modifier.padding(start = DSSpace.lg, end = DSSpace.lg, bottom = DSSpace.md),
                    verticalArrangement = Arrangement.spacedBy(DSSpace.sm)
                ) {
                    lines.forEach { line ->
                        Text(line, color = DS.secondaryLabel, fontSize = DSFont.caption)
                    }
                }
            }
        }
    }
}
