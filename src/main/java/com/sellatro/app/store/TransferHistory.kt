/*
 * Keeps one list of sent and received transfer records in a JSON file under filesDir, plus stash
 * copies of received files that have not been saved elsewhere yet. Each change reads the whole
 * list through all, edits it, and rewrites it through write, which writes a temp file and then
 * renames it. The reading and changing methods are @Synchronized on this object, so their
 * read-modify-write steps cannot interleave. add and cleanup pass the list through prune, and each
 * evicted record goes to discardResources, which deletes its stash and releases read permission on
 * its saved Uri. stashUnsaved files a received temp file as UNSAVED, and markSaved later turns
 * that record into DONE with a content location.
 */
package com.sellatro.app.store

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 全局传输档案(发出 + 收件箱共用):
 *   - 收到但未另存的文件:留底(进 [STASH_DIR])→ UNSAVED
 *   - 已另存的文件:LOCATION = content Uri 字符串 → DONE
 *   - 发出的文件:{远端设备名, 文件名, 大小, 时间, 状态} 记录
 *
 * 持久化到 filesDir/transfer_history.json(先写 .tmp 再重命名)。
 *
 * 【统一保留策略】超 1 周、或超 200 条 → 最旧删除,并联动删其 filesDir 留底(stash),防孤儿。
 *   `all()` 只读不改数据;清理在 [add] 与 [cleanup] 中进行。纯规则在 [prune],无 Android 依赖。
 */
object TransferHistory {
    const val SEND = "send"
    const val RECV = "recv"
    const val DONE = "done"         // 已完成(可打开)
    const val UNSAVED = "unsaved"   // 收到但未另存,有留底
    const val CANCELED = "canceled"
    const val FAILED = "failed"

    const val MAX_RECORDS = 200                          // 超此上限 → 最旧删除
    const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000  // 超 1 周 → 删除

    private const val FILE = "transfer_history.json"
    private const val STASH_DIR = "history_stash"

    /**
     * Both conditions are required: an UNSAVED record has a stash but no location, and a DONE
     * record with an empty location still cannot be opened.
     */
    internal fun canOpen(r: TransferRecord): Boolean =
        r.status == DONE && r.location.isNotEmpty()

    // ---------- 纯函数(无 Android) ----------

    /**
     * 纯规则:按 time 降序,超 [RETENTION_MS] 的与保留部分超 [MAX_RECORDS] 的尾部进 removed。
     * `<=` 边界:正好 7 天仍保留,超过才删。
     * 条目身份为 Pair(id, direction),与 markSaved/remove 一致,双键匹配保留/剔除。
     */
    internal fun prune(list: List<TransferRecord>, now: Long): Pair<List<TransferRecord>, List<TransferRecord>> {
        // Sorting newest-first makes take(MAX_RECORDS) keep the newest 200. For example, 205
        // records from the last hour keep 200 and remove the 5 oldest.
        val sorted = list.sortedByDescending { it.time }
        // A time in the future gives a negative difference, so that record is kept.
        val fresh = sorted.filter { now - it.time <= RETENTION_MS }
        val retained = fresh.take(MAX_RECORDS)
        val keptKeys = retained.map { it.id to it.direction }.toSet()
        // Removal is matched by key, not by object. A record whose (id, direction) equals a kept
        // one is never reported as removed, so its stash is not deleted.
        val removed = sorted.filter { (it.id to it.direction) !in keptKeys }
        return retained to removed
    }

    /** stash 留底孤儿识别:磁盘条目名 ∉ 记录所引用的顶层目录(stash.substringBefore('/'))。 */
    internal fun orphanStashNames(entryNames: List<String>, records: List<TransferRecord>): List<String> {
        // Only the first path segment counts. For example, stash "abc_1/photo.jpg" protects the
        // disk entry "abc_1". Records with an empty stash protect nothing.
        val referenced = records.mapNotNull { it.stash.ifEmpty { null }?.substringBefore('/') }.toSet()
        return entryNames.filterNot { it in referenced }
    }

