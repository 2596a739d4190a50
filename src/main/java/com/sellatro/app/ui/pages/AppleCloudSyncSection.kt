/*
 * Renders two cloud sync switches into the caller's Column, each bound to a MutableState the
 * caller owns and to a stored preference. On each change the switch writes the state so the row
 * redraws, then saves the flag. It pulls from the cloud only when the switch is turned on.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictSyncPref
import com.sellatro.app.store.MemorySync
import com.sellatro.app.store.MemorySyncPref
import com.sellatro.app.ui.components.DSDivider

/** Cloud sync — the two opt‑in switches (default OFF). Turning either on
 *  also pulls what is already stored in the cloud. */
internal class AppleCloudSyncSection(
    private val ctx: Context,
    private val memory: MutableState<Boolean>,
    private val dictionary: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        ToggleRow(
            "输入记忆云备份", memory.value,
            "开启后，学习过的词、调频、词对和快捷输入随账号存云端，换机、重装、更新都不丢。默认关闭，关闭只停止上传。",
            onChange = {
                memory.value = it
                MemorySyncPref.setEnabled(ctx, it)
                if (it) MemorySync.forcePull(ctx)
            }
        )
        DSDivider(16.dp)
        // The dictionary switch calls the same MemorySync.forcePull as the memory switch. Turning
        // it off only saves false and starts no pull.
        ToggleRow(
            "词典云同步", dictionary.value,
            "自定义词典和替换规则随账号存云端，换机、重装后自动恢复。默认关闭；关闭只停止上传，云端已存的会保留。仅用于你自己的多设备同步。",
            onChange = {
                dictionary.value = it
                DictSyncPref.setEnabled(ctx, it)
                if (it) MemorySync.forcePull(ctx)
            }
        )
    }
}
