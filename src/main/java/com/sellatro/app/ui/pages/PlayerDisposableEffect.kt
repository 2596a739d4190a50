/*
 * Disposal result that unhooks the lifecycle observer, releases whatever MediaPlayer the shared
 * state holds, and then clears that state.
 */
package com.sellatro.app.ui.pages

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class PlayerDisposableEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        playerState.value?.release()
        // Nulling the state after release stops later code from reusing a released player.
        playerState.value = null
    }
}
