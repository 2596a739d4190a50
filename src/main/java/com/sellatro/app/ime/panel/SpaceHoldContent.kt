/*
 * Works out what the space-hold voice overlay shows from the shared slide zone, voice state and
 * network rescue flags, and passes the result to SpaceHoldOverlay. While the overlay is busy, the
 * zone is forced to none and the label only says whether it is translating or recognizing.
 */
package com.sellatro.app.ime.panel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.voice.VState

/** Content of the space-hold voice overlay: picks the hint label from the slide zone and the
 * voice state, and passes the wave bars and the last note to the overlay. */
class SpaceHoldContent(
    private val spaceOverlayBusy: Boolean,
    private val theme: KbTheme,
    private val skinImage: Int?,
    private val holdSel: MutableState<String>,
    private val holdBars: MutableState<FloatArray>,
    private val waveBreathing: MutableState<Boolean>,
    private val translating: MutableState<Boolean>,
    private val micReady: MutableState<Boolean>,
    private val state: MutableState<VState>,
    private val rescueDegraded: MutableState<Boolean>,
    private val rescuing: MutableState<Boolean>,
    private val spaceHoldNote: MutableState<String>,
) {
    @Composable
    fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val sel = if (spaceOverlayBusy) "none" else holdSel.value
        val bars = holdBars.value
        val breathing = waveBreathing.value
        val busy = spaceOverlayBusy
        // The label is chosen by priority: first the busy state, then the slide zone, then a
        // recording with the mic ready, and otherwise a preparing label. When recording with both
        // rescueDegraded and rescuing true, the degraded warning wins.
        val label = if (spaceOverlayBusy) {
            if (translating.value) "翻译中…" else "识别优化中…"
        } else when (sel) {
            "left" -> "松手取消"
            "right" -> "松手翻译"
            else -> if (micReady.value && state.value == VState.RECORDING) {
                if (rescueDegraded.value) "网络不稳,请尽快松手保住这段"
                else if (rescuing.value) "网络重连中,请继续说"
                else "松手上屏 · 上滑取消/翻译"
            } else "准备中"
        }
        val skin = skinImage
        val note = spaceHoldNote.value
        // remember keeps one lambda across recompositions, and because it writes through the
        // MutableState it always clears the current note.
        val clearNote = remember { { spaceHoldNote.value = "" } }
        SpaceHoldOverlay(theme, bars, breathing, sel, busy, label, skin, note, clearNote)
    }
}
