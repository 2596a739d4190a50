package com.sellatro.app.store

import java.io.File
import org.json.JSONObject

/** 把 [LanResume.Entry] 元数据 + 半成品字节落成 `<dir>/<id>.json` + `<dir>/<id>.part`，进程内加锁。 */
class LanResumeStore(private val dir: File) {
    init { dir.mkdirs() }

    fun partFile(id: String) = File(dir, "$id.part")
    private fun metaFile(id: String) = File(dir, "$id.json")

    /** 查表：返回元数据 + 磁盘实有字节（.part 没有就是 0）。 */
    @Synchronized
    fun lookup(id: String): Pair<LanResume.Entry, Long>? {
        // The id is checked before it becomes a file name, so names with separators or dots never
        // reach the directory.
        if (!LanResume.isTransferId(id)) return null
        val raw = runCatching { metaFile(id).readText() }.getOrNull() ?: return null
        val entry = runCatching { LanResume.Entry.of(JSONObject(raw)) }.getOrNull() ?: return null
        val part = partFile(id)
        return entry to (if (part.exists()) part.length() else 0L)
    }

    /** 开新接收：清光旧的同 id 半成品，建空 .part，写元数据，返回 .part 供写入。 */
    @Synchronized
    fun begin(entry: LanResume.Entry): File? {
        dir.mkdirs()
        val part = partFile(entry.id)
        // Leftover bytes from an earlier attempt are dropped so the new .part starts empty.
        if (part.exists()) part.delete()
        // Any I/O failure yields null instead of throwing.
        return runCatching {
            part.createNewFile(); metaFile(entry.id).writeText(entry.toJson().toString()); part
        }.getOrNull()
    }

    /** 刷新 updatedAtMs（TTL 以最后活动时间算，不以首包算）。 */
    @Synchronized
    fun touch(id: String, nowMs: Long) {
        // Without readable metadata there is nothing to refresh, so the call does nothing.
        val entry = runCatching { LanResume.Entry.of(JSONObject(metaFile(id).readText())) }
            .getOrNull() ?: return
        runCatching { metaFile(id).writeText(entry.copy(updatedAtMs = nowMs).toJson().toString()) }
    }

    /** 清掉一条半成品。 */
    @Synchronized
    fun remove(id: String) { metaFile(id).delete(); partFile(id).delete() }

    /** TTL 清扫：删过期或无效的半成品 + 游离的 .part。 */
    @Synchronized
    fun sweep(nowMs: Long) {
        // One listing serves both passes. An unreadable directory gives an empty list.
        val files = dir.list()?.toList().orEmpty()
        for (name in files.filter { it.endsWith(".json") }) {
            val id = name.removeSuffix(".json")
            // sweep holds the store lock, so each lookup and remove pair runs as one step. An invalid
            // id or unparseable metadata is also removed.
            val found = lookup(id)
            if (found == null || nowMs - found.first.updatedAtMs > LanResume.TTL_MS) remove(id)
        }
        for (name in files.filter { it.endsWith(".part") }) {
            val id = name.removeSuffix(".part")
            if (lookup(id) == null) remove(id)   // .part 没元数据 = 游离
        }
    }
}
