/*
 * Keeps on-disk JSON copies of two pair tables, each mapping a previous token to next tokens with
 * positive counts. Reads go through read and parseTable, which turn any missing file or bad
 * content into an empty map instead of throwing. mergeFromCloud loads both files into mutable
 * copies, merges the cloud tables into them, caps them and writes them back through toJson and a
 * temp-file rename. The merge and clear steps hold LocalLearningPref.lock, the same lock
 * CodeMruStore uses.
 */
package com.sellatro.app.store

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * 云同步 bigram 用户表（bi / wordnext）的本地磁盘镜像。
 *
 * 两个文件都是 JSON：`{ prev: { next: count } }`。
 */
object CloudBigramStore {

    /** 每张表持久化时保留的条目上限。 */
    const val MAX_PAIRS = 12000

    /**
     * Both files live under filesDir/vf_learn; write creates that directory with mkdirs on first
     * use.
     */
    private const val DIR = "vf_learn"
    private const val FILE_BI = "cloud_user_bi.json"
    private const val FILE_WORD = "cloud_user_wordnext.json"

    /** 读磁盘镜像；文件缺失或读坏时返回空表（不抛）。 */
    fun loadBi(ctx: Context): Map<String, Map<String, Int>> = read(ctx, FILE_BI)
    /**
     * These loaders take neither the lock nor the learning-setting check; only the merge path
     * does.
     */
    fun loadWordNext(ctx: Context): Map<String, Map<String, Int>> = read(ctx, FILE_WORD)

    /**
     * 把云端表合进本地镜像（[MemoryMerge.mergePairTableMax]），按 [MAX_PAIRS] 截断后，
     * 有新增才写回磁盘。未开启本地学习时返回空表和 0。
     *
     * 返回 (合并后的 bi, 合并后的 wordnext, 新增条目数)。
     */
    fun mergeFromCloud(
        ctx: Context,
        bi: Map<String, Map<String, Int>>,
        wordNext: Map<String, Map<String, Int>>,
    ): Triple<Map<String, Map<String, Int>>, Map<String, Map<String, Int>>, Int> {
        synchronized(LocalLearningPref.lock) {
            if (!LocalLearningPref.enabled(ctx)) return Triple(emptyMap(), emptyMap(), 0)
            // The merge base is re-read from disk on every call, so it is whatever the last
            // successful write left.
            val newBi = mutable(read(ctx, FILE_BI))
            val newWn = mutable(read(ctx, FILE_WORD))
            // Each merge call mutates the local copy in place, and its returned count decides
            // whether that file is rewritten.
            val minted = MemoryMerge.mergePairTableMax(newBi, bi)
            val mintedW = MemoryMerge.mergePairTableMax(newWn, wordNext)
            // 超过上限就截断，磁盘不无限增长。
            val capped = MemoryMerge.capPairTable(newBi, MAX_PAIRS)
            val cappedW = MemoryMerge.capPairTable(newWn, MAX_PAIRS)
            // Each file is written only if its own table gained entries, so a payload with new bi
            // pairs alone leaves the wordnext file untouched.
            if (minted > 0) write(ctx, FILE_BI, capped)
            if (mintedW > 0) write(ctx, FILE_WORD, cappedW)
            // The third value is the sum, e.g. 3 new bi pairs plus 2 new wordnext pairs give 5.
            return Triple(capped, cappedW, minted + mintedW)
        }
    }

    /** 删除两个磁盘镜像文件。 */
    fun clear(ctx: Context) {
        synchronized(LocalLearningPref.lock) {
            // Failures are swallowed; delete on a missing file just returns false.
            runCatching {
                file(ctx, FILE_BI).delete(); file(ctx, FILE_WORD).delete()
            }
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────
    private fun file(ctx: Context, name: String): File = File(File(ctx.filesDir, DIR), name)

    /**
     * Rows are copied into fresh HashMaps so the merge can mutate them without touching the maps
     * read returned.
     */
    private fun mutable(t: Map<String, Map<String, Int>>): MutableMap<String, MutableMap<String, Int>> {
        val out = HashMap<String, MutableMap<String, Int>>()
        for ((prev, row) in t) out[prev] = HashMap(row) // values become MutableMap<String,Int>
        return out
    }

    private fun read(ctx: Context, name: String): Map<String, Map<String, Int>> {
        return runCatching {
            val f = file(ctx, name)
            // Because runCatching is inline, this return leaves read itself with an empty map.
            if (!f.isFile) return emptyMap()
            // Malformed JSON throws in the JSONObject constructor and is caught, giving an empty
            // table.
            parseTable(JSONObject(f.readText()))
        }.getOrDefault(emptyMap())
    }

    // 先写临时文件再改名替换，避免写到一半留下坏文件。
    private fun write(ctx: Context, name: String, t: Map<String, Map<String, Int>>) {
        runCatching {
            val f = file(ctx, name)
            f.parentFile?.mkdirs()
            // The temp file sits in the same directory as the target, so the rename stays inside
            // one directory.
            val tmp = File(f.parentFile, "$name.tmp")
            tmp.writeText(toJson(t).toString())
            // If the first rename fails, the old file is deleted and the rename retried; the
            // retry's result is not checked.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    /**
     * JSON → 两层 map。
     * 跳过长度不在 1..16 的 key 和非正计数。
     */
    fun parseTable(o: JSONObject?): Map<String, Map<String, Int>> {
        if (o == null) return emptyMap()
        val out = HashMap<String, Map<String, Int>>()
        val it = o.keys()
        while (it.hasNext()) {
            // Length is counted in chars, so an empty key or a 17-char key is skipped along with
            // its whole row.
            val prev = it.next(); if (prev.length !in 1..16) continue
            val row = o.optJSONObject(prev) ?: continue
            val m = HashMap<String, Int>(4)
            val nextKeys = row.keys()
            while (nextKeys.hasNext()) {
                // Values that are not numbers fall to the default 0 and are then dropped by the v
                // > 0 test.
                val next = nextKeys.next(); val v = row.optInt(next, 0)
                if (next.length in 1..16 && v > 0) m[next] = v
            }
            // Rows left with no valid entries are left out, so a parsed table never holds empty
            // rows.
            if (m.isNotEmpty()) out[prev] = m
        }
        return out
    }

    /** 两层 map → JSON。 */
    fun toJson(t: Map<String, Map<String, Int>>): JSONObject {
        // No filtering happens here; entries with out-of-range keys or counts are written but
        // dropped on the next read.
        val o = JSONObject()
        for ((prev, row) in t) {
            val r = JSONObject()
            for ((next, v) in row) r.put(next, v)
            o.put(prev, r)
        }
        return o
    }
}
