/*
 * Wraps a lifecycle observer as a Compose disposable-effect result, so disposing the effect
 * detaches the observer from its owner.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
