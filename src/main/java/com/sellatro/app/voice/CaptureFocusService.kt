/*
 * Keeps at most one transient, duck-allowing focus request for assistant speech, in a field that
 * both synchronized methods share. start returns early while a request is held and stores a new
 * one only when it is granted. stop clears the field before abandoning, so repeated stops do
 * nothing.
 */
package com.sellatro.app.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * 录音期间的音频焦点：开录时申请短暂焦点（其他外放随之压低），收尾时交还。
 * 「不压低外放音量」打开时不调用 start；stop 无论是否 start 过都可安全调用。
 */
object CaptureFocusService {
    private var request: AudioFocusRequest? = null

    @Synchronized
    fun start(ctx: Context) {
        if (request != null) return
        val manager = ctx.getSystemService(AudioManager::class.java) ?: return
        val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        // A refused request is not kept, so the next start asks again.
        if (manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) request = focus
    }

    @Synchronized
    fun stop(ctx: Context) {
        val focus = request ?: return
        request = null
        ctx.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(focus)
    }
}
