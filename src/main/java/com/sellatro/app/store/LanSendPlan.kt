/*
 * Pure logic for direct LAN file sends, kept apart from socket I/O. It builds the ticket JSON and
 * the raw HTTP header bytes for upload and resume queries, parses a reply's status line, sorts
 * failures into Failure cases, and formats progress and speed. resumeOffset yields the offset that
 * uploadHead subtracts from Content-Length. parseResponse yields the status and leftover body
 * bytes that failure and failureAfter classify. No state is held.
 */
package com.sellatro.app.store

import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject

/**
 * 局域网直传的端侧纯逻辑：票据体、上传包头、响应解析、失败分档与进度百分比，
 * 与 HTTP 套接字解耦。
 */
object LanSendPlan {
    /** 分块读写尺寸。 */
    const val CHUNK_BYTES = 1 shl 20

    const val FIND_TIMEOUT_MS = 3000L

    const val CONNECT_TIMEOUT_MS = 3000

    const val HANDSHAKE_TIMEOUT_MS = 65_000

    const val RESPONSE_TIMEOUT_MS = 30_000

    /** 续连的间隔与次数。 */
    const val RECONNECT_INTERVAL_MS = 3000L
    /**
     * 40 attempts spaced 3000 ms apart add up to 120 s of intervals.
     */
    const val RECONNECT_ATTEMPTS = 40

    /** 续传查询：对方已收了多少。 */
    const val RESUME_PATH = "/v1/lan/resume"

    /** 本地直传收件。 */
    const val UPLOAD_PATH = "/v1/lan/upload"

    const val PEER_TOO_OLD_MSG = "对方的流声版本只能收 4GB 以内的文件，请对方升级"

    /** 不超过 50MB 的文件可走中转。 */
    fun relayable(size: Long) = size in 0..50L * 1024 * 1024

    /** 0..100 的整数百分比；总量未知（≤0）时恒 100。 */
    fun percent(sent: Long, size: Long) = if (size > 0) (sent * 100 / size).toInt() else 100

    /** MB/s、一位小数、没采样到就 -。 */
    fun speedText(bytes: Long, millis: Long) =
        if (millis <= 0) "-"
        else String.format(Locale.US, "%.1fMB/s", bytes / (1024.0 * 1024.0) / (millis / 1000.0))

    /** 百分号编码保留 Unicode，空格编为 %20。 */
    fun headerFilename(name: String) =
        URLEncoder.encode(FileTransfer.safeName(name), "UTF-8").replace("+", "%20")

    /** 票据请求体。 */
    fun ticketBody(deviceId: String, toDeviceId: String): JSONObject =
        JSONObject().put("deviceId", deviceId).put("toDeviceId", toDeviceId)

    /**
     * 上传请求包头。
     * @param size 该流的总长（整文件，无关续传起点）
     * @param transferId 续传：传了才发 Transfer-Id / Offset / Total-Length 三个头
     */
    fun uploadHead(
        from: String,
        filename: String,
        ticket: String,
        size: Long,
        transferId: String? = null,
        offset: Long = 0,
    ): ByteArray {
        val lines = buildList {
            add("POST $UPLOAD_PATH HTTP/1.1")
            add("Host: voiceflow.local")
            add("Content-Type: application/octet-stream")
            // Only the bytes after the offset follow, so a 10,000,000-byte file resumed at
            // 4,000,000 declares 6,000,000.
            add("Content-Length: ${size - offset}")
            add("X-VF-From: $from")
            add("X-VF-Filename: ${headerFilename(filename)}")
            add("X-VF-Ticket: $ticket")
            // By HTTP convention this lets the peer send a final status, such as a refusal, before
            // any body bytes.
            add("Expect: 100-continue")
            add("Connection: close")
            // Resume headers go out only with a transferId, and Total-Length then carries the
            // whole size.
            if (transferId != null) {
                add("X-VF-Transfer-Id: $transferId")
                add("X-VF-Offset: $offset")
                add("X-VF-Total-Length: $size")
            }
        }
        return (lines.joinToString("\r\n") + "\r\n\r\n").toByteArray()
    }

