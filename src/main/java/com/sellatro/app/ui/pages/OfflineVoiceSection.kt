/*
 * Renders the offline voice recognition settings section: it gets a store from
 * OfflineVoiceStore.get, collects its status flow and asks it to refresh. The section always shows
 * the offline mode switch, then picks rows from the download state: start a download, show
 * progress with cancel, resume a paused download, confirm the model is ready with a delete option,
 * report a failure with resume and delete, or show a deleting message. Every button calls a store
 * method directly, and the section redraws when the store publishes a new status. The progress bar
 * is drawn on a Canvas and reports its value through accessibility semantics.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.voice.offline.OfflineVoiceStatus
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.voice.offline.OfflineDownloadState
import com.sellatro.app.voice.offline.OfflineVoiceModel
import com.sellatro.app.voice.offline.OfflineVoiceStore

@Composable
fun OfflineVoiceSection() {
    val context = LocalContext.current
    // Keying remember on context means the store lookup runs again only when the context instance
    // changes, not on every recomposition.
    val store = remember(context) { OfflineVoiceStore.get(context) }
    // Collecting as state makes each new status from the store trigger a recomposition, which is
    // how the state branches below switch.
    val status by store.status.collectAsState()
    // The formatted total model size feeds both the section note and the download and ready rows,
    // so all of them show the same text.
    val modelSize = AppExperimentPolicy.modelSizeText(OfflineVoiceModel.totalBytes)

    // Because the effect is keyed on store, refresh runs when the section enters composition and
    // again only if a different store instance is returned.
    LaunchedEffect(store) { store.refresh() }

    SettingsSection(
        title = "离线语音",
        note = "打开后说话在手机本地识别，录音不上传，没网也能用；只出识别原文和标点，没有润色和边说边出字，翻译与语音改字仍需联网。模型约 $modelSize，建议连 Wi-Fi 下载。",
    ) {
        SettingsRow(title = "离线模式") { OfflineModeSwitch(store, status) }
        DSDivider(16.dp)

        when (status.state) {
            OfflineDownloadState.ABSENT -> {
                SettingsRow("下载离线模型（$modelSize）", onClick = store::download)
            }

            OfflineDownloadState.DOWNLOADING -> {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AppleOfflineProgress(
                        progress = status.progress,
                        modifier = Modifier.weight(1f),
                    )
                    // The percentage uses the same clamping as the bar, so text and bar agree: a
                    // progress of 0.456 becomes 45.6 and truncates to 45, and 1.3 clamps to 100.
                    AppleLabel(
                        text = "${(status.progress.coerceIn(0f, 1f) * 100).toInt()}%",
                        modifier = Modifier.testTag("app-offline-percent"),
                        color = DS.secondaryLabel,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    AppleLabel(
                        text = "取消",
                        modifier = Modifier
                            .clickable(onClick = store::cancel)
                            .testTag("app-offline-cancel"),
                        color = DS.accent,
                        fontSize = DSFont.row,
                    )
                }
            }

            // A paused download resumes through the same download call as a fresh one; the
            // subtitle formats downloadedBytes with the same size helper as the total.
            OfflineDownloadState.PAUSED -> SettingsRow(
                title = "继续下载",
                sub = "已保存 ${AppExperimentPolicy.modelSizeText(status.downloadedBytes)}，可从断点继续",
                onClick = store::download,
            )

            OfflineDownloadState.READY -> {
                SettingsRow(title = "离线模型已下载") {
                    OfflineReadyHint(modelSize)
                }
                DSDivider(16.dp)
                ExperimentDestructiveRow(
                    title = "删除离线模型",
                    onClick = {
                        // Turn offline mode off before removing the model files.
                        store.setEnabled(false)
                        store.delete()
                    },
                )
            }

            OfflineDownloadState.FAILED -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // An error that is empty or only whitespace falls back to a generic failure
                    // message, so the row never shows blank text.
                    AppleLabel(
                        text = status.error.ifBlank { "下载或模型操作失败" },
                        color = DS.secondaryLabel,
                        fontSize = DSFont.row,
                    )
                }
                DSDivider(16.dp)
                SettingsRow("继续下载", onClick = store::download)
                DSDivider(16.dp)
                // Offline mode is switched off before delete here, in the same order as the ready
                // branch.
                ExperimentDestructiveRow(
                    title = "删除离线模型",
                    onClick = {
                        store.setEnabled(false)
                        store.delete()
                    },
                )
            }

            OfflineDownloadState.DELETING -> {
                SettingsRow("正在删除离线模型…")
            }
        }
    }
}

@Composable
fun AppleOfflineProgress(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps the fill inside the track and the semantics value inside its declared range;
    // for example, -0.2 becomes 0 and draws no fill.
    val clampedProgress = progress.coerceIn(0f, 1f)
    val trackColor = DS.secondaryLabel.copy(alpha = 0.20f)
    val progressColor = DS.accent
    Canvas(
        modifier = modifier
            .height(4.dp)
            .semantics {
                // Accessibility services read the clamped fraction against a 0 to 1 range rather
                // than the pixel width.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = clampedProgress,
                    range = 0f..1f,
                )
            }
            .testTag("app-offline-progress"),
    ) {
        // The canvas height is the 4 dp set above, in pixels; using half of it as the corner
        // radius gives both bars fully rounded ends.
        val strokeHeight = size.height
        drawRoundRect(
            color = trackColor,
            cornerRadius = CornerRadius(strokeHeight / 2f, strokeHeight / 2f),
        )
        // The fill width is the track width times the fraction, so on a 200 px track a progress of
        // 0.25 draws 50 px; at zero nothing is drawn over the track.
        if (clampedProgress > 0f) {
            drawRoundRect(
                color = progressColor,
                topLeft = Offset.Zero,
                size = Size(size.width * clampedProgress, size.height),
                cornerRadius = CornerRadius(size.height / 2f, size.height / 2f),
            )
        }
    }
}

/** 离线模式开关：模型未下载好时不可打开。 */
@Composable
private fun OfflineModeSwitch(store: OfflineVoiceStore, status: OfflineVoiceStatus) {
    // Checked mirrors status.enabled, but the switch can only be toggled when the model is READY;
    // in every other state it is disabled even if enabled is still true.
    AppleSwitch(
        checked = status.enabled,
        onCheckedChange = { store.setEnabled(it) },
        enabled = status.state == OfflineDownloadState.READY,
        colors = accentSwitch(),
    )
}

@Composable
private fun OfflineReadyHint(size: String) {
    // Shows the formatted model size as caption text next to the ready row's title.
    AppleLabel(size, color = DS.secondaryLabel, fontSize = DSFont.caption)
}
