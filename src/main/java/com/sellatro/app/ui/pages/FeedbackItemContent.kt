/*
 * Renders one feedback entry inside an enclosing column: a row with category, date and reply
 * status, then the feedback text, an official reply box when one exists, and a delete link.
 * Expansion is driven by the shared openId state, so only the entry whose id equals it shows
 * longer text and the delete link. Tapping delete launches deleteFeedbackAction on the given
 * scope, passing the entry, the shared mine list and the status state.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AuthClient
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 反馈条目卡片内容：分类/日期/状态行 + 内容 + 官方回复；当前展开的条目显示删除入口。

private class FeedbackItemContent(
    private val f: AuthClient.MyFeedback,
    private val replied: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val cats: List<Pair<String, String>>,
    private val openId: MutableState<String>,
    private val mine: SnapshotStateList<AuthClient.MyFeedback>,
    private val status: MutableState<String>,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's content
     * lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(DSSpace.sm),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
            ) {
                // Finds the pair whose first value equals the entry's category and shows its
                // second value; if no pair matches, including when cats is empty, it shows "其他".
                val catName = cats.firstOrNull { it.first == f.category }?.second ?: "其他"
                Text(catName, color = DS.secondaryLabel, fontSize = DSFont.caption)
                // take(10) keeps at most the first ten characters, and shorter strings pass
                // through unchanged; weight(1f) fills the middle of the row so the status text
                // sits at the end.
                Text(f.createdAt.take(10), color = DS.tertiaryLabel,
                    fontSize = DSFont.caption, modifier = Modifier.weight(1f))
                Text(if (replied) "已回复" else "处理中",
                    color = if (replied) DS.accent else DS.secondaryLabel,
                    fontSize = DSFont.caption)
            }
            // The text is capped at 2 lines while collapsed and 50 while this entry is the open
            // one.
            Text(
                f.content,
                color = DS.label,
                fontSize = DSFont.row,
                maxLines = if (openId.value == f.id) 50 else 2,
            )
            // The reply box appears only when replied is true, and its reply text is capped at 3
            // lines unless the entry is open.
            if (replied) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(DS.chipBG).padding(DSSpace.md),
                    verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
                ) {
                    Text(
                        "官方回复",
                        color = DS.label, fontSize = DSFont.caption,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        f.reply, color = DS.label, fontSize = DSFont.caption,
                        maxLines = if (openId.value == f.id) 50 else 3
                    )
                }
            }
            // Only the open entry gets a delete link, so at most one entry offers deletion at a
            // time.
            if (openId.value == f.id) {
                Text(
                    "删除",
                    color = DS.danger,
                    fontSize = DSFont.caption,
                    modifier = Modifier.clickable {
                        // The coroutine belongs to the passed scope, not to this composable, so
                        // its lifetime follows that scope.
                        scope.launch {
                            deleteFeedbackAction(context, f, mine, status)
                        }
                    },
                )
            }
        }
    }
}