    /**
     * 解析 HTTP 响应头，拿到头就返回。
     * @return (状态码, 头之后已收的字节)；状态行无法解析时状态码为 0；头未收全返回 null
     */
    fun parseResponse(buf: ByteArray, len: Int = buf.size): Pair<Int, ByteArray>? {
        // This finds the first CRLFCRLF within len bytes, and i stops at len − 4 so buf[i + 3]
        // stays in range. With fewer than 4 bytes nothing matches and null is returned.
        var end = -1
        for (i in 0 until len - 3)
            if (buf[i] == '\r'.code.toByte() && buf[i + 1] == '\n'.code.toByte() &&
                buf[i + 2] == '\r'.code.toByte() && buf[i + 3] == '\n'.code.toByte()
            ) { end = i; break }
        if (end < 0) return null
        // Only the status line is decoded and split on spaces, so "HTTP/1.1 507 Insufficient
        // Storage" puts "507" in parts[1].
        val parts = String(buf, 0, end, Charsets.UTF_8)
            .split("\r\n").first().split(" ")
        // Other shapes, such as "HTTP/2 200" or a non-numeric code, become 0, which failure treats
        // as PeerTimeout.
        val status = if (parts.size >= 2 && parts[0].startsWith("HTTP/1.")) parts[1].toIntOrNull() ?: 0 else 0
        // Bytes between the header end and len are returned as the start of the body and may be
        // empty.
        return status to buf.copyOfRange(end + 4, len)
    }

    /** 分档的失败原因。 */
    sealed class Failure : Exception() {
        /** 状态 0（握手阶段就断/超时）或 408。 */
        object PeerTimeout : Failure()

        /** 403 且体含 "declined"。 */
        object Declined : Failure()

        /** 对端存储不足（507，体可带 free）。 */
        data class NoSpace(val free: Long?) : Failure()

        /** 413。 */
        object PeerTooOld : Failure()

        /** 已送出过字节后连接掉了。 */
        object Interrupted : Failure()

        /** 其它状态。 */
        data class Failed(val status: Int) : Failure()
    }

    /** 已送出过字节后的断链（状态 0）算中断，其余按状态分档。 */
    fun failureAfter(status: Int, body: ByteArray, sent: Long): Failure =
        if (status == 0 && sent > 0) Failure.Interrupted else failure(status, body)

    /** 507 的用户文案。 */
    fun noSpaceMessage(free: Long?) =
        if (free != null) "对方存储空间不足（剩余 ${FileTransfer.formatSize(free)}）"
        else "对方存储空间不足"

    /**
     * The 403 check runs before the status switch and needs the quoted token "declined". A 403
     * without it ends as Failed(403).
     */
    fun failure(status: Int, body: ByteArray): Failure {
        val text = String(body, Charsets.UTF_8)
        if (status == 403 && text.contains("\"declined\"")) return Failure.Declined
        return when (status) {
            0, 408 -> Failure.PeerTimeout
            413 -> Failure.PeerTooOld
            // free is read only from a JSON object body with a free key. Otherwise the result is
            // NoSpace(null), which noSpaceMessage shows without an amount.
            507 -> Failure.NoSpace(
                runCatching { JSONObject(text) }.getOrNull()?.takeIf { it.has("free") }?.optLong("free")
            )
            else -> Failure.Failed(status)
        }
    }

    /** 对方公告的直传版本；缺失或无法解析记 1。 */
    fun peerVersion(txt: String?) = txt?.trim()?.toIntOrNull() ?: 1

    /**
     * peerVersion maps a missing or unparsable announcement to 1, so such peers are not
     * resume-capable.
     */
    fun supportsResume(version: Int) = version >= 2

    /** 续传查询的请求头。 */
    fun resumeQueryHead(from: String, transferId: String): ByteArray =
        ("GET $RESUME_PATH?id=$transferId HTTP/1.1\r\nHost: voiceflow.local\r\n" +
            "X-VF-From: $from\r\nConnection: close\r\n\r\n").toByteArray()

    /**
     * A non-200 status, an unparsable body, or received outside 1 until size gives 0, which means
     * starting from byte 0. With size 100, received 40 gives 40 and received 100 gives 0.
     */
    fun resumeOffset(status: Int, body: ByteArray, size: Long): Long {
        if (status != 200) return 0
        val received = runCatching { JSONObject(String(body)).optLong("received", 0) }.getOrNull() ?: return 0
        return received.takeIf { it in 1 until size } ?: 0
    }

    /** 大文件的导流文案；对方平台不识别时不提 App。 */
    fun bigFileHint(platform: String?) = when (platform) {
        "android", "ios" -> "超过 50MB 的文件需要对方打开流声 App，并连同一 Wi-Fi"
        "harmonyos", "harmony" -> "超过 50MB 的文件需要对方打开流声 App 或拉起流声键盘，并连同一 Wi-Fi"
        else -> "超过 50MB 的文件需要对方打开流声，并连同一 Wi-Fi"
    }
}
