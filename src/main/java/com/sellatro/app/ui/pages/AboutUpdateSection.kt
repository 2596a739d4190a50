/*
 * Builds the update block of a settings column from state the caller holds, so values survive
 * recomposition and are shared with the launched coroutines. A click sets checking or downloading
 * to true, then starts checkForUpdate or downloadAndInstall in the given scope. Those calls are
 * handed the same holders. The row's label and action come from result, and the progress bar reads
 * dlDone and dlTotal.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Update
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.UpdateCheck
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 更新段:自动更新开关 + 三态操作行(检查更新 / 发现新版本点击下载 / 检查中) + 下载进度条。
@Composable
fun ColumnScope.AboutUpdateSection(
    scope: CoroutineScope,
    ctx: Context,
    autoCheck: MutableState<Boolean>,
    result: MutableState<UpdateCheck?>,
    checking: MutableState<Boolean>,
    downloading: MutableState<Boolean>,
    dlDone: MutableLongState,
    dlTotal: MutableLongState,
) {
    SettingsRow(
        "自动更新",
        "启动时检查是否有新版并提示",
        trailing = { AutoCheckSwitch(ctx = ctx, autoCheck = autoCheck) },
    )
    DSDivider(DSSpace.lg)

    // Only a Found result yields version info; null or any other UpdateCheck case falls back to
    // the check action.
    val found = result.value as? UpdateCheck.Found
    val info = found?.info
    // 操作行:有新版时下载安装,检查或下载进行中不可点击,否则立即检查。
    val primary = info?.let { "下载并安装 ${it.versionName}" } ?: "立即检查更新"
    SettingsRow(
        primary,
        onClick = when {
            // While either job runs, no handler is supplied, so this row cannot launch a second
            // check or download.
            checking.value || downloading.value -> null
            info != null -> {
                {
                    // The flag is set before launching, so the next recomposition already
                    // withholds the action and shows the bar.
                    downloading.value = true
                    // Counters reset for each download; a dlTotal of -1 marks the size as unknown
                    // and selects the indeterminate bar until a positive total is written.
                    dlDone.longValue = 0L; dlTotal.longValue = -1L
                    scope.launch { downloadAndInstall(ctx, info, dlDone, dlTotal, downloading, result) }
                }
            }
            else -> {
                {
                    checking.value = true
                    scope.launch { checkForUpdate(result, checking) }
                }
            }
        },
        trailing = { RowTrailingArrow(Icons.Filled.Update) },
    )

    if (downloading.value) {
        val total = dlTotal.longValue
        val modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpace.lg, vertical = 10.dp)
            .height(4.dp)
            .clip(RoundedCornerShape(50))
        // The bar is determinate only for a positive total, which keeps the division off zero and
        // the -1 marker; e.g. 512 of 2048 draws 0.25.
        if (total > 0L) {
            LinearProgressIndicator(
                progress = { dlDone.longValue.toFloat() / dlTotal.longValue },
                modifier = modifier,
                color = DS.accent,
                trackColor = DS.accent.copy(alpha = 0.16f),
            )
        } else {
            LinearProgressIndicator(
                modifier = modifier,
                color = DS.accent,
                trackColor = DS.accent.copy(alpha = 0.16f),
            )
        }
    }
}