    /**
     * 按本地「日」分组:今天 / 昨天 / 其余日期(M月d日),新的在上;组内按时间降序。
     */
    internal fun groupByDay(list: List<TransferRecord>, now: Long): List<Pair<String, List<TransferRecord>>> {
        // 本地日历日起点(用 Calendar,不按固定 86400 秒算)
        fun startOfDay(ts: Long): Long = java.util.Calendar.getInstance().apply {
            // Uses the default time zone, so the day boundaries follow the device's local time.
            timeInMillis = ts
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
        }.timeInMillis

        val today = startOfDay(now)
        // today - 1 is the last millisecond of the previous day. Taking the start of that day
        // gives yesterday's start even when a day is not 24 hours long.
        val yesterday = startOfDay(today - 1)
        val dayFmt = java.text.SimpleDateFormat("M月d日", java.util.Locale.CHINA)
        // Each group's key is its day start, and the keys are sorted descending so the newest day
        // comes first.
        val grouped = list.groupBy { startOfDay(it.time) }.toSortedMap(compareByDescending { it })
        return grouped.map { (d, items) ->
            val label = when (d) {
                today -> "今天"
                yesterday -> "昨天"
                else -> dayFmt.format(java.util.Date(d))
            }
            label to items.sortedByDescending { it.time }
        }
    }

    /**
     * 文件名中间省略:保留扩展名(≤ 8 字符)与首尾。短名原样;
     * 目标 ≤ 约 [max] 字符(扩展名 + 省略号 + 首尾各半)。
     */
    internal fun middleEllipsis(name: String, max: Int = 28): String {
        if (name.length <= max) return name
        val dot = name.lastIndexOf('.')
        // dot > 0 keeps a leading-dot name such as ".profile" whole. A suffix longer than 8
        // characters, dot included, stays in the stem.
        val exName = if (dot > 0 && name.length - dot <= 8) name.substring(dot) else ""
        val stem = name.substring(0, name.length - exName.length)
        // Example: a 40-character "report….pdf" with max 28 gives budget 28-4-1=23, so head 12 and
        // tail 11. The result is 12+1+11+4 = 28 characters. The floor of 2 can make the output
        // longer than max when max is tiny.
        val budget = (max - exName.length - 1).coerceAtLeast(2)
        val head = (budget + 1) / 2
        val tail = budget - head
        return stem.take(head) + "\u2026" + stem.takeLast(tail) + exName
    }

    /** 留底相对路径 = subdir/safeName。id 作子目录,同名文件互不冲突。
     *  subdir 清洗到 [A-Za-z0-9_-](为空→"x"),防含 '/' 或 ".." 的 id 把留底逃出 STASH_DIR。 */
    internal fun stashRelPath(id: String, name: String): String {
        // Example: id "a/../b" becomes "a____b", so the subdirectory can only be one segment
        // inside the stash root.
        val subdir = id.replace(Regex("[^A-Za-z0-9_-]"), "_").ifEmpty { "x" }
        return "$subdir/${FileTransfer.safeName(name)}"
    }

    internal fun toJson(list: List<TransferRecord>): String =
        JSONArray().also { arr ->
            list.forEach {
                arr.put(JSONObject().apply {
                    put("id", it.id); put("direction", it.direction); put("name", it.name)
                    put("size", it.size); put("mime", it.mime); put("peerDeviceId", it.peerDeviceId)
                    put("peerName", it.peerName); put("time", it.time); put("status", it.status)
                    put("location", it.location); put("stash", it.stash)
                    put("route", it.route); put("reason", it.reason)
                })
            }
        }.toString()

