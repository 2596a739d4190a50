/*
 * Keeps an optional hot-updated dictionary pack in root/current, which counts as active only while
 * its manifest's dictVersion is above bundledVersion. activeVersion rereads that manifest from
 * disk on every call, and open, pruneStale and update all rely on it. update checks a remote
 * manifest and builds the new pack in root/staging. Tables whose hash equals the bundled copy are
 * left out, matching files are copied from current, and the rest are fetched. It then swaps
 * directories through root/old and reports Updated, Skipped or Rejected, while the finally block
 * clears staging on every exit.
 */
package com.sellatro.app.store

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * 词库热更新。
 *
 * 远端 manifest.json 的 dictVersion 比已装版本新才下表，逐表校验大小和 sha256 通过后整目录换入 current；
 * 任何一步失败都保留旧词库。
 */
class DictPack(private val root: File, private val bundledVersion: Int) {

    /**
     * Nothing here is cached: each call rereads current from disk, so a swap by update shows up on
     * the next call.
     */
    private val current = File(root, "current")

    /** 正在使用的热更词库版本；没有 manifest 或不新于安装包内置版本时为 0。 */
    fun activeVersion(): Int {
        // 先读 manifest，没有就没热更词库在用。
        val m = readManifest(File(current, MANIFEST)) ?: return 0
        // 安装包自己就是新的 → 解析还是用包里的。
        return if (m.dictVersion > bundledVersion) m.dictVersion else 0
    }

    /**
     * 打开词库表文件。
     *
     * @param name 表文件名。
     * @return 如果没有生效的热更词库，或目标文件不存在，返回 null。
     */
    fun open(name: String): InputStream? {
        // 先确认当前目录确实是生效的热更词库。
        val active = activeVersion()
        if (active == 0) return null
        val file = File(current, name)
        // The caller owns the returned stream and must close it. Tables that matched the bundled
        // copy are never written to current, so they also return null here.
        return if (file.isFile) file.inputStream() else null
    }

    /** 若安装包内置版本 ≥ 词库版本，删掉下载的旧词库。 */
    fun pruneStale() {
        // A current directory with a missing or unparsable manifest also reads as version 0, so it
        // is deleted too.
        if (current.exists() && activeVersion() == 0) {
            current.deleteRecursively()
        }
    }

