/*
 * Fetches a JSON update feed, compares its versionCode with the installed build, downloads the
 * listed APK into the app cache and hands it to the system installer. check gets the feed body and
 * passes it to evaluate, which returns Found, UpToDate or Failed instead of throwing. A Found
 * result's UpdateInfo then goes to download, and the File it returns goes to install. download
 * streams into a .part file and renames it only after the stream ends. A non-empty APK already
 * cached for the same versionCode is reused without any request, and sizeText formats the progress
 * values download reports.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.sellatro.app.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 读服务器端的 android.json 更新信息，下载 APK，并用系统安装器安装。
 *
 * 更新信息长这样：
 *
 *   {"versionCode":10305,"versionName":"1.3.5","url":"https://...apk","notes":"..."}
 *
 * 下载先写 update/xxx.apk.part，完整后才改名成正式文件，
 * 半截文件不会被当成好包。已缓存的 APK 直接复用。
 */
object UpdateClient {

    // 短超时：连不上就快快失败
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 更新信息的地址 */
    const val FEED_URL = "https://www.sellatro.example/android.json"

    /** 读更新信息，比较版本号。失败（没网、服务器坏了、信息不对）只返回一个原因，不抛异常 */
    fun check(): UpdateCheck = try {
        // The feed address is passed through EndpointManager.cdn before the request is built.
        val req = Request.Builder().url(com.sellatro.app.voice.EndpointManager.cdn(FEED_URL)).build()
        // The return inside use leaves check at once, and use still closes the response. A missing
        // body becomes an empty string, which evaluate then rejects as malformed.
        val body = http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return UpdateCheck.Failed("服务器返回 ${resp.code}")
            resp.body?.string().orEmpty()
        }
        // 本机 versionCode
        evaluate(body, BuildConfig.VERSION_CODE)
    } catch (e: Exception) {
        // Any exception, including a timeout from the 10 s connect or 15 s read limits, becomes
        // Failed. A null message falls back to the generic text.
        UpdateCheck.Failed(e.message ?: "网络不可用")
    }

    /**
     * 把更新信息 JSON 和本机 versionCode 比。
     */
    internal fun evaluate(body: String, currentCode: Int): UpdateCheck {
        // getInt and getString throw when versionCode or url is missing or not convertible, so
        // either case lands in the catch. optString turns a missing versionName or notes into an
        // empty string.
        val info = try {
            JSONObject(body).let {
                UpdateInfo(
                    versionCode = it.getInt("versionCode"),
                    versionName = it.optString("versionName"),
                    url = it.getString("url"),
                    notes = it.optString("notes"),
                )
            }
        } catch (e: Exception) {
            return UpdateCheck.Failed("更新信息格式不对")
        }
        // A url that is present but blank parses without error, so it is rejected here.
        if (info.url.isBlank()) return UpdateCheck.Failed("更新信息缺下载地址")
        // The comparison is strictly greater. With 10305 installed, a feed code of 10306 gives
        // Found, while 10305 or any lower code gives UpToDate.
        return if (info.versionCode > currentCode) UpdateCheck.Found(info) else UpdateCheck.UpToDate
    }

    /**
     * 把 APK 下载到应用缓存目录，返回 File，失败返回 null。
     * onProgress(done, total) 开始时响一次，之后百分比变了才再响（在后台线程上），
     * total 不知道时是 -1。
     */
    fun download(ctx: Context, info: UpdateInfo, onProgress: (Long, Long) -> Unit = { _, _ -> }): File? {
        val dir = File(ctx.cacheDir, "update").apply { mkdirs() }
        // 按版本号定文件名，不同版本的缓存各占各的
        val apk = File(dir, "sellatro-${info.versionCode}.apk")
        // Only a completed rename produces this name, so a non-empty file counts as finished.
        // Progress fires once with done equal to total.
        if (apk.exists() && apk.length() > 0) {   // 上次下载还在：直接当下好了
            onProgress(apk.length(), apk.length())
            return apk
        }
        // FileOutputStream truncates any leftover .part, so each attempt starts from byte zero.
        val part = File(dir, apk.name + ".part")
        try {
            val req = Request.Builder().url(info.url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body ?: return null
                // Progress example: with a total of 10 485 760 bytes, after 5 242 880 bytes pct is
                // 50. With an unknown total, after 3 670 016 bytes pct is 3, counting whole MB.
                val total = body.contentLength()     // 知道多大才能算百分比；知道不了就是 -1
                val input = body.byteStream()
                var done = 0L
                var lastPct = -1
                onProgress(0, total)
                FileOutputStream(part).use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // 百分比没变就不回调；不知道总数时按每满 1 MB 算一步
                        val pct = if (total > 0) (done * 100 / total).toInt() else (done / 1_048_576).toInt()
                        // The callback fires only when pct changes, so a download of known size
                        // calls it at most about 101 times after the initial zero call.
                        if (pct != lastPct) { lastPct = pct; onProgress(done, total) }
                    }
                }
            }
            // If the rename fails, the caller gets null, just as for a failed download.
            return if (part.renameTo(apk)) apk else null   // 下完才改名成正式文件
        } catch (e: Exception) {
            // The catch covers network, write and rename exceptions alike.
            part.delete()   // 下载出错：清掉半截文件，下次从头下
            return null
        }
    }

    /** 字节数 → 人读大小（MB 保留一位），1 MB 按 1024 × 1024 字节算 */
    private fun sizeTextMb(v: Long): String = "%.1f MB".format(v / 1_048_576.0)

    /**
     * 把下载进度写成一行给人读，供 UI 显示。total 还不知道时（没有 content-length）只显示
     * 已下好多少。
     */
    fun sizeText(done: Long, total: Long): String =
        if (total > 0) "${sizeTextMb(done)} / ${sizeTextMb(total)}" else sizeTextMb(done)

    /** 用系统安装器装这个 APK，经 FileProvider 给它一个 content:// 地址 */
    fun install(ctx: Context, apk: File) {
        // getUriForFile only succeeds if a FileProvider is registered under this authority and its
        // paths cover the cache update directory.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets this start from a non-Activity context. The read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}