    // 容错:单条坏或无 id → 跳过(mapNotNull);顶层整体坏 → emptyList
    internal fun fromJson(raw: String): List<TransferRecord> {
        // If the top-level text is not a JSON array, the whole result is empty.
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // A missing id reads as "", so the entry is skipped.
            val id = o.optString("id").ifEmpty { return@mapNotNull null }
            // A missing time reads as 0, so that record is past retention and is pruned at the
            // next add or cleanup. A missing size becomes -1, and a missing route becomes "relay".
            TransferRecord(
                id = id, direction = o.optString("direction"), name = o.optString("name"),
                size = o.optLong("size", -1), mime = o.optString("mime"),
                peerDeviceId = o.optString("peerDeviceId"), peerName = o.optString("peerName"),
                time = o.optLong("time"), status = o.optString("status"),
                location = o.optString("location"), stash = o.optString("stash"),
                route = o.optString("route").ifEmpty { "relay" },
                reason = o.optString("reason"),
            )
        }
    }

    // ---------- 持久化(原子写;全部 @Synchronized 同一把锁) ----------
    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE)

    /** 未另存的留底根目录。首次访问即建好。 */
    fun stashDir(ctx: Context): File =
        File(ctx.applicationContext.filesDir, STASH_DIR).also { it.mkdirs() }

    /** 记录的留底文件(无 stash → null)。 */
    fun stashFile(ctx: Context, r: TransferRecord): File? =
        r.stash.ifEmpty { null }?.let { File(stashDir(ctx), it) }

    /** 删记录的留底:删它自己的子目录(subdir/safeName);无子目录时只删该文件。 */
    private fun deleteStash(ctx: Context, r: TransferRecord) {
        val f = stashFile(ctx, r) ?: return
        // For "subdir/name" the parent is the record's own subdirectory, which is deleted whole. A
        // stash with no slash has the stash root as its parent, so only the file is deleted and
        // the root is kept.
        val d = f.parentFile
        if (d == null || d == stashDir(ctx)) f.delete() else d.deleteRecursively()
    }

    @Synchronized
    fun all(ctx: Context): List<TransferRecord> {
        val f = file(ctx)
        if (!f.exists()) return emptyList()
        // A read or parse failure is treated the same as no history.
        return runCatching { fromJson(f.readText()) }.getOrDefault(emptyList()).sortedByDescending { it.time }
    }

    @Synchronized
    private fun write(ctx: Context, list: List<TransferRecord>) {
        val f = file(ctx)
        val tmp = File(f.parentFile, "$FILE.tmp")
        tmp.writeText(toJson(list))
        // If the rename fails, the JSON is copied straight into the real file and the temp file is
        // removed.
        if (!tmp.renameTo(f)) {
            f.writeText(tmp.readText())
            tmp.delete()
        }
    }

    /** 同 (id, direction) 覆盖 + 统一清理(超 1 周 / 超 200 条最旧删,并联动删其留底)。 */
    @Synchronized
    fun add(ctx: Context, r: TransferRecord) {
        // Dropping the old entry with the same key makes a repeated add replace the record instead
        // of duplicating it.
        val list = all(ctx).filterNot { it.id == r.id && it.direction == r.direction }.toMutableList()
        list.add(0, r)   // 新的在前;每次写入套一次统一规则
        val (retained, evicted) = prune(list, System.currentTimeMillis())
        write(ctx, retained)
        // Resources are released only after the pruned list is written. If the write throws,
        // nothing is deleted.
        evicted.forEach { discardResources(ctx, it) }
    }

    /** 另存为成功:清留底文件、记录 → DONE(+location)。 */
    @Synchronized
    fun markSaved(ctx: Context, r: TransferRecord, location: String) {
        // The stash is deleted before the record is rewritten with an empty stash, so no record is
        // left pointing at a removed file.
        deleteStash(ctx, r)  // 留底不再需要
        write(ctx, all(ctx).map {
            if (it.id == r.id && it.direction == r.direction)
                it.copy(status = DONE, location = location, stash = "")
            else it
        })
    }

    @Synchronized
    fun remove(ctx: Context, r: TransferRecord) {
        write(ctx, all(ctx).filterNot { it.id == r.id && it.direction == r.direction })
        discardResources(ctx, r)
    }

    /** 清空:所有记录及其资源 + 留底目录下全部条目。 */
    @Synchronized
    fun clear(ctx: Context) {
        // Resources are discarded while the records are still readable, and then the list is
        // emptied.
        all(ctx).forEach { discardResources(ctx, it) }
        write(ctx, emptyList())
        // This also removes stash entries that no record referenced.
        stashDir(ctx).listFiles()?.forEach { it.deleteRecursively() }   // 只清留底子条目,根不删
    }

    /** 统一清理入口:超 1 周 / 超 200 条最旧删 + 联动删其留底;无删除 → 不写盘。
     *  之后删除无记录引用的留底孤儿。 */
    @Synchronized
    fun cleanup(ctx: Context) {
        val list = all(ctx)
        val (retained, evicted) = prune(list, System.currentTimeMillis())
        // The file is rewritten only when something was evicted, so a plain cleanup with nothing
        // old does no write.
        if (evicted.isNotEmpty()) {
            write(ctx, retained)
            evicted.forEach { discardResources(ctx, it) }
        }
        // 留底孤儿扫描:不被保留记录引用的顶层条目删除
        val dir = stashDir(ctx)
        // Checking against retained catches both the evicted records' directories and stray
        // entries, such as a subdirectory left from a failed move.
        orphanStashNames(dir.listFiles()?.map { it.name } ?: emptyList(), retained)
            .forEach { File(dir, it).deleteRecursively() }
    }

    /** 删记录时释放其资源:删留底;非媒体库的 Uri 释放持久读权限(文件保留)。 */
    private fun discardResources(ctx: Context, r: TransferRecord) {
        deleteStash(ctx, r)
        if (r.location.isNotEmpty()) {
            val u = Uri.parse(r.location)
            // Uris under the MediaStore authority are skipped. Other releases run inside
            // runCatching, because the call throws when no permission is held. The saved file
            // itself is never touched.
            if (u.authority != MediaStore.AUTHORITY) {
                runCatching { ctx.contentResolver.releasePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            }
        }
    }

    /**
     * 把 [tmp] 移入 filesDir/[STASH_DIR]/[stashRelPath],记 UNSAVED。
     * 优先 renameTo;失败则复制后删源。仍失败 → 删 tmp 与刚建的子目录,返回 false。
     * 返回是否成功落档。
     */
    fun stashUnsaved(
        ctx: Context,
        t: PendingTransfer,
        tmp: File,
        peerName: String,
        route: String = "relay",
    ): Boolean {
        val rel = stashRelPath(t.id, t.filename)
        // The record's subdirectory has to exist before renameTo or copyTo can create the file in
        // it.
        val dest = File(stashDir(ctx), rel).apply { parentFile?.mkdirs() }
        val moved = if (tmp.renameTo(dest)) true
        else runCatching { tmp.copyTo(dest, overwrite = true); tmp.delete(); true }.getOrDefault(false)
        if (!moved) {
            tmp.delete()
            // File.delete on a non-empty directory does nothing, so an existing subdirectory with
            // content survives.
            dest.parentFile?.delete()  // 刚建的空子目录一并清
            return false
        }
        // Going through add means a new stash also runs pruning, which can evict older records and
        // their stashes.
        add(ctx, TransferRecord(
            id = t.id, direction = RECV, name = t.filename, size = t.size, mime = t.mime,
            peerDeviceId = t.fromDeviceId, peerName = peerName, time = System.currentTimeMillis(),
            status = UNSAVED, stash = rel, route = route,
        ))
        return true
    }

    /** 保存位置上的文件是否还能读到（被移走、删除或没了权限都算没有）。 */
    fun fileExists(ctx: Context, uri: Uri): Boolean =
        runCatching { ctx.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false }.getOrDefault(false)

    /** 给目标 Uri 取持久读权限,跨重启保留;失败返回 false。 */
    fun persistRead(ctx: Context, uri: Uri): Boolean {
        return runCatching {
            // This throws, and so returns false, when the Uri's grant was not persistable.
            ctx.contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }.isSuccess
    }
}
