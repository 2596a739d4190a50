/*
 * Keeps quick phrases as one JSON array string in private SharedPreferences, newest first. Each
 * mutation loads the full list, rebuilds it and saves it back, and save truncates it to MAX
 * entries. add, remove and update then reload the stored list and pass the old and new text lists
 * to MemorySync. The synchronized functions share the object lock, so their load-modify-save steps
 * do not interleave, but load and clear do not take the lock.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 常用语仓库：JSON 序列化进 SharedPreferences。
 *
 * - 全局上限 100（保存时只保留列表前 100 条，新加入的在前）。
 * - text 完全一致视为重复、拒绝加入。
 * - add/remove/update/mergeTexts 用 synchronized 串行化。
 */
object QuickPhraseStore {

    private const val PREFS = "voiceflow_phrases"
    private const val KEY = "phrases_v1"
    const val MAX = 100

    const val MAX_PHRASES = MAX

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 加载全部；解析失败时返回空表。 */
    fun load(ctx: Context): List<QuickPhrase> {
        val raw = prefs(ctx).getString(KEY, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = mutableListOf<QuickPhrase>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    QuickPhrase(
                        id = o.optString("id"),
                        title = o.optString("title"),
                        text = o.optString("text"),
                        createdAt = o.optLong("createdAt")
                    )
                )
            }
            out
        } catch (_: Throwable) {
            // Any parse error, including a non-object element, discards the whole list instead of
            // returning the entries already read.
            emptyList()
        }
    }

    private fun save(ctx: Context, list: List<QuickPhrase>) {
        val arr = JSONArray()
        // Entries past MAX are dropped here, and since the newest entry is at the front, the
        // oldest ones fall off.
        list.take(MAX).forEach { p ->
            arr.put(
                JSONObject()
                    .put("id", p.id)
                    .put("title", p.title)
                    .put("text", p.text)
                    .put("createdAt", p.createdAt)
            )
        }
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    /** 加入常用语（插到最前）；title 可空（列表 UI 回退显示 text 首行）。 */
    @Synchronized
    fun add(ctx: Context, text: String, title: String = ""): AddResult {
        val t = text.trim()
        if (t.isEmpty()) return AddResult.EMPTY
        val cur = load(ctx)
        // The duplicate check compares the trimmed text exactly, so texts that differ in case or
        // inner whitespace count as distinct.
        if (cur.any { it.text == t }) return AddResult.DUPLICATE
        val p = QuickPhrase(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            text = t,
            createdAt = System.currentTimeMillis()
        )
        // With 100 phrases stored, the saved list keeps the new phrase plus the first 99 old ones,
        // so the before list sent to MemorySync is trimmed to MAX - 1.
        save(ctx, listOf(p) + cur)
        // 把新旧正文列表交给 MemorySync。
        MemorySync.notePhrasesChanged(
            ctx,
            before = cur.take(MAX - 1).map { it.text },
            after = load(ctx).map { it.text }
        )
        return AddResult.ADDED
    }

    @Synchronized
    fun remove(ctx: Context, id: String) {
        val before = load(ctx)
        // An unknown id leaves the list unchanged, but it is still rewritten and MemorySync
        // receives identical lists.
        save(ctx, before.filterNot { it.id == id })
        MemorySync.notePhrasesChanged(
            ctx,
            before = before.map { it.text },
            after = load(ctx).map { it.text }
        )
    }

    /**
     * 原地更新标题+正文（保留 id / 创建时间 = 保留排位）。
     */
    @Synchronized
    fun update(ctx: Context, id: String, title: String, text: String) {
        val before = load(ctx)
        save(ctx, before.map {
            // Only the matching entry changes. Its position, id and createdAt are kept, and the
            // new title and text are trimmed.
            if (it.id == id) it.copy(title = title.trim(), text = text.trim()) else it
        })
        MemorySync.notePhrasesChanged(
            ctx,
            before = before.map { it.text },
            after = load(ctx).map { it.text }
        )
    }

    /**
     * 在 text 列表上做整体变换，按 text 复用库内既有条目（title/id/createdAt 保留），
     * 新出现的 text 生成新条目。merge 返回 (新 text 列表, 是否有变化)；无变化时不写入。
     */
    @Synchronized
    fun mergeTexts(ctx: Context, merge: (List<String>) -> Pair<List<String>, Boolean>): Boolean {
        val cur = load(ctx)
        val (newTexts, changed) = merge(cur.map { it.text })
        if (!changed) return false
        // If the current list holds the same text twice, associateBy keeps the last entry, and
        // every occurrence of that text in newTexts maps to that one entry.
        val byText = cur.associateBy { it.text }
        val now = System.currentTimeMillis()
        val out = newTexts.map { t ->
            byText[t] ?: QuickPhrase(UUID.randomUUID().toString(), "", t, now)
        }
        save(ctx, out)
        return true
    }

    /** 清空全部常用语（删除 SharedPreferences key）。 */
    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY).apply()
    }
}
