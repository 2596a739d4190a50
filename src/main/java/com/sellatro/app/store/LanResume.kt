/*
 * Decides whether an incoming transfer starts fresh, appends to a half-received file, or is
 * refused. The decision uses the offset, sender, declared total, entry age and bytes already on
 * disk. Entry holds each transfer's metadata and round-trips through JSON. Both decision and
 * answer treat an entry whose last update is older than TTL_MS as unusable.
 */
package com.sellatro.app.store

import org.json.JSONObject

/**
 * 接收端断点续传的纯逻辑。
 *
 * 这里只做**决策**：根据 transferId、offset、总大小、现有进度，判断该新建、续传还是冲突。
 * 落盘/查表由 [LanResumeStore]。
 */
object LanResume {
    /** 未完成条目保留时长（半小时）。 */
    const val TTL_MS = 30L * 60 * 1000

    /** 接收决策结果。 */
    sealed class Decision {
        /** 起点为 0：新建接收。 */
        object Fresh : Decision()
        /** 同一 transferId 续传：校验通过，从 [recordId] 追加写。 */
        data class Append(val recordId: String) : Decision()
        /** 起点 > 0 但没有可续的条目：拒绝。 */
        object Conflict : Decision()
    }

    /** transferId 格式：[-A-Za-z0-9]{8,64}；约束同时防路径穿越。 */
    fun isTransferId(s: String): Boolean =
        s.length in 8..64 && s.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' }

    /**
     * 判定：起点 0 永远新建；>0 需存在同 id、同 from、同 total 的未完成条目、未过 TTL、
     * 且磁盘实有字节 >= offset 才续传；否则为冲突。
     */
    fun decision(
        transferId: String?, from: String, offset: Long, total: Long,
        entry: Entry?, received: Long, nowMs: Long,
    ): Decision {
        // A zero or negative offset always yields Fresh, even when a matching resumable entry
        // exists.
        if (offset <= 0) return Decision.Fresh
        // The disk must already hold at least offset bytes; with offset 500, received 400 is
        // refused, while received 600 resumes.
        if (entry != null && transferId == entry.id && entry.from == from
            && entry.total == total && nowMs - entry.updatedAtMs <= TTL_MS
            && received >= offset
        ) return Decision.Append(entry.recordId)
        return Decision.Conflict
    }

    /** 实收 = min(磁盘实有, 声明 total)。条目为空、from 不符或已过 TTL 时返回 null。 */
    fun answer(entry: Entry?, from: String, received: Long, nowMs: Long): Long? =
        if (entry != null && entry.from == from && nowMs - entry.updatedAtMs <= TTL_MS)
            /**
             * Capping at total hides surplus bytes on disk; received 1200 with total 1000 reports
             * 1000.
             */
            minOf(received, entry.total) else null

    /** 一条未完成接收的元数据（一一对应磁盘上的 .part 半成品）。 */
    data class Entry(
        val id: String,
        val from: String,
        val filename: String,
        val total: Long,
        val recordId: String,
        val updatedAtMs: Long,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("from", from).put("filename", filename)
            .put("total", total).put("recordId", recordId).put("updatedAtMs", updatedAtMs)

        companion object {
            fun of(o: JSONObject): Entry? {
                // An absent or empty id rejects the whole record, since id names the metadata and
                // .part files.
                val id = o.optString("id"); if (id.isEmpty()) return null
                // Missing fields fall back to defaults: total becomes -1 and updatedAtMs becomes
                // 0, so such an entry fails the TTL check for any nowMs above TTL_MS.
                return Entry(
                    id = id, from = o.optString("from"), filename = o.optString("filename"),
                    total = o.optLong("total", -1), recordId = o.optString("recordId"),
                    updatedAtMs = o.optLong("updatedAtMs", 0),
                )
            }
        }
    }
}
