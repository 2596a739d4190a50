/*
 * Persists recent voice text records as a JSON array string in private SharedPreferences. A second
 * key holds a JSON object that maps each record's text to its source language name. Pure helpers
 * compute new lists or maps, and callers store the results with save or noteSource. The source map
 * is keyed by text, so noteSource needs the current list to drop keys whose records are gone.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语音记录（最近 30 条），SharedPreferences 持久化（JSON array）。
 */
object ClipboardHistoryStore {
  private const val PREFS = "voiceflow_clip_history"
  private const val KEY = "list"
  // 各记录的来源语言名，按原文索引
  private const val KEY_SRC = "sources"
  const val MAX_LEN = 2000
  const val MAX_CLIPS = 30

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun load(ctx: Context): List<String> {
    // A missing key or unparseable JSON gives an empty list. Empty entries are skipped, and at
    // most MAX_CLIPS are kept.
    val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
    return runCatching {
      val arr = JSONArray(raw)
      buildList { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotEmpty() }?.let { add(it) } }
        .take(MAX_CLIPS)
    }.getOrDefault(emptyList())
  }

  fun save(ctx: Context, list: List<String>) {
    // Only the first MAX_CLIPS entries are kept, and merge puts the newest entries first.
    val trimmed = list.take(MAX_CLIPS)
    val arr = JSONArray()
    trimmed.forEach { arr.put(it) }
    prefs(ctx).edit().putString(KEY, arr.toString()).apply()
  }

  fun clear(ctx: Context) {
    prefs(ctx).edit().remove(KEY).apply()
  }

  /** 载入记录→来源语言名映射（无则为空）。 */
  fun loadSources(ctx: Context): Map<String, String> {
    return runCatching {
      val raw = prefs(ctx).getString(KEY_SRC, null) ?: return emptyMap()
      val o = JSONObject(raw)
      o.keys().asSequence().associateWith { o.optString(it) }
    }.getOrDefault(emptyMap())
  }

  /** 记录一条语音的来源语言。 */
  fun noteSource(ctx: Context, list: List<String>, text: String, fromName: String) {
    // This reads the stored map, prunes it against list, and writes the whole map back.
    val next = pruneSources(loadSources(ctx), list, text, fromName)
    prefs(ctx).edit().putString(KEY_SRC, JSONObject(next).toString()).apply()
  }

  /**
   * 纯函数（JVM 可测）：丢弃不在 [list] 中的旧来源 key，再登记 [text]→[fromName]；
   * 任一为空时移除 [text] 的来源。
   */
  internal fun pruneSources(
    src: Map<String, String>,
    list: List<String>,
    text: String,
    fromName: String,
  ): Map<String, String> = src.filterKeys { it in list }.toMutableMap().apply {
    // When fromName is empty, any existing source entry for text is removed.
    if (fromName.isNotEmpty() && text.isNotEmpty()) put(text, fromName) else remove(text)
  }

  /**
   * 纯函数（JVM 可测）：把 [text] 插入首条（去空白、超长截断、去重），保留最多 MAX_CLIPS 条。
   * [text] 为 null/空串/纯空白，或已是首条 → 不变。
   */
  fun merge(list: List<String>, text: String?): List<String> {
    val t = text?.trim().orEmpty()
    if (t.isEmpty()) return list
    // A 2500-char text keeps only its first 2000 chars, and the duplicate checks below compare
    // this truncated form.
    val norm = if (t.length > MAX_LEN) t.take(MAX_LEN) else t
    if (list.firstOrNull() == norm) return list
    // For list [a, b, c] and text "b", the result is [b, a, c].
    return (listOf(norm) + list.filter { it != norm }).take(MAX_CLIPS)
  }

  /**
   * 纯函数（JVM 可测）：删除指定下标；越界返回原列表。
   */
  fun removeAt(list: List<String>, idx: Int): List<String> =
    if (idx in list.indices) list.filterIndexed { i, _ -> i != idx } else list

  // 拆分分隔符：空白 + 中英标点（，。、：；！？ . , : ; ! ? （）() [] 【】 「」《》 ""''）
  private val SEGMENT_SPLIT = Regex("[\\s\\n\\r，。！？；：、,.!?;:()（）【】\\[\\]「」《》\"'“”‘’]+")

  /**
   * 纯函数（JVM 可测）：把一条历史文按标点/空白拆成独立词/短语。
   * 单段（无可拆分点）返回空；最多返回 40 段。
   */
  fun segments(text: String): List<String> {
    val parts = text.split(SEGMENT_SPLIT)
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .take(40)
    // "你好，世界" gives ["你好", "世界"], while "hello" gives [] because it has only one segment.
    return if (parts.size > 1) parts else emptyList()
  }
}
