/*
 * Plays short bundled key-click samples through a lazily built SoundPool, keyed by scheme name.
 * tap reads enabled, scheme and volume from KeySoundPref and throttles to one sound per 28 ms,
 * while preview skips the throttle. When sound is enabled, warmUp builds the pool early so samples
 * decode before the first key. Playback is skipped when the ringer is not in normal mode or when
 * the chosen sample has not finished loading.
 */
package com.sellatro.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log
import androidx.core.content.ContextCompat
import com.sellatro.app.R
import com.sellatro.app.store.KeySoundPref

/**
 * 按键音效：用 SoundPool 播放应用自带的几份极短采样。
 */
object KeySound {

    private const val MIN_GAP_MS = 28L
    @Volatile private var pool: SoundPool? = null
    /**
     * soundIds maps scheme names to SoundPool sample ids, and loaded holds the ids whose load
     * succeeded, filled from the load callback; both are guarded by the object's monitor.
     */
    private val soundIds = HashMap<String, Int>()
    private val loaded = HashSet<Int>()

    /** 仅在响铃模式为普通时出声。 */
    @Volatile private var ringerNormal = true
    /**
     * Set before registration is attempted, so a failed attempt is not retried.
     */
    private var ringerHooked = false

    private var lastAt = 0L

    private val RES = mapOf(
        "default" to R.raw.key_default,
        "typewriter" to R.raw.key_typewriter,
        "tap" to R.raw.key_tap,
        "mech" to R.raw.key_mech,
        "bubble" to R.raw.key_bubble,
        "water" to R.raw.key_water,
        "droplet" to R.raw.key_droplet,
    )

    fun tap(ctx: Context) {
        if (!KeySoundPref.enabled(ctx)) return
        play(ctx, KeySoundPref.scheme(ctx), KeySoundPref.volume(ctx), throttle = true)
    }

    /** 设置页「试听」：跟随当前草稿即时听，不走防抖。 */
    fun preview(ctx: Context, scheme: String, volume: Int) {
        play(ctx, scheme, volume, throttle = false)
    }

    /** 键盘冷启动时预热：解码放在按第一个键之前，首键就不用吞解码延迟。 */
    fun warmUp(ctx: Context) {
        if (KeySoundPref.enabled(ctx)) ensurePool(ctx)
    }

    private fun play(ctx: Context, scheme: String, volume: Int, throttle: Boolean) {
        if (volume <= 0) return
        hookRinger(ctx)
        if (!ringerNormal) return
        val now = System.currentTimeMillis()
        if (throttle && now - lastAt < MIN_GAP_MS) return
        lastAt = now
        val p = ensurePool(ctx) ?: return
        // An unknown scheme or a sample still decoding returns without sound rather than waiting.
        val id = synchronized(this) { soundIds[scheme]?.takeIf { it in loaded } } ?: return
        // Volume 60 becomes 0.6 for both channels; playback uses priority 1, no loop and normal
        // rate.
        val v = volume / 100f
        p.play(id, v, v, 1, 0, 1f)
    }

    @Synchronized
    private fun ensurePool(ctx: Context): SoundPool? {
        pool?.let { return it }
        val p = runCatching {
            SoundPool.Builder()
                .setMaxStreams(3) // 连打时允许声音叠着，别一个吞一个
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .build()
        }.getOrElse {
            Log.w("KeySound", "SoundPool 建不起来", it)
            // pool stays null on failure, so the next call tries to build it again.
            return null
        }
        // Status 0 means the sample loaded; failed samples never enter loaded and so never play.
        p.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0) synchronized(this) { loaded.add(sampleId) }
        }
        RES.forEach { (scheme, res) ->
            soundIds[scheme] = p.load(ctx.applicationContext, res, 1)
        }
        pool = p
        return p
    }

    private fun hookRinger(ctx: Context) {
        if (ringerHooked) return
        ringerHooked = true
        val app = ctx.applicationContext
        // If the lookup or the registration throws, sound stays allowed.
        runCatching {
            val am = app.getSystemService(AudioManager::class.java)
            // The ringer mode is read once here, then kept current by the receiver below.
            ringerNormal = am.ringerMode == AudioManager.RINGER_MODE_NORMAL
            ContextCompat.registerReceiver(
                app,
                object : BroadcastReceiver() {
                    override fun onReceive(c: Context, i: Intent) {
                        ringerNormal = am.ringerMode == AudioManager.RINGER_MODE_NORMAL
                    }
                },
                IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }.onFailure { ringerNormal = true }
    }
}