    /**
     * 检查更新。
     *
     * 远端 manifest 可用且版本更高、minVersionCode 满足、所有表都通过校验后，
     * 用 current → old、staging → current 的目录交换换入新词库；否则返回原因。
     * @param remoteJson 远端 manifest 内容，null 表示拉取失败。
     * @param fetch 按表名下载远端文件，返回 null 表示下载失败。
     * @param bundled 按表名打开安装包内置的表，返回 null 表示没有该表。
     * @param appVersionCode 当前 App 的 versionCode。
     * @return Updated 表示已换入新词库，Skipped 表示这次没有更新，Rejected 表示远端内容无效、保留旧词库。
     */
    fun update(
        remoteJson: String?,
        fetch: (String) -> ByteArray?,
        bundled: (String) -> InputStream?,
        appVersionCode: Int,
    ): Result {

        // 远端 manifest 拉不到或解析不了就 Skipped，保留旧词库。
        if (remoteJson == null) return Result.Skipped("拉不到或解析不了远端 manifest")
        // parseManifest turns any JSON error into null, so a malformed manifest is Skipped rather
        // than Rejected.
        val remote = parseManifest(remoteJson)
            ?: return Result.Skipped("拉不到或解析不了远端 manifest")

        // 只有远端词库比安装包内置版本和当前生效版本都新时才继续。
        val installed = maxOf(bundledVersion, activeVersion())
        // Example: with bundledVersion 5 and active 7, a remote version of 7 gives Skipped "已是最新
        // v7", while 8 continues.
        if (remote.dictVersion <= installed) return Result.Skipped("已是最新 v$installed")
        // 远端要求的 App 版本高于当前 versionCode 就跳过。
        if (remote.minVersionCode > appVersionCode)
            return Result.Skipped("远端 v${remote.dictVersion} 要求 App ≥ ${remote.minVersionCode}")
        // 表数为空或超过上限就拒绝。
        if (remote.tables.isEmpty() || remote.tables.size > MAX_TABLES)
            return Result.Rejected("表数异常(${remote.tables.size})")

        // Wiping staging first keeps files left by an interrupted run out of the new pack.
        val staging = File(root, "staging").apply { deleteRecursively(); mkdirs() }
        val downloaded = mutableListOf<String>()
        try {
            for ((name, t) in remote.tables) {
                // 文件名不是安全的小写表名就拒绝。
                if (!NAME_RE.matches(name)) return Result.Rejected("非法表名 $name")
                // 远端声明的 bytes 不合法或超过上限就拒绝。
                if (t.bytes <= 0 || t.bytes > MAX_TABLE_BYTES)
                    return Result.Rejected("$name 体积异常(${t.bytes})")

                // 安装包内置表的 sha256 已等于远端的，就不下载，也不放进 staging。
                val bundledSha = bundled(name)?.use { sha256(it) }
                    ?: return Result.Rejected("安装包里没有 $name")
                if (bundledSha == t.sha256) continue

                val dst = File(staging, name)
                val cur = File(current, name)
                // 本地 current 中已有同名同大小同 sha256 的文件，就直接复制到 staging，不重复下载。
                if (activeVersion() > 0 && cur.isFile && cur.length() == t.bytes &&
                    sha256(cur) == t.sha256) {
                    cur.copyTo(dst)
                    continue
                }

                // A failed download is Skipped, not Rejected. Tables already staged in this run
                // are discarded by the finally block.
                val body = fetch(name) ?: return Result.Skipped("下载 $name 失败")
                // 下载文件大小或 sha256 与 manifest 不一致就拒绝。
                if (body.size.toLong() != t.bytes || sha256(body) != t.sha256)
                    return Result.Rejected("$name 校验不符")
                dst.writeBytes(body)
                downloaded += name
            }

            // The remote manifest is written last, and after the swap activeVersion reads this
            // exact text back.
            File(staging, MANIFEST).writeText(remoteJson)

            // 用 current → old、staging → current 的目录交换完成换入。
            val old = File(root, "old").apply { deleteRecursively() }
            // current 存在但无法移到 old，就拒绝更新，保持旧 current 不动。
            if (current.exists() && !current.renameTo(old)) return Result.Rejected("换目录失败(current→old)")
            // staging 无法重命名为 current，就把 old 恢复回 current 并拒绝更新。
            if (!staging.renameTo(current)) {
                // If there was no previous current, old does not exist and this rename does
                // nothing, leaving no active pack.
                old.renameTo(current)
                return Result.Rejected("换目录失败(staging→current)")
            }
            old.deleteRecursively()
            return Result.Updated(remote.dictVersion, downloaded)
        } finally {
            // After a successful swap staging no longer exists, so this delete only matters on
            // early returns.
            staging.deleteRecursively()
        }
    }

    data class Manifest(val dictVersion: Int, val minVersionCode: Int, val tables: Map<String, Table>)

    data class Table(val bytes: Long, val sha256: String)

    sealed class Result {
        data class Updated(val dictVersion: Int, val downloaded: List<String>) : Result()
        data class Rejected(val reason: String) : Result()
        data class Skipped(val reason: String) : Result()
    }

    companion object {
        const val DIR = "dictpack"
        private const val MANIFEST = "manifest.json"
        private const val MAX_TABLES = 64
        /**
         * 24 shl 20 = 24 × 1,048,576 = 25,165,824 bytes.
         */
        private const val MAX_TABLE_BYTES = 24L shl 20        // 单表 24 MB
        /**
         * Only lowercase letters, digits and underscores before .json or .bin are allowed, so a
         * name cannot hold a path separator or "..".
         */
        private val NAME_RE = Regex("^[a-z0-9_]+\\.(json|bin)$")

        /** 解析 manifest；格式不对时返回 null。 */
        fun parseManifest(json: String): Manifest? = runCatching {
            val o = JSONObject(json)
            val tablesObj = o.getJSONObject("tables")
            // A LinkedHashMap keeps the manifest's key order, which sets the order of processing
            // and of the Updated.downloaded list.
            val tables = LinkedHashMap<String, Table>()
            for (name in tablesObj.keys()) {
                val t = tablesObj.getJSONObject(name)
                tables[name] = Table(t.getLong("bytes"), t.getString("sha256"))
            }
            // dictVersion is required (getInt throws and the result becomes null), while
            // minVersionCode defaults to 0.
            Manifest(o.getInt("dictVersion"), o.optInt("minVersionCode", 0), tables)
        }.getOrNull()

        private fun readManifest(f: File): Manifest? =
            if (f.isFile) runCatching { parseManifest(f.readText()) }.getOrNull() else null

        /**
         * Reads to end of stream but does not close it; callers wrap it in use.
         */
        fun sha256(input: InputStream): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private fun sha256(f: File): String = FileInputStream(f).use { sha256(it) }

        private fun sha256(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    }
}
