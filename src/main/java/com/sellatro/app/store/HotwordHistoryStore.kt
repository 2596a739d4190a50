/*
 * Downloads a JSON history of hotword updates, keeps the last good copy in filesDir, and turns it
 * into HistoryItem lists that filter can search by keyword. loadCached and fetchAndCache both end
 * in parse, so cached and fresh data come back in the same shape. A download reaches disk only
 * after it passes the size check and parses, and it is written to a temporary .part file that is
 * then renamed over the cache. Every call blocks the calling thread on disk or network I/O.
 */
package com.sellatro.app.store

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit

// 关注『热词更新历史』(hotword_history.json): 拉取 + 本地缓存 + 解析 + 过滤.
// 缓存优先, 拉成功后原子落盘(.part -> rename), 缓存位置: $filesDir/hotword_history_cache.json.
object HotwordHistoryStore {
  private const val URL = "https://hotwords.example/download/hotword_history.json"
  private const val FILE_NAME = "hotword_history_cache.json"
  private const val MAX_BYTES = 512 * 1024 // 上限 512KB
  private val http: OkHttpClient =
    OkHttpClient.Builder()
      .connectTimeout(8, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .build()

  data class Entry(val word: String, val pinyin: String)
  data class HistoryItem(val version: Int, val date: String, val note: String, val added: List<Entry>, val removedCount: Int)

  private fun cacheFile(ctx: Context) = File(ctx.filesDir, FILE_NAME)

  // 读本地缓存(同步, 纯磁盘 IO). 文件不存在或为空 -> null.
  fun loadCached(ctx: Context): List<HistoryItem>? {
    val f = cacheFile(ctx)
    if (!f.isFile || f.length() == 0L) return null
    return runCatching { parse(f.readText()) }.getOrNull()
  }

  // 拉远端 + 校验 + 落盘; 返回解析后的列表. 网络/解析失败或超过上限 -> null.
  fun fetchAndCache(ctx: Context): List<HistoryItem>? {
    val body = fetchRaw() ?: return null
    // Compares the character count of the already-read body with 524288.
    if (body.length > MAX_BYTES) return null
    val parsed = parse(body) ?: return null
    // Writing only after a successful parse keeps a malformed download from replacing a usable
    // cache.
    writeAtomic(ctx, body)
    return parsed
  }

  // 网络 GET 体为文本. 非 2xx / 异常 -> null.
  private fun fetchRaw(): String? =
    runCatching {
      val resp = http.newCall(Request.Builder().url(com.sellatro.app.voice.EndpointManager.cdn(URL)).build()).execute()
      resp.use { if (it.isSuccessful) it.body?.string() else null }
    }.getOrNull()

  private fun writeAtomic(ctx: Context, text: String) {
    val dst = cacheFile(ctx)
    val tmp = File(ctx.filesDir, "$FILE_NAME.part")
    tmp.writeText(text)
    // The old cache is deleted before renaming; if the rename still fails, the .part file is
    // removed as well and loadCached returns null until the next successful fetch.
    if (dst.exists()) dst.delete()
    if (!tmp.renameTo(dst)) tmp.delete()
  }

  // 解析: 非 JSON / 无 items -> null; 缺字段取默认值.
  fun parse(text: String): List<HistoryItem>? {
    return runCatching {
      val root = JSONObject(text)
      // runCatching is inline, so this return exits parse itself with null.
      val items = root.optJSONArray("items") ?: return null
      val out = ArrayList<HistoryItem>()
      for (i in 0 until items.length()) {
        // Items that are not objects are kept as an item with version 0, empty strings, no entries
        // and removedCount 0.
        val o = items.optJSONObject(i) ?: JSONObject()
        out.add(
          HistoryItem(
            version = o.optInt("version"),
            date = o.optString("date"),
            note = o.optString("note"),
            added = parseEntries(o.optJSONArray("added")),
            removedCount = o.optJSONArray("removed")?.length() ?: 0
          )
        )
      }
      out
    }.getOrNull()
  }

  // added: [["词","pinyin"],...]. 跳过缺词/非数组项; pinyin 缺默认空串.
  private fun parseEntries(arr: JSONArray?): List<Entry> {
    arr ?: return emptyList()
    val out = ArrayList<Entry>(arr.length())
    for (i in 0 until arr.length()) {
      val row = arr.optJSONArray(i) ?: continue
      val word = row.optString(0)
      // For [["词"], "x", ["", "a"]], only Entry("词", "") is kept.
      if (word.isEmpty()) continue
      out.add(Entry(word = word, pinyin = row.optString(1)))
    }
    return out
  }

  // 过滤: 按 word 或 pinyin 子串匹配 (忽略大小写, 关键字裁剪空白). 空关键字 -> 全部.
  fun filter(entries: List<Entry>, keyword: String): List<Entry> {
    val k = keyword.trim()
    // For example, keyword " Ni " is trimmed to "Ni" and matches pinyin "nihao".
    if (k.isEmpty()) return entries
    return entries.filter { it.word.contains(k, ignoreCase = true) || it.pinyin.contains(k, ignoreCase = true) }
  }
}
