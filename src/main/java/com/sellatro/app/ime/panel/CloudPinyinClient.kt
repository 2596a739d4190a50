/*
 * Fetches a whole-sentence pinyin conversion from a cloud endpoint and merges it into the
 * candidate bar. rime checks its input limits, the shared backoff deadline and the LRU cache
 * before it sends a blocking POST. Successful results are cached, while 5xx, 401 or 429 responses
 * and any thrown error push the deadline forward. mergeStable does no network work: given the
 * candidates and a sentence, it uses rimeFits and insertAt to return a new list, or null when
 * nothing changes.
 */
package com.sellatro.app.ime.panel

import android.util.Log
import com.sellatro.app.store.TokenRenewal
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 全句云端拼音（`POST /v1/pinyin/rime`）。OkHttp 直连、不回退：失败/超时返回 ""，由端侧接管。
 * 5xx/401/429 或请求异常后进入 20s 退避，退避期内直接返回 ""。
 */
object CloudPinyinClient {
  private const val TAG = "CloudPinyin"
  const val RIME_URL = "https://pinyin.example/v1/pinyin/rime"

  // 云端整句替换首候所需的最短字数。
  const val SENTENCE_MIN_CHARS = 4

  private const val BACKOFF_MS = 20_000L

  // 插入位置向后扫描的候选上限。
  private const val GUARD_SCAN = 8

  /**
   * Epoch milliseconds before which rime returns "" without sending a request; 0 means no backoff.
   * It is volatile so that a deadline written by one calling thread is seen by the others.
   */
  @Volatile private var offlineUntilMs = 0L

  private val JSON = "application/json; charset=utf-8".toMediaType()

  // key = "$layout\u0001$keys"；访问序 LRU，上限 300 条，仅缓存成功结果。
  private const val CACHE_MAX = 300
  /**
   * The third constructor argument, true, gives access order, so reads through cachedRime also
   * refresh an entry; once the 301st entry is added, removeEldestEntry drops the least recently
   * used one. Every access goes through synchronized(cache).
   */
  private val cache =
    object : LinkedHashMap<String, String>(64, 0.75f, true) {
      override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>) =
        size > CACHE_MAX
    }

  private fun key(keys: String, layout: String) = "$layout\u0001$keys"

  /** 只读查询缓存，不发请求。 */
  fun cachedRime(keys: String, layout: String): String? =
    synchronized(cache) { cache[key(keys, layout)] }

  private val http =
    OkHttpClient
      .Builder()
      .addInterceptor(TokenRenewal.interceptor)
      // 1s 连接 + 1.5s 读超时。
      .connectTimeout(1000, TimeUnit.MILLISECONDS)
      .readTimeout(1500, TimeUnit.MILLISECONDS)
      .build()

  /**
   * 取当前整串的云端整句。命中缓存立返，成功结果写入缓存；
   * 空串/超过 64 键/无 token/退避中/请求失败 → ""。
   */
  fun rime(
    keys: String,
    layout: String,
    token: String,
    url: String = com.sellatro.app.voice.EndpointManager.cdn(RIME_URL),
  ): String {
    // The checks run in this order: arguments, then backoff, then cache. So while backoff is
    // active, even a cached sentence is not returned.
    if (keys.isEmpty() || keys.length > 64 || token.isEmpty()) return ""
    if (System.currentTimeMillis() < offlineUntilMs) return ""
    cachedRime(keys, layout)?.let { return it }
    // layout 随请求上送。
    val body = JSONObject().put("keys", keys).put("layout", layout)
    return try {
      val req =
        Request
          .Builder()
          .url(url)
          .header("Authorization", "Bearer $token")
          .post(body.toString().toRequestBody(JSON))
          .build()
      val t0 =
        http.newCall(req).execute().use { resp ->
          if (!resp.isSuccessful) {
            Log.w(TAG, "Rime HTTP ${resp.code}")
            // Other failure codes, such as 400, return "" without starting backoff.
            if (resp.code >= 500 || resp.code == 401 || resp.code == 429) markOffline()
            return@use ""
          }
          parseRime(resp.body?.string() ?: "")
        }
      // An empty parse result is not cached, so the same keys are requested again next time.
      if (t0.isNotEmpty()) synchronized(cache) { cache[key(keys, layout)] = t0 }
      t0
    } catch (t: Throwable) {
      Log.w(TAG, "Rime 失败:${t.message}")
      markOffline()
      ""
    }
  }

  private fun markOffline() {
    offlineUntilMs = System.currentTimeMillis() + BACKOFF_MS
  }

  /** 退避/缓存清零钩子，测试专用。 */
  internal fun resetForTest() {
    offlineUntilMs = 0L
    synchronized(cache) { cache.clear() }
  }

  /** `{"text":…}` → 去空白后的 text；非纯汉字/缺字段/非 JSON → ""。 */
  fun parseRime(body: String): String =
    runCatching {
      val t = JSONObject(body).optString("text").trim()
      // Accepts only CJK Unified Ideographs and Extension A characters; for example, "你好a" yields
      // "".
      if (t.isNotEmpty() && t.all { it.code in 0x4E00..0x9FFF || it.code in 0x3400..0x4DBF }) t else ""
    }.getOrDefault("")

  /** 整句可作 cloud 候选：确有整句 + 首候消化整串 + 与首候等长且不同。 */
  fun rimeFits(
    sentence: String,
    top: PyCandidate?,
    bufferLen: Int,
  ): Boolean = sentence.isNotEmpty() && top != null && top.consume == bufferLen && sentence.length == top.text.length && sentence != top.text

  /**
   * 纯函数：把云端整句合入候选栏。首个非彩蛋候选为头；整句符合 [rimeFits] 且头至少
   * [SENTENCE_MIN_CHARS] 字时，插入到 [insertAt] 给出的位置。无需改动时返回 null。
   */
  fun mergeStable(
    cands: List<PyCandidate>,
    sentence: String,
    inputLen: Int,
    guarded: (PyCandidate) -> Boolean,
  ): List<PyCandidate>? {
    if (sentence.isEmpty()) return null
    // 整句已在列表中（任意位置）→ 不再插入。
    if (cands.any { it.text == sentence }) return null
    val headAt = cands.indexOfFirst { it.emojiTrigger == null }
    val head = cands.getOrNull(headAt) ?: return null
    // Example: the head is "今天天气" with consume 8, inputLen is 8 and the sentence is "今天天汽". The
    // lengths match and the texts differ, so it fits; a 3-character head would then be rejected
    // below.
    if (!rimeFits(sentence, head, inputLen)) return null
    if (head.text.length < SENTENCE_MIN_CHARS) return null
    val insAt = insertAt(cands, headAt, guarded)
    val hit = PyCandidate(sentence, inputLen, cloud = true)
    return cands.take(insAt) + hit + cands.drop(insAt)
  }

  /**
   * 入位 = 头之后一位，再推过前 [GUARD_SCAN] 位内的彩蛋(emojiTrigger) / 短语(phrase) / guarded 候选。
   */
  internal fun insertAt(
    cands: List<PyCandidate>,
    headAt: Int,
    guarded: (PyCandidate) -> Boolean,
  ): Int {
    var at = headAt + 1
    // The scan stops at absolute index GUARD_SCAN, not GUARD_SCAN places after the head. Each
    // match moves the position past itself, so for a head at 0 with guarded candidates at 1 and 3,
    // the sentence goes in at 4.
    for (i in at until minOf(cands.size, GUARD_SCAN)) {
      val c = cands[i]
      if (c.emojiTrigger != null || c.phrase || guarded(c)) at = i + 1
    }
    return at
  }
}
