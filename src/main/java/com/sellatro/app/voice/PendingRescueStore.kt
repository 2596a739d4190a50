/*
 * Keeps at most one pending audio recording on disk, as a PCM file plus a JSON metadata file
 * holding save time, duration and session key. Saves write a temporary file first and rename it
 * into place, so the stored PCM is replaced whole. The metadata is written last, and its savedAt
 * value is what marks a stored recording as present. Reads check freshness and delete expired
 * data. All public methods lock the object.
 */
package com.sellatro.app.voice

import android.content.Context
import android.util.Log
import java.io.File
import java.io.OutputStream
import org.json.JSONObject

object PendingRescueStore {
    private const val DIR = "vf_rescue"
    private const val PCM_FILE = "pending.pcm"
    private const val META_FILE = "pending.meta.json"
    private const val TAG = "PendingRescue"

    private fun dir(ctx: Context) = File(ctx.filesDir, DIR)

    @Synchronized
    fun save(
        ctx: Context,
        frames: List<ByteArray>,
        audioMs: Int,
        sessionKey: String = "",
        isCurrent: () -> Boolean = { true }
    ): Boolean {
        if (frames.isEmpty()) return false
        return saveAudio(
            ctx = ctx,
            audioMs = audioMs,
            sessionKey = sessionKey,
            isCurrent = isCurrent
        ) { out -> frames.forEach { out.write(it) } }
    }

    @Synchronized
    fun saveFile(
        ctx: Context,
        source: File,
        audioMs: Int,
        sessionKey: String = "",
        isCurrent: () -> Boolean = { true }
    ): Boolean = saveAudio(
        ctx = ctx,
        audioMs = audioMs,
        sessionKey = sessionKey,
        isCurrent = isCurrent
    ) { out ->
        source.inputStream().use { it.copyTo(out) }
    }

    private fun saveAudio(
        ctx: Context,
        audioMs: Int,
        sessionKey: String,
        isCurrent: () -> Boolean,
        write: (OutputStream) -> Unit
    ): Boolean = runCatching {
        // isCurrent is checked before and after writing, so a session that stopped being current
        // in the meantime leaves the stored recording untouched.
        if (!isCurrent()) return false
        val d = dir(ctx).apply { mkdirs() }
        val tempPcm = File(d, "$PCM_FILE.tmp")
        tempPcm.outputStream().use(write)
        // Rejects an empty copy or one over 8 MiB; the exception is turned into false below.
        if (tempPcm.length() <= 0 || tempPcm.length() > 8L * 1024 * 1024) {
            error("INVALID_RECOVERY_SIZE")
        }
        if (!isCurrent()) {
            tempPcm.delete()
            return false
        }
        // Metadata is deleted before the rename, so a failure between the two leaves no savedAt
        // and the old metadata never describes the new audio.
        File(d, META_FILE).delete()
        if (!tempPcm.renameTo(File(d, PCM_FILE))) error("RECOVERY_RENAME_FAILED")
        File(d, META_FILE).writeText(
            JSONObject()
                .put("savedAt", System.currentTimeMillis())
                .put("audioMs", audioMs)
                .put("sessionKey", sessionKey)
                .toString()
        )
        Log.w(TAG, "已暂存完整音频 audioMs=$audioMs")
        true
    }.getOrElse {
        Log.w(TAG, "暂存失败: ${it.message}")
        false
    }

    @Synchronized
    fun hasFresh(ctx: Context): Boolean {
        val savedAt = readSavedAt(ctx) ?: return false
        return if (!LateRecoveryLogic.isExpired(savedAt, System.currentTimeMillis())) {
            true
        } else {
            // Expiry is decided by LateRecoveryLogic.isExpired; expired data is deleted here.
            clear(ctx, "expired")
            false
        }
    }

    @Synchronized
    fun load(ctx: Context): ByteArray? = if (hasFresh(ctx)) {
        runCatching {
            File(dir(ctx), PCM_FILE).takeIf { it.exists() && it.length() > 0 }?.readBytes()
        }.getOrNull()
    } else null

    @Synchronized
    fun clear(ctx: Context, reason: String) {
        runCatching {
            val d = dir(ctx)
            File(d, PCM_FILE).delete()
            File(d, META_FILE).delete()
            Log.w(TAG, "清掉暂存($reason)")
        }
    }

    @Synchronized
    fun clearIfSession(ctx: Context, sessionKey: String) {
        // An unreadable or missing metadata file gives null, which never equals sessionKey, so
        // nothing is cleared.
        val stored = runCatching {
            JSONObject(File(dir(ctx), META_FILE).readText()).optString("sessionKey")
        }.getOrNull()
        if (stored == sessionKey) clear(ctx, "cancelled")
    }

    private fun readSavedAt(ctx: Context): Long? = runCatching {
        File(dir(ctx), META_FILE).takeIf { it.exists() }?.let {
            // A missing or non-positive savedAt counts as no recording.
            JSONObject(it.readText()).optLong("savedAt", 0L).takeIf { value -> value > 0L }
        }
    }.getOrNull()
}
