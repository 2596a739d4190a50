/*
 * Lays out the voice panel inside a BoxWithConstraints. The panel holds a mic capsule sized from
 * the available width, an edit key at the start edge, a delete key at the end edge, and a hint
 * line shown only while recording. VoicePanelBoxContent receives every value and callback at
 * construction, and invoke(scope) emits all children in one pass, so later children draw over
 * earlier ones in the same box. While isBusy is set, the edit and delete keys are hidden. The edit
 * key stays, however, while the shared editHolding state is true. That state is handed to
 * editPointerInput and also drives the key's colours here.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.sellatro.app.R
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.voice.VState

/**
 * startEdit and releaseEdit arrive as State objects rather than plain lambdas. They serve as
 * remember keys, so the pointer block is rebuilt only when a State object is replaced, not when
 * its value changes.
 */
internal class VoicePanelBoxContent(
    private val theme: KbTheme,
    private val state: VState,
    private val bars: FloatArray,
    private val waveBreathing: Boolean,
    private val thinking: Boolean,
    private val micReady: Boolean,
    private val thinkProgress: Float,
    private val onMicTap: () -> Unit,
    private val onBusyTap: () -> Unit,
    private val onPickerChange: (Boolean, Boolean) -> Unit,
    private val onTranslate: () -> Unit,
    private val tapFeedback: () -> Unit,
    private val holdToTalk: Boolean,
    private val onHoldStart: () -> Unit,
    private val canStartHold: () -> Boolean,
    private val onHoldSel: (String?) -> Unit,
    private val onHoldRelease: (String?, Long) -> Unit,
    private val level: () -> Float,
    private val isBusy: Boolean,
    private val rescuing: Boolean,
    private val rescueNote: String,
    private val rescueDegraded: Boolean,
    private val micLift: Float,
    private val editHolding: MutableState<Boolean>,
    private val startEdit: State<() -> Unit>,
    private val releaseEdit: State<(Long) -> Unit>,
    private val editBusy: Boolean,
    private val onDelete: () -> Unit,
    private val onClearSwipe: () -> Unit,
    private val onRestoreCleared: () -> Unit
) {
    /**
     * Takes the constraints scope so it can read maxWidth for sizing and use BoxScope alignment
     * for the hint.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Recomputed on every recomposition from the current max width, while the height stays the
        // fixed VOICE_MIC_H.
        val micWidth = voiceMicWidth(scope.maxWidth)
        MicCapsule(
            theme = theme,
            state = state,
            bars = bars,
            waveBreathing = waveBreathing,
            thinking = thinking,
            micReady = micReady,
            thinkProgress = thinkProgress,
            onTap = onMicTap,
            onBusyTap = onBusyTap,
            onPickerChange = onPickerChange,
            onTranslate = onTranslate,
            tapFeedback = tapFeedback,
            holdToTalk = holdToTalk,
            onHoldStart = onHoldStart,
            canStartHold = canStartHold,
            onHoldSel = onHoldSel,
            onHoldRelease = onHoldRelease,
            micWidth = micWidth,
            height = VOICE_MIC_H,
            level = level
        )
        // The edit key stays visible while it is being held, even once the panel turns busy.
        if (!isBusy || (editHolding.value)) {
            // Keeps one pointer-handler lambda across recompositions and recreates it only when
            // tapFeedback or either State object changes.
            val editKey = remember<suspend PointerInputScope.() -> Unit>(tapFeedback, startEdit, releaseEdit) {
                {
                    editPointerInput(this, tapFeedback, editHolding, startEdit, releaseEdit)
                }
            }
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                // The pill turns to the accent colour while held, matching the icon tint switch
                // below.
                Box(
                    Modifier.size(EDIT_KEY_W, EDIT_KEY_H)
                        .clip(RoundedCornerShape(50))
                        .background(if (editHolding.value) theme.accent else theme.fanBtn)
                        .pointerInput(Unit, editKey),
                    contentAlignment = Alignment.Center
                ) {
                    // When editBusy is set the icon only fades to 0.4 alpha, and the key still
                    // receives pointer input.
                    AppleIcon(
                        painterResource(R.drawable.ic_edit_lines), "改字",
                        Modifier.size(EDIT_ICON_D).alpha(if (editBusy) 0.4f else 1f),
                        tint = if (editHolding.value) theme.accentInk else theme.cardInk
                    )
                }
            }
        }
        if (!isBusy) {
            // Aligned to the end edge and shifted down by DEL_DROP, so it sits lower than the edit
            // key.
            Box(Modifier.fillMaxWidth().offset(y = DEL_DROP), contentAlignment = Alignment.CenterEnd) {
                DeleteSwipeKey(theme, onDelete, onClearSwipe, onRestoreCleared, tapFeedback)
            }
        }
        // Identity comparison works here because enum entries are singletons.
        if ((state) === VState.RECORDING) {
            // Rescue wins over degraded: if both flags are true, rescueNote is shown. A fixed
            // warning appears only when degraded without rescue, otherwise the default prompt.
            val hintText = if (rescuing) {
                rescueNote
            } else if (rescueDegraded) {
                "网络不稳，建议尽快收尾"
            } else {
                "再次点击已完成"
            }
            // Red whenever either rescue flag is set, so the colour matches the two non-default
            // texts above.
            val hintColor = if (rescuing || rescueDegraded) {
                BRAND_RED
            } else {
                theme.sub
            }
            // with(scope) brings BoxScope.align into reach. The vertical offset is derived from
            // micLift through finishHintOffset.
            Text(
                text = hintText,
                modifier = with(scope) { Modifier.align(Alignment.Center) }.offset(y = finishHintOffset(micLift)),
                color = hintColor,
                fontSize = 13.sp
            )
        }
    }
}
