package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

@Composable fun HelpCenterPage(onBack: () -> Unit) {
    // Index of the expanded help section; -1 means all sections are collapsed.
    var openIdx by remember { mutableStateOf(-1) }
    PageScaffold("帮助中心", onBack) {
        // Scroll comes before padding, so the top and bottom padding sit inside the scrolling
        // content and scroll away with it.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md)) {
            Column(Modifier.padding(horizontal = DSSpace.page + DSSpace.sm), verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                Text("流声 使用手册", color = DS.label, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("按住说话，干净的文字流进任意 App。点开下面任意一节查看用法。",
                    color = DS.secondaryLabel, fontSize = DSFont.caption)
            }
            // Tapping the open section sets the index back to -1 and collapses it; tapping any
            // other section opens that one instead, so at most one section is expanded at a time.
            DSCard(padding = 0.dp) { HelpCenterCard(openIdx) { openIdx = if (openIdx == it) -1 else it } }
        }
    }
}
