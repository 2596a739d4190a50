/*
 * Shows the history of dictation records: RecordsTab loads up to 500 records from
 * DictationRecordStore, shows them 50 at a time, groups them under day headings with groupByDay,
 * and draws each one with SwipeDeleteRecord. A tick counter is the only reload trigger. Both the
 * single delete and the clear-all action write to the store and then bump it, which rebuilds the
 * remembered record list and, through it, the grouping. A tap on a row copies its text, a long
 * press opens a menu, and a right-to-left swipe deletes it. Clearing all records needs a
 * confirmation dialog and then shows the removed count in a short-lived bottom toast.
 */
package com.sellatro.app.ui.tabs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.ui.components.DSChevron
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.DSGroupHeader
import com.sellatro.app.ui.components.DSIcon
import com.sellatro.app.ui.components.DSIconName
import com.sellatro.app.ui.components.DSLargeHeader
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.delay
import java.util.Date

@Composable
fun RecordsTab(onOpenDetail: (DictationRecord) -> Unit = {}) {
    // Its value is never read for display. It only serves as the remember key for records, so
    // incrementing it after a store write forces a fresh read.
    val tick = remember { mutableIntStateOf(0) }
    val menuOpen = remember { mutableStateOf(false) }
    val confirmClear = remember { mutableStateOf(false) }
    // Number of loaded records to group and show. It starts at PAGE_SIZE and grows by PAGE_SIZE
    // each time "show more" is tapped.
    val shown = remember { mutableIntStateOf(PAGE_SIZE) }
    var toast by remember { mutableStateOf("") }
    // The effect restarts whenever toast changes. A non-empty message is cleared after 2.2 s, and
    // clearing it to empty restarts the effect again but does nothing.
    LaunchedEffect(toast) {
        if (toast.isNotEmpty()) { delay(2200); toast = "" }
    }

    val ctx = LocalContext.current
    // Re-read only when tick changes, not on every recomposition. The cap of 500 also bounds the
    // header count and the paging.
    val records = remember(tick.intValue) {
        DictationRecordStore.all(ctx).take(500)
    }
    // Only the first shown records are grouped. With 120 loaded and shown at 50, 50 rows appear
    // and the rest wait for "show more".
    val grouped = remember(records, shown.intValue) {
        groupByDay(records.take(shown.intValue))
    }

    Box(modifier = Modifier.fillMaxSize().background(DS.pageBG), contentAlignment = Alignment.TopStart) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(bottom = DSSpace.section)
        ) {
            // The eyebrow counts the loaded records, so it reads at most 500 even if the store
            // holds more.
            item {
                DSLargeHeader(
                    title = "流声",
                    eyebrow = if (records.isEmpty()) "开始说话" else "最近 ${records.size} 条",
                    trailing = {
                        Box {
                            // A circular 36 dp hit target. Tapping it only opens the menu; the
                            // destructive action is deferred to the confirmation dialog.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(50))
                                    .clickable { menuOpen.value = true },
                                contentAlignment = Alignment.Center
                            ) { DSIcon(DSIconName.MORE, size = 18.dp, tint = DS.label) }
                            DropdownMenu(
                                expanded = menuOpen.value,
                                onDismissRequest = { menuOpen.value = false },
                                containerColor = DS.cardBG
                            ) {
                                // Closes the menu before raising the dialog, so the two are not
                                // shown at once.
                                DropdownMenuItem(
                                    text = { Text("清空本机缓存", color = DS.systemRed, fontSize = DSFont.subhead) },
                                    onClick = { menuOpen.value = false; confirmClear.value = true }
                                )
                            }
                        }
                    }
                )
            }

            item { RecordsTabHistoryCard() }
            item { DSGroupHeader("记录") }

            // The empty state is chosen from the full loaded list, not the paged slice, so it
            // appears only when the store returned nothing.
            if (records.isEmpty()) {
                item {
                    RecordsEmptyState()
                }
            } else {
                for ((title, items) in grouped) {
                    // Keys must be unique within the LazyColumn. Headers are unique because
                    // groupByDay gives each day exactly one group and a distinct title, and the h_
                    // prefix keeps them apart from record ids.
                    item(key = "h_$title") { DSGroupHeader(title) }
                    // Record ids serve as item keys, so they must be distinct across all groups.
                    // Keying by id keeps each row's remembered state attached to its record as the
                    // list shifts.
                    items(items.size, key = { items[it].id }) { idx ->
                        val first = idx == 0
                        // first and last are per group, so each day forms its own rounded card.
                        val last = idx == items.lastIndex
                        SwipeDeleteRecord(
                            record = items[idx],
                            first = first,
                            last = last,
                            onOpen = { onOpenDetail(items[idx]) },
                            onDelete = { DictationRecordStore.remove(ctx, items[idx].id); tick.intValue++ }
                        )
                    }
                }
                // Worked example: with 120 loaded, the button says 70 remaining. After one tap it
                // says 20. After a second tap shown becomes 150, which exceeds 120, so the button
                // disappears.
                if (records.size > shown.intValue) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { shown.intValue += PAGE_SIZE }
                                .padding(vertical = DSSpace.md),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("显示更多（${records.size - shown.intValue} 条）",
                                color = DS.accent, fontSize = DSFont.subhead)
                        }
                    }
                }
            }
        }
        // Drawn after the LazyColumn inside the same Box, so it overlays the list at the bottom
        // centre.
        if (toast.isNotEmpty()) {
            Text(
                text = toast,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 32.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xCC000000))
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                color = Color.White, fontSize = DSFont.caption
            )
        }
    }

    // The dialog sits outside the Box, so it is composed only while confirmClear is set.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("清空本机缓存？") },
            text = { Text("会把本机内存里的流声一次性清掉。流声云端的数据不受影响 —— 仓库里始终保留全部记录，可在电脑端或新设备上用同一个 Upstash key 查看 / 恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    val count = DictationRecordStore.all(ctx).size
                    DictationRecordStore.clear(ctx)
                    confirmClear.value = false
                    tick.intValue++
                    toast = "已删除本机 $count 条记录"
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消") } },
            containerColor = DS.cardBG
        )
    }
}

