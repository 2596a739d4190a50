/*
 * Loads the language model once, on a daemon thread started by attach, and installs it into
 * PinyinEngine. load reads the vocabulary, takes an override model file or copies the bundled ONNX
 * asset to filesDir through ensureFile, opens a native session and publishes a T9LmDual over a
 * T9LmScorer. A second, sentence model is then loaded the same way and assigned to the dual's sent
 * field, so scoring uses the base model until then. Failures are logged, and any stage already
 * installed stays in place.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import android.os.Debug
import android.os.SystemClock
import android.util.Log
import java.io.File
import org.json.JSONArray

/** 语言模型装配：在后台线程加载词表与 ONNX 模型，把打分器交给 [PinyinEngine.setLmSource]，
 *  之后再尝试加载整句模型。files/ 下的开关：`t9lm_off` 跳过装配、`t9lm_sent_off` 不加载整句模型、
 *  `t9lm_arena` 开 arena。装配失败只记日志。 */
internal object T9LmLoader {
    private const val TAG = "VF_LM"

    private const val THREADS = 2

    @Volatile
    private var started = false

    fun attach(ctx: Context) {
        // Only the first call starts a loader thread; later calls return at once.
        if (started) return
        started = true
        val app = ctx.applicationContext
        Thread({
            // 先等 3 秒再装配
            SystemClock.sleep(3000)
            if (File(app.filesDir, "t9lm_off").exists()) {
                Log.i(TAG, "LM 已关（files/t9lm_off）")
                return@Thread
            }
            // runCatching also catches errors from System.loadLibrary, so any failure ends the
            // thread with only a log entry.
            runCatching { load(app) }.onFailure { Log.w(TAG, "LM 加载失败", it) }
        }, "t9-lm-load").apply { isDaemon = true }.start()
    }

    private fun load(app: Context) {
        val pss0 = Debug.getPss()
        val nh0 = Debug.getNativeHeapAllocatedSize()
        val t0 = SystemClock.elapsedRealtime()
        val vocab = app.assets.open("t9_lm/vocab.json").bufferedReader().use { r ->
            JSONArray(r.readText()).let { a -> List(a.length()) { a.getString(it) } }
        }
        // A regular file named t9lm_override.onnx in filesDir takes precedence over the bundled
        // asset.
        val base = File(app.filesDir, "t9lm_override.onnx").takeIf { it.isFile }
            ?: ensureFile(app, "t9_lm/lm_v2_dyn.onnx", "t9_lm_dyn_")
        val arena = File(app.filesDir, "t9lm_arena").exists()
        System.loadLibrary("onnxruntime")
        System.loadLibrary("t9lm")          // JNI 胶水
        val h = T9LmNative.nativeCreate(base.path, THREADS, arena)
        // A zero handle means no session was created, so no source is installed.
        if (h == 0L) {
            Log.w(TAG, "LM 会话建不起来")
            return
        }
        val backend = T9LmBackend { ids, posid, attn, sel, tgt, t, s ->
            T9LmNative.nativeRun(h, ids, posid, attn, sel, tgt, t, s)
        }
        val dual = T9LmDual(T9LmScorer(vocab, backend))
        // The engine gets the dual before the sentence model exists, so getL and fillL fall back
        // to base until sent is assigned.
        PinyinEngine.setLmSource(dual)
        val msg = "LM 加载 %dms，PSS %d→%dKB，native 堆 +%dKB，模型 %s（%dKB），竞技场 %s".format(
            SystemClock.elapsedRealtime() - t0, pss0, Debug.getPss(),
            (Debug.getNativeHeapAllocatedSize() - nh0) / 1024, base.name, base.length() / 1024,
            if (arena) "开" else "关")
        Log.i(TAG, msg)
        if (File(app.filesDir, "t9lm_sent_off").exists()) {
            Log.i(TAG, "整句模型已关（files/t9lm_sent_off）")
            return
        }
        runCatching {
            val pss1 = Debug.getPss()
            val nh1 = Debug.getNativeHeapAllocatedSize()
            val t1 = SystemClock.elapsedRealtime()
            val sp = ensureFile(app, "t9_lm/lm_big6e_dyn.onnx", "t9_lm_b6e_")
            val hs = T9LmNative.nativeCreate(sp.path, THREADS, arena)
            if (hs == 0L) {
                Log.w(TAG, "整句模型会话建不起来")
                // runCatching is inline, so this return leaves load itself; the base model stays
                // installed.
                return
            }
            // The sentence scorer shares the same vocab list but runs on its own session handle.
            dual.sent = T9LmScorer(vocab, T9LmBackend { ids, posid, attn, sel, tgt, t, s ->
                T9LmNative.nativeRun(hs, ids, posid, attn, sel, tgt, t, s)
            })
            Log.i(TAG, "整句模型加载 %dms，PSS %d→%dKB，native 堆 +%dKB，模型 %s（%dKB）".format(
                SystemClock.elapsedRealtime() - t1, pss1, Debug.getPss(),
                (Debug.getNativeHeapAllocatedSize() - nh1) / 1024, sp.name, sp.length() / 1024))
        }.onFailure { Log.w(TAG, "整句模型加载失败", it) }
    }

    /** assets → filesDir：JNI 要文件路径。文件名带大小，同前缀的旧文件先删掉再拷贝。 */
    private fun ensureFile(app: Context, asset: String, prefix: String): File {
        // openFd reports the asset length, which requires the asset to be stored uncompressed in
        // the APK, otherwise it throws.
        val size = app.assets.openFd(asset).use { it.length }
        // With prefix t9_lm_dyn_ and a 1234-byte asset, the expected file is t9_lm_dyn_1234.onnx.
        val expect = File(app.filesDir, "$prefix$size.onnx")
        if (expect.isFile && expect.length() == size) return expect
        // Deletes every file with the prefix, including a leftover .tmp from an interrupted copy.
        app.filesDir.listFiles { f -> f.name.startsWith(prefix) }?.forEach { it.delete() }
        val tmp = File(expect.path + ".tmp")
        // Copies in 1 MiB chunks into a temporary file, so the expected name only ever holds a
        // finished copy.
        app.assets.open(asset).use { i -> tmp.outputStream().use { i.copyTo(it, 1 shl 20) } }
        // A failed rename throws; the callers' runCatching logs it.
        check(tmp.renameTo(expect)) { "模型文件改名失败" }
        return expect
    }
}
