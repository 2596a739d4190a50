/*
 * Sends one file via LanSender.sendResumable, reusing the item's stored transferId and passing the
 * pair code when a PairTarget is given. Each callback writes back to items[idx] via updateItem
 * inside a coroutine launched on scope. Progress becomes sent * 100 / total, and the shared
 * lastPct drops repeats: with total 2000, sent 1010 and 1015 both give 50, so only the first
 * launches an update.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.sellatro.app.store.LanOutcome
import com.sellatro.app.store.LanPeerCache
import com.sellatro.app.store.LanSender
import com.sellatro.app.store.PickedFile
import com.sellatro.app.store.TransferHandle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 单文件断点续传发送：把 transferId、阶段/重连次数、进度回写到 items[idx]。
 */
internal fun sendOutcome(
    ctx: Context, file: PickedFile, to: String, p: PairTarget?,
    cache: LanPeerCache, item: SendItem, handle: TransferHandle,
    scope: CoroutineScope, idx: Int, items: SnapshotStateList<SendItem>,
    total: Long, lastPct: Ref.IntRef
): LanOutcome = LanSender.sendResumable(
    ctx, file, to, pairCode = p?.code, cache = cache,
    transferId = item.transferId,
    onNewTransferId = { id -> scope.launch { updateItem(items, idx) { it.copy(transferId = id) } } },
    handle = handle,
    onPhase = { phase, n ->
        scope.launch {
            // Phase and reconnect count arrive together, so both are compared before a copy is
            // made.
            updateItem(items, idx) {
                // 阶段与重连次数未变时保留原对象
                if (it.phase == phase && it.reconnect == n) it else it.copy(phase = phase, reconnect = n)
            }
        }
    },
    onProgress = { sent ->
        val pct = (sent * 100 / total).toInt()
        if (pct != lastPct.element) { lastPct.element = pct; scope.launch { updateItem(items, idx) { it.copy(percent = pct) } } }
    },
)
