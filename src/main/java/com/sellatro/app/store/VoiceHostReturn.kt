/*
 * Remembers for five minutes which Activity asked to be closed once voice input is enabled;
 * onEnabled unwraps the context to an Activity, consumes a matching unexpired binding, and
 * finishes the Activity if AppleAudioPrefs.returnToHost allows.
 */
package com.sellatro.app.store

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import java.lang.ref.WeakReference

/**
 * 语音面板启动入口的“完成自动收起 / 恢复宿主”状态。
 *
 * 只尊重本次授权入口；授权窗口不代表后续会话无限期自动返回。
 */
object VoiceHostReturn {
    private const val TIMEOUT_MS = 5 * 60 * 1000L

    private var owner: WeakReference<Activity>? = null
    private var deadline: Long = 0L

    fun bind(activity: Activity, requested: Boolean) {
        owner = if (requested) WeakReference(activity) else null
        deadline = if (requested) SystemClock.elapsedRealtime() + TIMEOUT_MS else 0L
    }

    fun clear(activity: Activity? = null) {
        // With an argument, it clears only when that Activity is the bound one, so another screen
        // cannot drop the binding.
        if (activity != null && owner?.get() !== activity) return
        owner = null
        deadline = 0L
    }

    fun onEnabled(context: Context) {
        val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .firstOrNull { it is Activity } as? Activity ?: return
        // Evaluated before clear, so each binding triggers at most one return.
        val requested = owner?.get() === activity && SystemClock.elapsedRealtime() < deadline
        clear(activity)
        if (requested && AppleAudioPrefs.returnToHost(activity)) activity.finish()
    }
}
