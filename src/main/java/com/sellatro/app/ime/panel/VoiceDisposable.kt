package com.sellatro.app.ime.panel

import androidx.compose.runtime.DisposableEffectResult
import com.sellatro.app.core.TextEditor
import com.sellatro.app.voice.VoiceController

/**
 * Ends text capture, drops any pending live preview, resets the stream inserter and
 * replaces all voice callbacks on the VoiceController with no-ops when the panel leaves composition.
 */
internal class VoiceDisposable(
    private val livePreview: VoiceLivePreview,
    private val streamInserter: StreamInserter,
    private val voice: VoiceController,
) : DisposableEffectResult {
    override fun dispose() {
        // Capture ends and the pending preview is dropped before the callbacks are cleared.
        TextEditor.endCapture()
        livePreview.drop()
        streamInserter.reset()
        // Callbacks become no-ops so later voice events no longer reach this disposed panel.
        voice.onState = {}
        voice.onLevel = {}
        voice.onMicReady = {}
        voice.onPreview = {}
        voice.onStreamDelta = {}
        voice.onCommit = {}
        voice.onEditInstruction = {}
        voice.onRescueState = { _, _ -> }
        voice.onRescueDegraded = {}
        voice.onLateRecoveryStashed = {}
        voice.onLateRecovery = {}
        voice.onError = { _, _ -> }
    }
}