/**
 * Page size for the "show more" paging, and also the initial number of rows shown.
 */
private const val PAGE_SIZE = 50

/** 左滑删除单条记录。 */
@OptIn(ExperimentalMaterial3Api::class, androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun SwipeDeleteRecord(
    record: DictationRecord, first: Boolean, last: Boolean,
    onOpen: () -> Unit, onDelete: () -> Unit
) {
    // Only an end-to-start swipe is accepted, and it deletes from inside the confirmation
    // callback. Returning false for any other target keeps the row in place.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) { onDelete(); true } else false
    })
    // Only the first row of a group rounds its top corners and only the last rounds its bottom
    // ones. A group with a single row therefore gets all four.
    val shape = RoundedCornerShape(
        topStart = if (first) 16.dp else 0.dp, topEnd = if (first) 16.dp else 0.dp,
        bottomStart = if (last) 16.dp else 0.dp, bottomEnd = if (last) 16.dp else 0.dp
    )
    val ctx = LocalContext.current
    // Remembered once per row. The Android time format follows the device's 12- or 24-hour
    // setting.
    val timeFmt = remember { DateFormat.getTimeFormat(ctx) }
    // Keyed by record id, so a composition slot reused for another record starts with the badge
    // and menu reset.
    val copied = remember(record.id) { mutableStateOf(false) }
    val contextMenu = remember(record.id) { mutableStateOf(false) }

    // 复制正文（无输出文本时复制识别文本）到剪贴板
    fun copyRecord() {
        // Copies outputText, falling back to recognizedText when it is empty, which matches the
        // body text shown below. It also raises the copied badge.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(
            ClipData.newPlainText("流声", record.outputText.ifEmpty { record.recognizedText })
        )
        copied.value = true
    }

    // Hides the "copied" badge 2.2 s after it appears, using the same timing as the tab's toast.
    LaunchedEffect(copied.value) { if (copied.value) { delay(2200); copied.value = false } }
    // The clip is applied around the swipe box, so the red delete background shares the row's
    // rounded corners.
    Box(modifier = Modifier.padding(horizontal = DSSpace.page).clip(shape)) {
        SwipeToDismissBox(
            state = state,
            backgroundContent = {
                Box(
                    modifier = Modifier.fillMaxSize().background(DS.systemRed),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text("删除", color = Color.White, fontSize = DSFont.body,
                        modifier = Modifier.padding(end = DSSpace.lg))
                }
            },
            enableDismissFromStartToEnd = false,
            content = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DS.cardBG)
                ) {
                    // A tap copies and a long press opens the context menu. Opening details has
                    // its own chevron target and menu items.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                onClick = { copyRecord() },
                                onLongClick = { contextMenu.value = true }
                            )
                            .padding(DSSpace.lg),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // 顶部一行：时间戳 + 状态 + 详情入口
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(DSSpace.sm)
                        ) {
                            Text(timeFmt.format(Date(record.occurredAt)),
                                color = DS.secondaryLabel, fontSize = DSFont.caption,
                                fontWeight = FontWeight.Medium)
                            // The chip appears only for the exact task string "translate"; every
                            // other value shows nothing here.
                            if (record.task == "translate") {
                                Text(
                                    "翻译",
                                    color = DS.secondaryLabel, fontSize = DSFont.unit,
                                    modifier = Modifier
                                        .background(DS.chipBG, RoundedCornerShape(50))
                                        .padding(horizontal = 6.dp, vertical = 1.dp)
                                )
                            }
                            // A weighted spacer that pushes the copied badge and the chevron to
                            // the row's trailing edge.
                            Box(modifier = Modifier.weight(1f))
                            if (copied.value) {
                                Text("已复制", color = DS.secondaryLabel, fontSize = DSFont.caption)
                            }
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clickable { onOpen() },
                                contentAlignment = Alignment.Center
                            ) { DSChevron() }
                        }
                        DropdownMenu(
                            expanded = contextMenu.value,
                            onDismissRequest = { contextMenu.value = false },
                            containerColor = DS.cardBG
                        ) {
                            // This item and the next both call onOpen, so they lead to the same
                            // destination.
                            DropdownMenuItem(
                                text = { Text("替换文本", color = DS.label, fontSize = DSFont.subhead) },
                                onClick = { contextMenu.value = false; onOpen() }
                            )
                            DropdownMenuItem(
                                text = { Text("查看详情", color = DS.label, fontSize = DSFont.subhead) },
                                onClick = { contextMenu.value = false; onOpen() }
                            )
                            DropdownMenuItem(
                                text = { Text("复制", color = DS.label, fontSize = DSFont.subhead) },
                                onClick = {
                                    contextMenu.value = false
                                    copyRecord()
                                }
                            )
                            // Deletes through the same callback as the swipe, so the store write
                            // and reload are identical.
                            DropdownMenuItem(
                                text = { Text("删除", color = DS.systemRed, fontSize = DSFont.subhead) },
                                onClick = { contextMenu.value = false; onDelete() }
                            )
                        }
                        Text(record.outputText.ifEmpty { record.recognizedText },
                            color = DS.label, fontSize = DSFont.content)
                    }
                    // No divider after the last row, so the group's rounded bottom edge is not
                    // crossed by a line.
                    if (!last) DSDivider(DSSpace.lg)
                }
            }
        )
    }
}

