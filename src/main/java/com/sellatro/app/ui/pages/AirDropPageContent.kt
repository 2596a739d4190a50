/*
 * Builds the send side of the direct-transfer page: a scrollable column of three settings sections
 * (destination, scan-to-pair options, file list) above one bottom action button. The class only
 * reads and writes state objects that the caller passes in, and the child sections receive those
 * same objects, so a change made in one section shows up in the others and in the button. The
 * button checks sending, target, pair and items to decide whether to call send to start a transfer
 * or to cancel the one stored in handle.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.sellatro.app.store.TransferHandle
import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the caller's state holders and launchers so that invoke takes no arguments, and the three
 * section helpers are built from subsets of these fields.
 */
internal class AirDropPageContent(
    private val items: SnapshotStateList<SendItem>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pair: MutableState<PairTarget?>,
    private val sending: MutableState<Boolean>,
    private val devices: MutableState<List<XDevice>>,
    private val target: MutableState<String>,
    private val hint: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val onOpenReceive: () -> Unit,
    private val scan: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val resolvingPair: MutableState<Boolean>,
    private val pairError: MutableState<String>,
    private val digitsDialog: MutableState<Boolean>,
    private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val pickDocs: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val handle: MutableState<TransferHandle?>,
) {
    @Composable
    operator fun invoke() {
        // The inner column gets weight(1f), so the sections fill the space above the button and
        // scroll inside it while the button stays pinned at the bottom.
        Column(modifier = Modifier.fillMaxWidth()) {
            // —— 可滚动的目标 / 提示 / 文件列表 ——
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = DSSpace.section),
            ) {
                SettingsSection("发送到") { AirDropSettingsSection(pair, sending, devices, target, hint, loading) }
                SettingsSection(
                    "扫码直传",
                    footer = "对方在流声「隔空传送」里点「接收文件」亮出二维码和数字码。"
                            + "两台设备连同一个 Wi‑Fi，可以发给其他账号，文件直接传、不经服务器。",
                ) { with(AirDropPageSendOptions(onOpenReceive, scan, sending, resolvingPair, pairError, digitsDialog)) { invoke() } }
                SettingsSection(
                    "文件",
                    footer = "同一 Wi‑Fi 下优先直传，不限大小、不经服务器，断了会自动从断点接着传；"
                            + "连不上时经服务器加密中转（单个不超过 50MB），对方取走后立即删除，未取走的最长保留 24 小时。",
                ) { with(AirDropPageFileControls(items, pickMedia, pickDocs, sending)) { invoke() } }
            }

            // —— 底部主操作条 ——
            val canSend = !sending.value
                    && (target.value.isNotEmpty() || pair.value != null)
                    && items.any { it.state != SendState.DONE && !it.fatal }
            // canSend needs no transfer running, either a typed target or a paired device, and at
            // least one item that is not DONE and not fatal. For example, if every item is DONE,
            // canSend is false. running lets a tap through when canSend is true or when a transfer
            // is running, so that it can be cancelled. With nothing sending, an empty target and a
            // null pair, both are false and the button is disabled.
            val running = sending.value || canSend
            val btnShape = RoundedCornerShape(14.dp)
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpace.page, vertical = DSSpace.md)
                    .height(48.dp)
                    .clip(btnShape)
                    .background(if (canSend) DS.accent else DS.chipBG)
                    .clickable(enabled = running) {
                        // If sending is true and handle is null, the safe call does nothing, so
                        // the tap has no effect.
                        if (sending.value) {
                            handle.value?.cancel()
                        } else {
                            send(scope, pair, target, sending, items, context, handle, devices)
                        }
                    },
            ) {
                AppleLabel(
                    text = if (sending.value) "取消发送" else "发送",
                    size = DSFont.row,
                    weight = FontWeight.SemiBold,
                    color = when {
                        // canSend already requires sending to be false, so the order of these
                        // branches never conflicts: a running transfer falls to the second branch
                        // and shows DS.label on the chip background.
                        canSend -> Color.White
                        sending.value -> DS.label
                        else -> DS.tertiaryLabel
                    },
                )
            }
        }
    }
}
