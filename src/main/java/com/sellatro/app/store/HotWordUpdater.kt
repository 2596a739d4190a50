/*
 * Checks a remote manifest for a newer hot-word package, downloads and validates it, writes it
 * under filesDir/dict and records its version, entry count, date and note through UpdatePref.
 * checkAndUpdate runs only when the UpdatePref interval check allows it, while checkForeground
 * always runs. Both stamp the check time before performCheck and swallow every Throwable. After a
 * successful install, notice carries a PendingNotice while the installed version exceeds the
 * acknowledged one; consumeNotice clears it. The stored file is only read back through
 * installedDelta and is never reloaded here.
 */
package com.sellatro.app.store

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 热词库增量热更新：走独立的清单 / 文件 / 偏好键，后台检查按 24h 到期节流，前台恢复强制拉取。
 *
 * 流水线：{@link #checkAndUpdate} / {@link #checkForeground} → 取 {@code hotword_manifest.json} →
 * {@link #isNewerVersion} 比版（服务端版本 > 本地记录则重拉）→ 拉 {@code pinyin_hot_delta.json} →
 * 解析校验（条目数 == manifest、拼音纯 a-z、体积上限 {@link #MAX_PACKAGE_BYTES}）→ 校验通过才写入
 * {@code filesDir} / dict（原子写）→ 记版本 / entries / date / note。
 *
 * <p>只写盘不重载，下次冷启动读 {@link #installedDelta} 生效。
 *
 * <p>拉取失败 / 包体缺失 = 安静忽略（不删本地、不提示）；格式不符 = 拒收。
 *
 * <p>通知回流：新装的热词包版本高于「已确认」水位线时置 {@link #notice}，由调用方弹窗后经
 * {@link #consumeNotice} 确认。
 */
object HotWordUpdater {

    private const val TAG = "HotWordUpdater"
    private const val MANIFEST_URL = "https://hotwords.example/download/hotword_manifest.json"
    private const val PACKAGE_URL = "https://hotwords.example/download/pinyin_hot_delta.json"
    private const val FILE_NAME = "pinyin_hot_delta.json"
    /** 后台检查节流（24h；前台强制拉取不受此限）。 */
    private const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000
    /** manifest 条目数上限 —— 超出则拒收。 */
    private const val MAX_ENTRIES = 5000
    /** 包体长度上限，超出则拒收。 */
    private const val MAX_PACKAGE_BYTES = 512 * 1024 // 512 KB

    /**
     * One shared client for every fetch; a call that exceeds these timeouts throws, and fetch
     * turns that into null.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 检查完成后本地尚未确认的新热词包（null 无新包）。由调用方弹窗消费。 */
    private val _notice = MutableStateFlow<PendingNotice?>(null)
    /**
     * Exposed read-only so only performCheck, refreshNotice and consumeNotice change the pending
     * notice.
     */
    val notice: StateFlow<PendingNotice?> = _notice

    /** 一条待提示的新热词包（版本 / 条目数 / 发布日 / 一句话说明，note 允许空）。 */
    data class PendingNotice(val version: Int, val entries: Int, val date: String, val note: String)

    /**
     * mkdirs runs on every call, so the directory exists before any read or write and no caller
     * has to create it.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "dict").apply { mkdirs() }

    /** 读已装增量包全文；无则 null。 */
    fun installedDelta(ctx: Context): String? {
        val f = File(dir(ctx), FILE_NAME)
        // A zero-length file counts as not installed, the same as a missing file.
        if (!f.isFile || f.length() == 0L) return null
        return runCatching { f.readText() }.getOrNull()
    }

    /**
     * 后台检查热词更新：距上次检查满 [CHECK_INTERVAL_MS] 才拉取，任何失败只记日志。
     */
    fun checkAndUpdate(ctx: Context) {
        try {
            if (!UpdatePref.hotDue(ctx, CHECK_INTERVAL_MS)) return
            // The stamp is written before the network work, so a failed or rejected check still
            // waits a full interval before the next background attempt.
            UpdatePref.stampHotChecked(ctx)
            performCheck(ctx)
        } catch (t: Throwable) {   // 含 Error，失败只记日志不崩
            Log.w(TAG, "热词检查失败，忽略", t)
        }
    }

    /**
     * 前台恢复的强制拉取：不看节流是否到期，但仍记下本次检查时间。
     */
    fun checkForeground(ctx: Context) {
        try {
            UpdatePref.stampHotChecked(ctx)
            performCheck(ctx)
        } catch (t: Throwable) {
            Log.w(TAG, "热词检查失败，忽略", t)
        }
    }

    /** 实际的版本比对 + 拉包 + 校验 + 安装 + 回流提示。 */
    private fun performCheck(ctx: Context) {
        val mtext = fetch(MANIFEST_URL) ?: return                  // 拉失败 / 无网 → 安静忽略
        val m = parseManifest(mtext) ?: return
        // For example, server 3 against local 2 proceeds, while server 2 against local 2 returns
        // without fetching the package.
        if (!isNewerVersion(m.version, UpdatePref.hotVersion(ctx))) return  // 本地已是最新
        if (m.entries <= 0 || m.entries > MAX_ENTRIES) {
            Log.w(TAG, "manifest 条数异常(${m.entries})，拒收"); return
        }
        val ptext = fetch(PACKAGE_URL) ?: return                   // 包体缺失 / 拉取失败 → 忽略
        // This compares the character count of the decoded string against the limit.
        if (ptext.length > MAX_PACKAGE_BYTES) {
            Log.w(TAG, "词包体积异常(${ptext.length} 字节)，拒收"); return
        }
        val pairs = parse(ptext)
        // An empty array parses to an empty list, but it can never match, because entries was
        // already required to be at least 1.
        if (pairs == null || pairs.size != m.entries) {            // 格式不符 / 拼音非法 / 条数不符 → 拒收
            Log.w(TAG, "词包内容与 manifest 不符，拒收"); return
        }
        writeAtomic(ctx, ptext)                                    // 校验通过才落盘
        // A blank manifest date falls back to today's date in yyyy-MM-dd form, so the stored date
        // is never blank after an install.
        val d = m.date.ifBlank { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) }
        UpdatePref.setHotVersion(ctx, m.version, m.entries, d, m.note)
        // 回流：版本高于「已确认」水位线 → 置 notice，由调用方弹窗。
        if (isNewerVersion(m.version, UpdatePref.hotNoticeShownVersion(ctx))) {
            _notice.value = PendingNotice(m.version, m.entries, d, m.note)
        }
        Log.i(TAG, "热词包已更新 → v${m.version}(${m.entries} 条)，下次冷启动生效")
    }

    /** 版本门禁：服务端版本为正且严格大于本地记录版本。 */
    fun isNewerVersion(serverVersion: Int, localVersion: Int): Boolean =
        serverVersion > 0 && serverVersion > localVersion

    /**
     * 用户确认后记下已确认版本；当前待弹通知的版本与之相同时清空。
     */
    fun consumeNotice(ctx: Context, version: Int) {
        UpdatePref.markHotNoticeShown(ctx, version)
        val cur = _notice.value
        // A notice for a different version is left in place, for example one raised by a newer
        // install after this one was shown.
        if (cur != null && cur.version == version) _notice.value = null
    }

    /**
     * 按已记录的热词版本刷新待弹提示（版本高于已确认水位线才置 notice）。
     */
    fun refreshNotice(ctx: Context) {
        val v = UpdatePref.hotVersion(ctx)
        // Rebuilds the notice from stored values alone, so a notice for an already-installed
        // package can be restored without a network check.
        if (!isNewerVersion(v, UpdatePref.hotNoticeShownVersion(ctx))) return
        _notice.value = PendingNotice(v, UpdatePref.hotEntries(ctx), UpdatePref.hotDate(ctx), UpdatePref.hotNote(ctx))
    }

    /**
     * 弹窗文案（不含标题）：note 非空时在前，版本 / 条目数为固定尾行。
     */
    fun noticeText(version: Int, entries: Int, note: String): String {
        val head = "热词库 v$version · 共 $entries 词"
        return if (note.isNotBlank()) "$note\n$head" else head
    }

    /**
     * 发布日期格式化为「6月16日」（不带年份）。
     * 入参形如 "2026-06-16"；空串 / 解析失败返回空串。
     */
    fun formatDate(iso: String): String {
        if (iso.isBlank()) return ""
        return runCatching {
            // The inner return leaves formatDate with an empty string if parse yields null; thrown
            // parse errors fall through to getOrDefault.
            val src = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso) ?: return ""
            SimpleDateFormat("M月d日", Locale.CHINA).format(src)
        }.getOrDefault("")
    }

    // ---- 纯函数 ----

    /** 清单（热词包的版本 / 元信息；`hotword_manifest.json`）。 */
    data class HotManifest(
        val version: Int,
        val entries: Int,
        val date: String,
        val note: String,
    )

    fun parseManifest(text: String): HotManifest? = runCatching {
        val o = JSONObject(text)
        /**
         * A missing or non-positive version makes the whole manifest invalid; entries defaults to
         * 0 and is rejected later in performCheck.
         */
        val version = o.optInt("version").takeIf { it > 0 } ?: return null
        HotManifest(
            version = version,
            entries = o.optInt("entries"),
            date = o.optString("date"),
            note = o.optString("note"),
        )
    }.getOrNull()

    /**
     * 解析并校验词包：顶层为 [[词,拼音],...]，每项词非空、拼音非空且纯小写 a-z。
     * 任一条不合法 / 格式不符 → null（整包拒收）。
     */
    fun parse(body: String): List<Pair<String, String>>? = runCatching {
        val arr = JSONArray(body)
        val out = ArrayList<Pair<String, String>>(arr.length())
        for (i in 0 until arr.length()) {
            // Any row that is not a nested array rejects the whole package.
            val e = arr.optJSONArray(i) ?: return null
            val word = e.optString(0)
            val py = e.optString(1)
            if (word.isEmpty() || py.isEmpty()) return null
            // Each pinyin character must be lowercase a to z, so "nihao" passes but "ni3hao" or
            // "NiHao" rejects the whole package.
            if (py.any { it !in 'a'..'z' }) return null
            out.add(word to py)
        }
        out
    }.getOrNull()

    private fun writeAtomic(ctx: Context, text: String) {
        val dst = File(dir(ctx), FILE_NAME)
        val tmp = File(dir(ctx), "$FILE_NAME.part")
        // The text goes to a .part file first, so a failed write throws before the existing file
        // is touched.
        tmp.writeText(text)
        if (dst.exists()) dst.delete()
        // If the rename fails, the temporary file is removed, and the version is still recorded by
        // performCheck afterwards.
        if (!tmp.renameTo(dst)) tmp.delete()
    }

    /**
     * Any non-2xx response, missing body or thrown exception yields null, which callers treat as a
     * silent skip.
     */
    private fun fetch(url: String): String? = runCatching {
        http.newCall(Request.Builder().url(com.sellatro.app.voice.EndpointManager.cdn(url)).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body?.string() else null
        }
    }.getOrNull()
}
