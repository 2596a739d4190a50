package com.sellatro.app.ui.pages

import android.content.Context
import java.io.File
import java.util.UUID

// Writes a temporary key to the keyboard learning prefs, reads it back and removes it;
// returns whether all steps succeeded together with the size of the prefs file.
suspend fun prefsWriteProbe(ctx: Context): Pair<Boolean, Long> {
    val p = ctx.getSharedPreferences("voiceflow_kb_learning", Context.MODE_PRIVATE)
    // A timestamped key avoids clashing with real entries or with an earlier probe.
    val key = "_apple_ui_write_probe_" + System.nanoTime()
    val value = UUID.randomUUID().toString()
    val writeOk = try {
        p.edit().putString(key, value).commit() && p.getString(key, null) == value
    } catch (_: Throwable) {
        false
    }
    // Cleanup runs even when the write failed, so a half-written key is removed.
    val cleanupOk = p.edit().remove(key).commit() && !p.contains(key)
    val success = writeOk && cleanupOk

    // Length is zero when the file is absent.
    val prefFile = File(ctx.applicationInfo.dataDir, "shared_prefs/voiceflow_kb_learning.xml")
    val prefBytes = prefFile.length()
    return success to prefBytes
}
