/*
 * Renders one dictionary entry as a row of a grouped card and offers three ways to delete it: a
 * leftward swipe, a long-press dropdown menu and a trailing remove icon, each of which calls the
 * caller's onDelete. The first and last flags decide which corners are rounded and whether a
 * bottom separator is drawn, so that stacked rows read as a single card. A remembered menuOpen
 * flag is shared by the long-press handler, the dropdown and a pointer filter that swallows the
 * row's touches while the menu is showing. The DictItem subtype picks the leading glyph and the
 * text shown.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Eco
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/** 左滑删除时露出的浅红底。 */
private val DangerSoft = Color(0xFFFFE5E5)

// SwipeRow draws one swipe-to-delete dictionary row with its context menu.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun SwipeRow(
    item: DictItem,
    first: Boolean,
    last: Boolean,
    onDelete: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // Kept across recompositions; long press sets it, and it is cleared when the menu is dismissed
    // or its delete item is chosen.
    val menuOpen = remember { mutableStateOf(false) }
    // Only EndToStart is confirmed, and confirming it calls onDelete synchronously before the
    // state accepts the dismissed value; every other target value is rejected by returning false.
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                onDelete()
                true
            } else {
                false
            }
        },
    )
    // Example: a list with a single row has first and last both true, so all four corners get
    // DS.cardRadius, while a middle row gets 0.dp on every corner and reads as a continuation of
    // the card.
    val topRound = if (first) DS.cardRadius else 0.dp
    val bottomRound = if (last) DS.cardRadius else 0.dp
    val shape = RoundedCornerShape(
        topStart = topRound,
        topEnd = topRound,
        bottomEnd = bottomRound,
        bottomStart = bottomRound,
    )
    // Padding comes before clip, so the rounded shape is inset from the page edges, and the clip
    // also trims the red swipe background to that shape.
    Box(
        Modifier
            .padding(horizontal = DSSpace.page)
            .clip(shape),
    ) {
        // 上下文菜单：只有一项删除。
        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false },
            modifier = Modifier.testTag("apple-dictionary-context-menu"),
            shape = RoundedCornerShape(28.dp),
            containerColor = DS.cardBG,
        ) {
            // The menu is closed before onDelete runs, so menuOpen is already false if the row
            // stays composed.
            DropdownMenuItem(
                text = {
                    AppleLabel(
                        text = "删除",
                        color = DS.systemRed,
                        fontSize = DSFont.meta,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
                onClick = {
                    menuOpen.value = false
                    onDelete()
                },
                modifier = Modifier.testTag("apple-dictionary-context-delete"),
            )
        }
        // With StartToEnd disabled, only a leftward drag moves the row. The background fills the
        // whole row and end-aligns its label, so the label is uncovered as the foreground slides
        // left.
        SwipeToDismissBox(
            state = state,
            enableDismissFromStartToEnd = false,
            backgroundContent = {
                Box(
                    Modifier.fillMaxSize()
                        .background(DangerSoft)
                        .padding(horizontal = DSSpace.lg),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    // This label uses DSFont.row, while the menu's delete label uses DSFont.meta.
                    AppleLabel("删除", color = DS.systemRed, fontSize = DSFont.row)
                }
            },
        ) {
            // The opaque cardBG on the foreground hides the red background until the row is
            // dragged.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(DS.cardBG),
            ) {
                // A long press opens the menu. A tap calls onClick when one is given; with a null
                // onClick the row is still clickable but does nothing.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        // 菜单弹开时吞掉这一行的指针事件。
                        .pointerInput(Unit) {
                            // On the Initial pass, this modifier sees each event before
                            // combinedClickable, which comes later in the chain. When the menu is
                            // open it consumes every change, so the row's click handling ignores
                            // those changes. Because the key is Unit, the loop is never restarted,
                            // and it reads menuOpen.value on each event to pick up the current
                            // value.
                            awaitPointerEventScope {
                                while (true) {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    if (menuOpen.value) event.changes.forEach { it.consume() }
                                }
                            }
                        }
                        .combinedClickable(
                            onLongClick = { menuOpen.value = true },
                        ) { onClick?.invoke() }
                        .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                    horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Word and Rule text is held to one line with an ellipsis, while Name text has
                    // no line limit.
                    when (item) {
                        is DictItem.Word -> {
                            AppleIcon(
                                Icons.Outlined.Eco, null,
                                modifier = Modifier.size(20.dp),
                                tint = DS.label,
                            )
                            Text(
                                item.word,
                                modifier = Modifier.weight(1f),
                                color = DS.label,
                                fontSize = DSFont.row,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            // The tertiary-coloured caption is shown only for words with auto set.
                            if (item.auto) AppleLabel(
                                "自动学的",
                                color = DS.tertiaryLabel,
                                fontSize = DSFont.caption,
                            )
                        }
                        is DictItem.Rule -> {
                            // The arrow glyph is given a fixed 20.dp width to match the 20.dp
                            // icons of the other kinds, so the text columns line up.
                            AppleLabel(
                                "⇄",
                                modifier = Modifier.width(20.dp),
                                color = DS.label,
                                fontSize = 18.sp,
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                "${item.from} → ${item.to}",
                                modifier = Modifier.weight(1f),
                                color = DS.label,
                                fontSize = DSFont.row,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        is DictItem.Name -> {
                            // The person icon is drawn at 40% opacity, unlike the full-strength
                            // icon on Word rows.
                            AppleIcon(
                                Icons.Outlined.Person, null,
                                modifier = Modifier.size(20.dp).alpha(0.4f),
                                tint = DS.label,
                            )
                            Text(
                                item.name,
                                modifier = Modifier.weight(1f),
                                color = DS.label,
                                fontSize = DSFont.row,
                            )
                        }
                    }
                    // A single tap deletes the item with no confirmation. The size of 32.dp
                    // followed by 6.dp padding gives a 32.dp touch area around an icon drawn at 32
                    // − 2×6 = 20.dp.
                    AppleIcon(
                        Icons.Outlined.RemoveCircleOutline, "删除",
                        modifier = Modifier
                            .size(32.dp)
                            .clickable(onClick = onDelete)
                            .padding(6.dp),
                        tint = DS.secondaryLabel,
                    )
                }
                // The last row gets no separator, because the card's rounded bottom edge ends it.
                // The hairline is 0.5.dp tall and starts 44.dp in from the row's start edge.
                if (!last) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 44.dp)
                            .height(0.5.dp)
                            .background(DS.separator),
                    )
                }
            }
        }
    }
}