/** 按自然日分组（今天 / 昨天 / M月d日，非今年带年份），组内与组序均降序。 */
/** 还没有记录时的占位说明。 */
@Composable
private fun RecordsEmptyState() {
    Text(
        "还没有记录。切到流声键盘说一句话，识别结果会出现在这里。",
        modifier = Modifier.fillMaxWidth().padding(DSSpace.page),
        color = DS.secondaryLabel,
        fontSize = DSFont.caption,
    )
}

/**
 * Buckets records by their local midnight, orders the buckets newest first, then sorts each bucket
 * by occurredAt descending. Empty input returns an empty list, so the caller emits no headers.
 */
private fun groupByDay(records: List<DictationRecord>): List<Pair<String, List<DictationRecord>>> {
    if (records.isEmpty()) return emptyList()
    val today = startOfDay(System.currentTimeMillis())
    // Midnight of the previous calendar day, which need not be exactly 24 hours earlier.
    val yesterday = startOfDay(today - 1)
    // The sorted map with a descending comparator gives a newest-day-first order, whatever order
    // the records arrive in.
    val byDay = records.groupBy { startOfDay(it.occurredAt) }
        .toSortedMap(compareByDescending { it })
    // Example: records from today, from the previous day, and from a day in an earlier year
    // produce the titles 今天, 昨天 and a yyyy年M月d日 date, in that order. A day in the current year
    // drops the year.
    return byDay.map { (day, list) ->
        val title = when (day) {
            today -> "今天"
            yesterday -> "昨天"
            else -> java.text.SimpleDateFormat(
                if (yearOf(day) == yearOf(today)) "M月d日" else "yyyy年M月d日",
                java.util.Locale.getDefault()
            ).format(java.util.Date(day))
        }
        title to list.sortedByDescending { it.occurredAt }
    }
}

/**
 * Zeroes hour, minute, second and millisecond in the default time zone. Any two timestamps from
 * the same local day therefore map to the same key.
 */
private fun startOfDay(ts: Long): Long {
    val cal = java.util.Calendar.getInstance().apply {
        timeInMillis = ts
        set(java.util.Calendar.HOUR_OF_DAY, 0)
        set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0)
        set(java.util.Calendar.MILLISECOND, 0)
    }
    return cal.timeInMillis
}

/**
 * The year is read in the default time zone, the same zone startOfDay uses, so a day key and its
 * year agree.
 */
private fun yearOf(ts: Long): Int =
    java.util.Calendar.getInstance().apply { timeInMillis = ts }.get(java.util.Calendar.YEAR)
