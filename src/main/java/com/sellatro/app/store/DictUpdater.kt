/*
 * Keeps the dictionary files up to date by pulling a remote manifest at most once every 24 hours
 * and handing it to DictPack, which decides whether to download, verify and install a newer pack.
 * It also provides a reader that tries the hot-update directory first and falls back to the
 * bundled assets. checkAndUpdate must run off the main thread. It runs pruning, then the throttle
 * check, then the timestamp, then the manifest fetch and the DictPack.update call. Every exception
 * is caught and only logged.
 */
package com.sellatro.app.store

import android.content.Context
import android.util.Log
import com.sellatro.app.BuildConfig
import com.sellatro.app.ime.panel.AssetSource
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 词库自动更新：节流 24h、静默。
 *
 * 从云端目录拉 manifest.json，有新包才下载校验安装；并接管词库文件读取（先热更新目录、否则内置 asset）。
 */
object DictUpdater {
    private const val TAG = "DictUpdater"

    /** 云端词库目录：manifest.json + 各词库文件。 */
    private const val BASE_URL = "https://dict-cdn.example/download/dict-android/"

    /** 出厂词库版本号的 asset 文件名。 */
    private const val BUNDLED_VERSION_FILE = "dict_version.txt"

    /** 拉云端的节流间隔：仅当距上次检查 ≥ 此值才拉。 */
    private const val CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L // 24h

    /**
     * A new DictPack is built on each call over filesDir/dictpack; the object caches nothing.
     */
    private fun pack(ctx: Context) =
        DictPack(File(ctx.filesDir, "dictpack"), bundledVersion(ctx))

    /** 出厂词库版本号（读内置 asset dict_version.txt）。读不到返 0。 */
    fun bundledVersion(ctx: Context): Int =
        runCatching {
            // trim lets a trailing newline pass, so "12\n" gives 12; a missing asset or
            // non-numeric text ends in 0.
            ctx.assets.open(BUNDLED_VERSION_FILE).bufferedReader(Charsets.UTF_8).use { it.readText().trim().toInt() }
        }.getOrDefault(0)

    /** 接管后的资源读取源（先热更新目录、落空内置 asset）。 */
    fun source(ctx: Context): AssetSource {
        val pack = pack(ctx)
        val assets = ctx.assets
        // Only a null from pack.open falls through to the bundled asset.
        return AssetSource { name -> pack.open(name) ?: assets.open(name) }
    }

    /**
     * 节流 24h 拉云端 manifest → 有新包才下载安装。必须在后台线程调用（网络 IO）；
     * 静默（异常只打日志）。
     */
    fun checkAndUpdate(ctx: Context) {
        runCatching {
            val pack = pack(ctx)
            // Pruning runs before the throttle check, so it happens on every call, even when the
            // check is skipped.
            pack.pruneStale()
            if (!UpdatePref.dictDue(ctx, CHECK_INTERVAL_MS)) return // 距上次检查 < 24h：跳过
            // 提前记时间戳：无论本轮结果如何，24h 内不再重复查
            UpdatePref.stampDictChecked(ctx)
            val manifestBytes = fetch("manifest.json")
            // fetch also serves as the downloader for the listed files, and the asset opener
            // returns null instead of throwing.
            when (val r = pack.update(manifestBytes?.toString(Charsets.UTF_8), ::fetch, {
                runCatching { ctx.assets.open(it) }.getOrNull()
            }, BuildConfig.VERSION_CODE)) {
                is DictPack.Result.Updated -> Log.i(TAG, "词库已更新 → v${r.dictVersion}（下载 ${r.downloaded}），下次冷启动生效")
                is DictPack.Result.Rejected -> Log.w(TAG, "词库更新拒收：${r.reason}")
                is DictPack.Result.Skipped -> Log.i(TAG, "词库未更新：${r.reason}")
            }
        }.onFailure { Log.w(TAG, "词库检查失败，忽略", it) }
    }

    /** GET 同名文件；非成功响应、网络失败、空体一律返 null。 */
    private fun fetch(name: String): ByteArray? =
        runCatching {
            // use closes the response; a non-2xx status, an exception or a missing body all yield
            // null.
            http.newCall(Request.Builder().url(com.sellatro.app.voice.EndpointManager.cdn(BASE_URL + name)).build()).execute().use { resp ->
                if (!resp.isSuccessful) null else resp.body?.bytes()
            }
        }.getOrNull()

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
