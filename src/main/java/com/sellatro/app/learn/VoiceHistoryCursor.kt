/*
 * Compares each scan of voice history against stored per-id text fingerprints. diff fingerprints
 * every record, sorts it into added, revised or removed, and returns a new cursor built only from
 * this scan. The caller persists that cursor with serialize and restores it later with
 * deserialize. A cursor is never modified: diff reads seen but does not change it.
 */
package com.sellatro.app.learn

import java.security.MessageDigest
import org.json.JSONArray

/**
 * 语音历史捕获游标。把「上次扫过的语音历史」的内容指纹持久化，让每次学习只处理「新出现 / 内容被改过 / 已删除」的那部分，
 * 而不是每次都把整份历史从头重建一遍。
 *
 * 这里只管「比较两次快照的差异」这一步 —— IO（拉历史、存游标）由调用方负责。
 * 纯的差异逻辑做成泛型、无 Android 依赖、无协程。
 *
 * 游标存的是「内容指纹」而不是 ID+text 整串：只存 SHA-256 的前 16 hex（64 bit），省空间也省反序列化时间。
 */
class VoiceHistoryCursor private constructor(
    /** 已记录的 (id -> 内容指纹)。 */
    private val seen: Map<String, String>,
) {

    /** 一次扫描的结果：新增（游标里从没见过）/ 内容被改（id 一致但指纹变了）/ 已删除（游标里有但本次没来）。 */
    data class Delta<T>(
        /** 游标里从没见过的行（含首次运行的全量）。 */
        val added: List<T>,
        /** 同 id 但内容指纹变了。 */
        val revised: List<T>,
        /** 游标里有但本次没来的 id（已被删除）。 */
        val removed: List<String>,
        /** 更新后的游标 —— 调用方拿来持久化下次用。 */
        val next: VoiceHistoryCursor,
    ) {
        /** 这次扫描是否没有任何改动。 */
        val isEmpty: Boolean get() = added.isEmpty() && revised.isEmpty() && removed.isEmpty()
    }

    /** 与 [records] 做差异，返回 [Delta]；id 为空的行跳过。 */
    fun <T> diff(
        records: List<T>,
        idOf: (T) -> String,
        textOf: (T) -> String,
    ): Delta<T> {
        val added = mutableListOf<T>()
        val revised = mutableListOf<T>()
        // nextMap holds only ids from this scan, so the returned cursor drops removed ids. If an
        // id repeats in records, the last fingerprint wins, but each repeat can still be reported
        // as added or revised.
        val nextMap = HashMap<String, String>(records.size)
        for (item in records) {
            // The continue inside ifEmpty skips records whose id is empty, so they are neither
            // fingerprinted nor stored.
            val id = idOf(item).ifEmpty { continue }
            val fp = fingerprintOf(textOf(item))
            nextMap[id] = fp
            val prev = seen[id]
            when {
                prev == null -> added.add(item)
                prev != fp -> revised.add(item)
                // 否则内容没变 → 跳过、不重复学。
            }
        }
        // Example: with seen {a, b} and records with ids a and c, added is [c] and removed is [b];
        // a appears in revised only if its text changed.
        val removed = seen.keys.filterNot { it in nextMap }
        return Delta(added, revised, removed, VoiceHistoryCursor(nextMap))
    }

    /** 清空游标，让下次重头学。 */
    fun cleared(): VoiceHistoryCursor = EMPTY

    /** 序列化：JSON 数据 `[[id, fingerprint], ...]`。 */
    fun serialize(): String {
        val arr = JSONArray()
        for ((id, fp) in seen) {
            val pair = JSONArray()
            pair.put(id)
            pair.put(fp)
            arr.put(pair)
        }
        return arr.toString()
    }

    /** 当前游标记录的行数。 */
    val size: Int get() = seen.size

    companion object {
        /** 空游标 —— 首次运行的语义。 */
        val EMPTY: VoiceHistoryCursor = VoiceHistoryCursor(emptyMap())

        /** SHA-256 前 16 hex（64 bit）。 */
        fun fingerprintOf(text: String): String {
            val d = MessageDigest.getInstance("SHA-256")
            val bytes = d.digest(text.toByteArray(Charsets.UTF_8))
            // 只拿前 8 字节 → 16 hex。
            val sb = StringBuilder(16)
            // A Byte formatted with %02x prints as its unsigned value, so each byte yields exactly
            // two hex digits and the result is always 16 characters.
            for (i in 0 until 8) {
                sb.append("%02x".format(bytes[i]))
            }
            return sb.toString()
        }

        /** 反序列化 —— null / 空白 / 损坏视为空游标（首次运行的语义）。 */
        fun deserialize(raw: String?): VoiceHistoryCursor {
            if (raw.isNullOrBlank()) return EMPTY
            // Malformed JSON throws inside runCatching and falls back to EMPTY, so the next diff
            // reports every record as added.
            return runCatching {
                val arr = JSONArray(raw)
                val map = HashMap<String, String>(arr.length())
                for (i in 0 until arr.length()) {
                    // Entries that are not arrays, or that lack a non-empty id or fingerprint, are
                    // skipped one by one rather than discarding the whole cursor; a repeated id
                    // keeps its last fingerprint.
                    val pair = arr.optJSONArray(i) ?: continue
                    val id = pair.optString(0).ifEmpty { continue }
                    val fp = pair.optString(1).ifEmpty { continue }
                    map[id] = fp
                }
                VoiceHistoryCursor(map)
            }.getOrDefault(EMPTY)
        }
    }
}
