/*
 * Fetches whole-word pinyin candidates from a cloud dictionary and splices them into the local
 * candidate list. lookup is the blocking entry point: it checks the LRU cache, then the offline
 * cooldown, then posts keys and layout through the swappable transport, and parseReady and clean
 * turn the reply into a filtered list. The cache and offlineUntilMs are shared by every calling
 * thread. place inserts up to three of those words, and visibleCount's estimate can be passed to
 * it as visible.
 */
package com.sellatro.app.ime.panel

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 端侧词库空了时，向云端词典要整词做候选。
 *
 * 脱敏：只发拼音串+布局，一个字符不是用户的。Bearer token 由调用方传入。
 *
 * **永不拖累打字**：云端只是“锦上添花”，必须有逐层护栏——
 *  1. **缓存**：同一串拼音只问一次，成功才缓存，结果复用不重发；
 *  2. **退避**：任何失败 / 没 token → 一律空，并记一段离线冷却，冷却内不发请求——断网时只有
 *     首个断网那一下慢，就被记住；冷却期内都不发网络调用。
 */
object PlaceWordsClient {
    private const val TAG = "PlaceWords"
    const val URL = "https://words.example/v1/pinyin/words"

    // 这条在键入路径上，用户在等候选，快点失败比久等空结果要紧——且断网只慢这一下、之后走离线冷却。
    private val http = okhttp3.OkHttpClient.Builder()
        .addInterceptor(com.sellatro.app.store.TokenRenewal.interceptor)
        .callTimeout(1500L, java.util.concurrent.TimeUnit.MILLISECONDS)
        .connectTimeout(1000L, java.util.concurrent.TimeUnit.MILLISECONDS)
        .readTimeout(1500L, java.util.concurrent.TimeUnit.MILLISECONDS)
        .build()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // LRU 缓存：超过 CACHE_MAX 条时淘汰最久未用的。
    private const val CACHE_MAX = 500
    /**
     * With accessOrder true even a get reorders entries, which is why cached synchronizes its
     * reads as well.
     */
    private val cache = object : LinkedHashMap<String, List<String>>(64, 0.75f, true) { // accessOrder=true → LRU
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<String>>) = size > CACHE_MAX
    }

    // 断网/失败后的离线冷却截止时间：到期前一律不发请求——避免冷却内每次打字都卡一下超时。
    private const val BACKOFF_MS = 20_000L
    /**
     * Volatile so a cooldown set on one background thread is seen by lookups on others.
     */
    @Volatile private var offlineUntilMs = 0L

    /**
     * The prefix keeps T9 and QWERTY results apart for the same keys: "23" is stored as "t:23" or
     * "q:23".
     */
    private fun key(keys: String, t9: Boolean) = (if (t9) "t:" else "q:") + keys

    /** 只读缓存。 */
    fun cached(keys: String, t9: Boolean): List<String>? = synchronized(cache) { cache[key(keys, t9)] }

    /** 阻塞：先查缓存，否则发网络（调用方放后台线程）。失败→空（不缓存，容许下次再试）。 */
    fun lookup(keys: String, t9: Boolean, token: String, url: String = com.sellatro.app.voice.EndpointManager.cdn(URL)): List<String> {
        // These early exits return empty without caching or starting a cooldown.
        if (keys.isEmpty() || keys.length > 48 || token.isEmpty()) return emptyList()
        cached(keys, t9)?.let { return it }     // 缓存：同一串只问一次，反复按删重算零请求
        if (clock() < offlineUntilMs) return emptyList()   // 离线冷却内：不发
        val body = JSONObject().put("keys", keys).put("layout", if (t9) "t9" else "qwerty").toString()
        return runCatching {
            val (code, text) = transport(url, token, body)
            // A non-200 status and a reply parseReady rejects both become null, so either starts
            // the cooldown and nothing is cached.
            if (code != 200) { Log.w(TAG, "HTTP $code"); null } else parseReady(text)
        }.onFailure { Log.w(TAG, "失败:${it.message}") }
         .getOrNull()
         .also { if (it == null) markOffline() }     // 失败才计冷却；结果（含空）缓存：同一串不重问
         ?.also { got -> synchronized(cache) { cache[key(keys, t9)] = got } }
         ?: emptyList()
    }

    private fun markOffline() { offlineUntilMs = clock() + BACKOFF_MS }

    // 替身接缝（单测进程内替换；业务路径永远走默认）：传输、时钟、离线冷却。
    internal var transport: (String, String, String) -> Pair<Int, String> =
        { url, token, body ->
            http.newCall(
                Request.Builder().url(url).header("Authorization", "Bearer $token")
                    .post(body.toRequestBody(JSON)).build()
            ).execute().use { (it.code to (it.body?.string() ?: "")) }
        }
    internal var clock: () -> Long = { System.currentTimeMillis() }
    internal fun resetForTest() { offlineUntilMs = 0L; synchronized(cache) { cache.clear() } }

    /** 响应 → ready 且带 words 数组才是好结果；否则 null（缓存不收毒）。 */
    internal fun parseReady(body: String): List<String>? {
        return runCatching {
            val o = JSONObject(body)
            if (!o.optBoolean("ready", false)) return@runCatching null
            val arr = o.optJSONArray("words") ?: return@runCatching null
            // Non-object entries are skipped; an object without text yields an empty string, which
            // clean drops by length.
            clean((0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("text") })
        }.getOrNull()
    }

    /** 同步解析（不缓存）：{"ready":true,"words":[{"text":"…"},…]} → 干净候选词；脏/空→空。 */
    fun parse(body: String): List<String> = parseReady(body) ?: emptyList()

    /** 纯函数：长度 2-10 + 全 CJK + 去重（云端结果不可信，别让离谱内容进候选区）。 */
    fun clean(words: List<String>): List<String> {
        val seen = HashSet<String>()
        // seen.add runs only after the length and character checks pass, so the first copy is
        // kept. Each Char is checked alone, so characters outside the basic plane fail.
        return words.filter { w ->
            w.length in 2..10 &&
                w.all { it in '\u4e00'..'\u9fff' || it in '\u3400'..'\u4dbf' } &&
                seen.add(w)
        }
    }

    /**
     * 把云端整词（至少 3 字、去掉已显示的、最多 3 个）插进候选：首个非 emoji 候选是整句时落在钉住位之后，
     * 否则至少推到可见区之后。
     */
    fun place(
        cands: List<PyCandidate>,
        words: List<String>,
        consume: Int,
        guarded: (PyCandidate) -> Boolean = { false },
        visible: Int = 0,
    ): List<PyCandidate> {
        if (cands.isEmpty()) return cands
        val shown = cands.mapTo(HashSet()) { it.text }
        // Two-character words that clean allows are dropped here.
        val hits = words.filter { it.length >= 3 && it !in shown }.distinct().take(3)
        if (hits.isEmpty()) return cands
        // If every candidate is an emoji trigger, -1 is coerced to 0.
        val headAt = cands.indexOfFirst { it.emojiTrigger == null }.coerceAtLeast(0)
        val head = cands.getOrNull(headAt)
        val sentence = head != null && head.consume == consume && head.text.length >= 4
        val pinnedAt = CloudPinyinClient.insertAt(cands, headAt, guarded)
        // Example: pinnedAt 1, visible 5, 8 candidates and no sentence head put the words at index
        // 5; with a sentence head they go at 1.
        val at = if (sentence) pinnedAt else maxOf(pinnedAt, minOf(visible, cands.size))
        return cands.take(at) +
            hits.map { PyCandidate(it, consume, cloud = true) } + cands.drop(at)
    }

    /** 估算一行（rowDp 宽）能显示多少个候选：emoji 按 1.2 字宽，每个候选另加 22dp 间距。 */
    fun visibleCount(cands: List<PyCandidate>, rowDp: Float, fontDp: Float): Int {
        var used = 0f
        for (i in cands.indices) {
            // A candidate counts if it starts before the row ends, even if it overflows. Example:
            // rowDp 100, fontDp 16, two 2-character candidates reach 54 then 108dp, so i=2 returns
            // 2.
            if (used >= rowDp) return i
            val units = if (cands[i].emojiTrigger != null) 1.2f else cands[i].text.length.toFloat()
            used += units * fontDp + 22f
        }
        return cands.size
    }
}
