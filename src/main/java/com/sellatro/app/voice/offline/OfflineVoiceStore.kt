/*
 * Manages the download of the offline voice model files into a local directory and publishes each
 * change through a StateFlow of OfflineVoiceStatus. download and delete hand their work to a
 * single background thread, so those jobs run one after another. pause, delete and each new
 * download bump a generation counter, and running work checks it before it touches state or files.
 * Bytes stream into a .part file for each model file, which is renamed into place once its length
 * matches, so an interrupted download can resume with an HTTP Range request. The enabled flag is
 * kept in shared preferences and can only become true while the model is ready.
 */
package com.sellatro.app.voice.offline

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Built only through get, which passes the application context, so the singleton holds no
 * activity.
 */
class OfflineVoiceStore private constructor(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("offlineVoice", Context.MODE_PRIVATE)
    /**
     * A single daemon thread runs the download and delete jobs in queue order and does not keep
     * the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "offline-model-download").apply { isDaemon = true } }
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * The first status is read from disk at construction; snapshot reads prefs, so prefs must be
     * initialised above this line.
     */
    private val mutableStatus = MutableStateFlow(snapshot())
    val status: StateFlow<OfflineVoiceStatus> = mutableStatus
    /**
     * The HTTP call in flight, kept so pause and delete can cancel a blocking read from another
     * thread.
     */
    @Volatile private var call: Call? = null
    // Bumped on every download, pause and delete so stale background work stops touching state.
    @Volatile private var generation = 0

    /**
     * The published state and the files on disk must agree, so a READY status whose files were
     * removed counts as not ready.
     */
    val modelReady get() = status.value.state == OfflineDownloadState.READY && OfflineVoiceModel.ready(ctx)
    val isActive get() = status.value.enabled && modelReady
    val isReady get() = modelReady

    fun canUse(task: String = "dictate") = OfflineAudio.shouldUseOffline(task, modelReady, isActive, OfflineNetwork.isOffline(ctx))

    /**
     * A file counts as complete only when its final copy has exactly the expected size; otherwise
     * its .part length counts, capped at that size. Example: a 100-byte file with no final copy
     * and a 150-byte part contributes 100.
     */
    private fun bytes() = OfflineVoiceModel.files.sumOf { file ->
        val final = File(OfflineVoiceModel.directory(ctx), file.name)
        if (final.length() == file.bytes) file.bytes else File(final.path + ".part").length().coerceAtMost(file.bytes)
    }

    /**
     * The state comes from disk alone: READY when the model checks out, PAUSED when any bytes
     * exist, otherwise ABSENT, so an interrupted or failed download shows as PAUSED here with no
     * error.
     */
    private fun snapshot(): OfflineVoiceStatus {
        val ready = OfflineVoiceModel.ready(ctx)
        val downloaded = bytes()
        return OfflineVoiceStatus(
            if (ready) OfflineDownloadState.READY else if (downloaded > 0) OfflineDownloadState.PAUSED else OfflineDownloadState.ABSENT,
            downloaded.toFloat() / OfflineVoiceModel.totalBytes,
            downloaded,
            prefs.getBoolean("enabled", false),
        )
    }

    fun refresh() {
        // Skipped while a job runs, so the view from disk cannot overwrite its DOWNLOADING or
        // DELETING state.
        if (status.value.state !in setOf(OfflineDownloadState.DOWNLOADING, OfflineDownloadState.DELETING)) {
            mutableStatus.value = snapshot()
        }
    }

    @Synchronized
    fun setEnabled(value: Boolean) {
        // Enabling is refused without notice while the model is not ready; false is then both
        // stored and published.
        val next = value && modelReady
        prefs.edit().putBoolean("enabled", next).apply()
        mutableStatus.value = status.value.copy(enabled = next)
    }

    @Synchronized
    fun download() {
        // Ignored while a download or delete is running, so this method never starts a second job.
        if (status.value.state in setOf(OfflineDownloadState.DOWNLOADING, OfflineDownloadState.DELETING)) return
        // attempt identifies this job; any later pause, delete or download changes generation and
        // makes the job stop.
        val attempt = ++generation
        mutableStatus.value = snapshot().copy(state = OfflineDownloadState.DOWNLOADING, error = "")
        executor.execute {
            try {
                val dir = OfflineVoiceModel.directory(ctx)
                // mkdirs returns false when the directory already exists, hence the second check.
                if (!dir.mkdirs() && !dir.isDirectory) throw IllegalStateException("存储空间不足，模型目录创建失败")
                for (file in OfflineVoiceModel.files) {
                    // Checked between files, so a pause takes effect before the next request.
                    if (attempt != generation) return@execute
                    // Files already at full size are skipped, which is how a resume avoids
                    // downloading them again.
                    if (File(dir, file.name).length() == file.bytes) continue
                    downloadFile(file, attempt)
                }
                if (attempt == generation) {
                    if (!OfflineVoiceModel.ready(ctx)) throw IllegalStateException("模型文件不完整，请继续下载")
                    mutableStatus.value = snapshot()
                }
            } catch (error: Exception) {
                if (attempt == generation) {
                    mutableStatus.value = snapshot().copy(
                        state = OfflineDownloadState.FAILED,
                        error = "下载中断，请检查网络或存储空间后继续：${error.message.orEmpty().take(120)}",
                    )
                }
            } finally {
                // Only the current attempt clears call, so a stale job cannot drop the handle of a
                // newer download.
                if (attempt == generation) call = null
            }
        }
    }

    private fun downloadFile(file: OfflineVoiceModel.ModelFile, attempt: Int) {
        val target = File(OfflineVoiceModel.directory(ctx), file.name)
        val partial = File(target.path + ".part")
        // A part larger than the expected size cannot be resumed, so it is discarded.
        if (partial.length() > file.bytes) partial.delete()
        var resumeFrom = partial.length()
        if (resumeFrom < file.bytes) {
            val request = Request.Builder()
                .url(com.sellatro.app.voice.EndpointManager.cdn(OfflineVoiceModel.BASE_URL + file.name))
                .header("Accept-Encoding", "identity").apply {
                    // A resume asks for the rest of the file; with 1000 bytes saved it sends
                    // bytes=1000-.
                    if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-")
                }.build()
            val newCall = http.newCall(request)
            // The check and the registration share a lock with pause and delete, so a pause either
            // sees this call and cancels it or makes this check fail.
            synchronized(this) {
                if (attempt != generation) throw IOException("下载已暂停")
                call = newCall
            }
            newCall.execute().use { response ->
                if (response.code != 200 && response.code != 206) throw IllegalStateException("HTTP ${response.code}")
                // A 206 must start exactly at resumeFrom, since appending from any other offset
                // would corrupt the file.
                if (response.code == 206 && response.header("Content-Range")?.startsWith("bytes $resumeFrom-") != true) {
                    throw IllegalStateException("续传位置不一致，请重试")
                }
                // A 200 means the server ignored Range and sent the whole file, so the part starts
                // again from zero.
                if (response.code == 200) {
                    resumeFrom = 0
                    if (partial.exists() && !partial.delete()) error("Check failed.")
                }
                val input = response.body?.byteStream() ?: throw IOException("下载内容为空")
                // Appends only when resuming; otherwise the stream truncates the part.
                FileOutputStream(partial, resumeFrom > 0).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // A pause stops the loop without an error, and the bytes written stay in
                        // the part for the next resume.
                        if (attempt != generation) break
                        val count = input.read(buffer)
                        if (count < 0) break
                        // Rejects a body that would grow beyond the expected size before it is
                        // written.
                        if (partial.length() + count > file.bytes) throw IllegalStateException("下载文件大小与模型不符")
                        output.write(buffer, 0, count)
                        val downloaded = bytes()
                        // Truncated to whole percent, so status updates only when the percentage
                        // changes: 1234 of 10000 bytes gives 12, then 0.12.
                        val progress = (downloaded * 100 / OfflineVoiceModel.totalBytes).toInt() / 100f
                        synchronized(this) {
                            if (progress != status.value.progress && attempt == generation) {
                                mutableStatus.value = status.value.copy(progress = progress, downloadedBytes = downloaded)
                            }
                        }
                    }
                    // Forces the part onto disk before the length check and the rename.
                    output.fd.sync()
                }
            }
        }
        // A paused job leaves its part in place for a later resume.
        if (attempt != generation) return
        if (partial.length() != file.bytes) throw IllegalStateException("下载的文件不完整，请重试")
        // The old target is removed first because renameTo can fail when the destination exists.
        if (target.exists() && !target.delete()) throw IllegalStateException("模型替换失败")
        if (!partial.renameTo(target)) throw IllegalStateException("模型保存失败")
    }

    @Synchronized
    fun pause() {
        if (status.value.state != OfflineDownloadState.DOWNLOADING) return
        // Bumping generation makes the worker stop at its next check, and cancel unblocks a read
        // that is waiting on the network.
        generation++
        call?.cancel()
        call = null
        mutableStatus.value = snapshot()
    }
    /**
     * Alias for pause; the downloaded bytes are kept.
     */
    fun cancel() = pause()

    /** Continues a paused or failed download from the saved .part files. */
    fun resume() = download()

    @Synchronized
    fun delete() {
        // Also invalidates any running download, whatever the current state.
        generation++
        call?.cancel()
        call = null
        prefs.edit().putBoolean("enabled", false).apply()
        mutableStatus.value = status.value.copy(state = OfflineDownloadState.DELETING, enabled = false)
        // Queued on the same thread, so it runs only after a cancelled download job has returned.
        executor.execute {
            try {
                // Blocks until the recognizer has unloaded, before the model files are removed.
                OfflineVoiceRecognizer.get(ctx).unload().get()
                val dir = OfflineVoiceModel.directory(ctx)
                if (dir.exists() && !dir.deleteRecursively()) throw IllegalStateException("模型删除失败，请重试")
                mutableStatus.value = snapshot()
            } catch (error: Exception) {
                // A failure shows as FAILED with its message, and enabled stays false.
                mutableStatus.value = snapshot().copy(state = OfflineDownloadState.FAILED, enabled = false, error = error.message.orEmpty())
            }
        }
    }

    companion object {
        @Volatile private var instance: OfflineVoiceStore? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside the lock prevents two instances.
         */
        fun get(ctx: Context) = instance ?: synchronized(this) {
            instance ?: OfflineVoiceStore(ctx.applicationContext).also { instance = it }
        }
    }
}
