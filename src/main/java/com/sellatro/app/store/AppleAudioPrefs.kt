/*
 * Reads and writes three experimental audio switches in the voiceflow_prefs file, each getter
 * falling back to its default while the key is unset.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 音频相关实验开关及其默认值：
 *  - `exp.micDefaultMode`（默认 true）：preserveOutput。
 *  - `exp.bluetoothMicInput`（默认 false）：bluetoothMic。
 *  - `exp.hostReturnDetect`（默认 true）：returnToHost。
 */
object AppleAudioPrefs {
    private fun p(c: Context) = c.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
    /**
     * The stored key name differs from the accessor: exp.micDefaultMode backs preserveOutput and
     * reads true until first set.
     */
    fun preserveOutput(c: Context) = p(c).getBoolean("exp.micDefaultMode", true)
    fun setPreserveOutput(c: Context, v: Boolean) = p(c).edit().putBoolean("exp.micDefaultMode", v).apply()
    /**
     * Stays off unless explicitly enabled.
     */
    fun bluetoothMic(c: Context) = p(c).getBoolean("exp.bluetoothMicInput", false)
    fun setBluetoothMic(c: Context, v: Boolean) = p(c).edit().putBoolean("exp.bluetoothMicInput", v).apply()
    fun returnToHost(c: Context) = p(c).getBoolean("exp.hostReturnDetect", true)
    fun setReturnToHost(c: Context, v: Boolean) = p(c).edit().putBoolean("exp.hostReturnDetect", v).apply()
}
