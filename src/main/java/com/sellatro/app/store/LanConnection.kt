package com.sellatro.app.store

import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.URLDecoder
import org.json.JSONObject

object LanConnection {
    const val MAX_HEADER = 16 * 1024
    private const val CHUNK = 256 * 1024
    const val IDLE_TIMEOUT_MS = 30_000

    data class Reject(val status: Int, val error: String)
    data class Request(
        val from: String,
        val filename: String,
        val ticket: String,
        val length: Long,
        val expectContinue: Boolean,
        val transferId: String? = null,
        val offset: Long = 0,
    ) {
        val total get() = offset + length
    }
    data class ResumeQuery(val id: String, val from: String)
    data class PairQuery(val digits: String, val from: String)
    data class Received(
        val from: String,
        val filename: String,
        val size: Long,
        val file: File,
        val transferId: String? = null,
    )

    enum class Confirm { ACCEPT, DECLINE, TIMEOUT }
    enum class Verdict { OK, REJECTED, UNAVAILABLE }

    fun parseHead(text: String): Any {
        val lines = text.split("\r\n")
        val req = lines[0].split(" ")
        if (req.size != 3 || !req[2].startsWith("HTTP/1.")) return Reject(400, "bad request line")
        val h = HashMap<String, String>()
        lines.drop(1).forEach { line ->
            val colon = line.indexOf(':')
            // Header names are lowercased. Lines with no name before the colon are skipped, and a
            // repeated header keeps its last value.
            if (colon > 0) h[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val path = req[1].substringBefore('?')
        val query = if (req[1].contains('?')) req[1].substringAfter('?') else ""
        val from = h["x-vf-from"].orEmpty()
        if (req[0] == "GET" && path == "/v1/lan/resume") {
            val id = LanPairPlan.queryParam(query, "id")
            if (id == null || !LanResume.isTransferId(id) || from.isEmpty())
                return Reject(400, "bad resume query")
            return ResumeQuery(id, from)
        }
        if (req[0] == "GET" && path == "/v1/lan/pair") {
            val n = LanPairPlan.queryParam(query, "n")
            // The code must be exactly six ASCII digits.
            if (n == null || n.length != 6 || n.any { it !in '0'..'9' } || from.isEmpty())
                return Reject(400, "bad pair query")
            return PairQuery(n, from)
        }
        // The upload path is matched against the whole target, so a query string on it gives a
        // 404.
        if (req[0] != "POST" || req[1] != "/v1/lan/upload") return Reject(404, "not found")
        val name = h["x-vf-filename"]?.let { decodeFilename(it) }.orEmpty()
        val lenText = h["content-length"].orEmpty()
        if (from.isEmpty() || name.isEmpty() || lenText.isEmpty() || lenText.any { it !in '0'..'9' })
            return Reject(400, "missing or bad header")
        val ticket = h["x-vf-ticket"].orEmpty()
        if (ticket.isEmpty()) return Reject(403, "missing ticket")
        // lenText holds digits only, so toLongOrNull fails only on values beyond Long range, and
        // those map to 413.
        val length = lenText.toLongOrNull()?.takeIf { it >= 0 } ?: return Reject(413, "too large")
        val tid = h["x-vf-transfer-id"]
        if (tid != null && !LanResume.isTransferId(tid)) return Reject(400, "bad transfer id")
        // An offset is only accepted together with a transfer id.
        val offset = h["x-vf-offset"]?.let {
            if (tid == null) return Reject(400, "bad offset")
            it.takeIf { s -> s.isNotEmpty() && s.all { c -> c in '0'..'9' } }?.toLongOrNull()
                ?: return Reject(400, "bad offset")
        } ?: 0L
        h["x-vf-total-length"]?.let {
            val t = it.takeIf { s -> s.isNotEmpty() && s.all { c -> c in '0'..'9' } }
                ?.toLongOrNull() ?: return Reject(400, "bad total length")
            // The announced total must equal offset plus this body. For example, offset 4096 with
            // Content-Length 1000 requires 5096.
            if (t != offset + length) return Reject(400, "bad total length")
        }
        return Request(from, FileTransfer.safeName(name), ticket, length,
            h["expect"]?.lowercase() == "100-continue", tid, offset)
    }

    // Bytes that always stay free on the phone's storage.
    const val STORAGE_RESERVE = 200L * 1024 * 1024

    // Whether an upload of `length` bytes fits in `available` free bytes
    // (if those are even known). The keep-free floor is inviolable.
    fun hasRoom(length: Long, available: Long?): Boolean {
        // Unknown, zero or negative free space is not treated as a full disk.
        if (available == null || available <= 0L) return true
        // With 1 GiB free, at most 824 MiB fits. With less free space than the reserve, nothing
        // fits, not even an empty body.
        return length <= available - STORAGE_RESERVE
    }

    // What the 507 advertises as "free": the room left above the reserve.
    fun roomLeft(available: Long) = maxOf(0L, available - STORAGE_RESERVE)

    fun serve(
        input: InputStream, output: OutputStream, tmp: File,
        verify: (ticket: String, from: String) -> Verdict,
        confirm: (from: String, filename: String, size: Long) -> Confirm,
        available: () -> Long? = { null },
        onProgress: (bytes: Long, total: Long) -> Unit = { _, _ -> },
        resumeStore: LanResumeStore? = null,
        pair: (digits: String) -> LanPairPlan.Answer? = { null },
        recordId: () -> String = { "" },
        onResumed: (recordId: String, req: Request) -> Unit = { _, _ -> },
        // Injectable clock.
        nowMs: () -> Long = { System.currentTimeMillis() },
    ): Received? {
        val head = ByteArrayOutputStream()
        val buf = ByteArray(CHUNK)
        while (headerEnd(head.toByteArray()) < 0) {
            // Each read is capped at MAX_HEADER + 4 bytes, enough for a full-size header plus its
            // terminator, so the head buffer stays under 2 × MAX_HEADER + 4 bytes before the size
            // check trips.
            val n = input.read(buf, 0, minOf(buf.size, MAX_HEADER + 4))
            if (n < 0) return null
            head.write(buf, 0, n)
            if (headerEnd(head.toByteArray()) < 0 && head.size() > MAX_HEADER) {
                // The reply closes the connection; unread bytes may still follow.
                respond(output, 431, "header too large")
                return null
            }
        }
        val all = head.toByteArray()
        val end = headerEnd(all)
        // One read can bring in a terminator that sits past MAX_HEADER, so the position of the
        // terminator is checked as well.
        if (end > MAX_HEADER) {
            respond(output, 431, "header too large")
            return null
        }
        val req = when (val p = parseHead(String(all, 0, end, Charsets.UTF_8))) {
            is Reject -> {
                respond(output, p.status, p.error)
                return null
            }
            is ResumeQuery -> {
                // Reports how many bytes of a known transfer are already held.
                val r = resumeStore?.lookup(p.id)
                val got = LanResume.answer(
                    r?.first, p.from, r?.second ?: 0L, nowMs(),
                )
                if (got == null) respond(output, 404, "not found")
                else respondJson(output, 200, "{\"ok\":true,\"received\":$got}")
                return null
            }
            is PairQuery -> {
                // No ticket is checked here: the digits are what the peer proves.
                when (val a = pair(p.digits)) {
                    null -> respond(output, 404, "not found")
                    LanPairPlan.Answer.Wrong -> respond(output, 403, "wrong code")
                    is LanPairPlan.Answer.Ok -> respondJson(
                        output, 200,
                        JSONObject().put("ok", true).put("code", a.pairCode).toString(),
                    )
                }
                return null
            }
            else -> p as Request
        }
        var pending = all.copyOfRange(end + 4, all.size)

        when (verify(req.ticket, req.from)) {
            Verdict.REJECTED -> {
                respond(output, 403, "ticket rejected")
                return null
            }
            Verdict.UNAVAILABLE -> {
                respond(output, 503, "ticket verify unavailable")
                return null
            }
            Verdict.OK -> Unit
        }
        // Checked before the prompt so a full disk fails at once.
        val free = available()
        if (!hasRoom(req.length, free)) {
            // hasRoom only returns false when free is non-null, so free is set here.
            respond(output, 507, "insufficient storage", roomLeft(free!!))
            return null
        }

        // A resume offer is only appended to when LanResume approves it;
        // anything else is answered as a conflict.
        val store = req.transferId?.let { resumeStore }
        val resuming = req.offset > 0L
        var appendRecordId = ""
        if (req.offset > 0L) {
            // parseHead rejects an offset without a transfer id, so the id is set here. With no
            // resume store, LanResume decides on a null record.
            val r = store?.lookup(req.transferId!!)
            val v = LanResume.decision(
                req.transferId, req.from, req.offset, req.total,
                r?.first, r?.second ?: 0L, nowMs(),
            )
            if (v is LanResume.Decision.Append) appendRecordId = v.recordId
            else {
                respond(output, 409, "conflict")
                return null
            }
        }
        // Only fresh uploads prompt, and the full total is passed as the size. A resumed upload
        // was approved by LanResume and is reported through onResumed instead.
        if (req.offset == 0L) when (confirm(req.from, req.filename, req.total)) {
            Confirm.DECLINE -> {
                respond(output, 403, "declined")
                return null
            }
            Confirm.TIMEOUT -> {
                respond(output, 408, "timeout")
                return null
            }
            Confirm.ACCEPT -> Unit
        }
        else onResumed(appendRecordId, req)

        var readFailed = false
        // `file` is the caller's tmp unless a transfer id lets the partial
        // be kept in the resume store.
        val partialId = if (store != null) req.transferId else null
        val file = when {
            store == null || partialId == null -> tmp
            resuming -> {
                // Cut any partial overlap off before appending, or the suffix
                // would duplicate bytes we already hold.
                val f = store.partFile(partialId)
                if (runCatching { RandomAccessFile(f, "rw").use { it.setLength(req.offset) } }.isFailure) {
                    // Drop the record too so it is not offered again.
                    store.remove(partialId)
                    respond(output, 500, "cannot resume")
                    return null
                }
                f
            }
            else -> store.begin(
                LanResume.Entry(partialId, req.from, req.filename, req.total, recordId(), nowMs()),
            ) ?: run {
                respond(output, 500, "cannot create temp file")
                return null
            }
        }
        // The start time is taken after the prompt and the resume checks, so the logged time
        // covers only the transfer.
        val started = System.currentTimeMillis()
        val wrote = try {
            // When resuming, bytes are appended to the part file, which was cut to req.offset.
            // Otherwise the file is truncated.
            FileOutputStream(file, resuming).use { out ->
                // The sender is told to continue only once the upload is accepted.
                if (req.expectContinue) {
                    // This line is only reached once the file has opened. If opening throws, the
                    // sender gets a 500 instead.
                    output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray(Charsets.US_ASCII))
                    output.flush()
                }
                // A client may coalesce header and body into one write, so bytes
                // read up to the header terminator may already hold part of it.
                if (pending.size > req.length) pending = pending.copyOf(req.length.toInt())
                out.write(pending)
                var got = pending.size.toLong()
                onProgress(req.offset + got, req.total)
                var n: Int
                while (got < req.length) {
                    n = try {
                        // Reads never ask for more than the bytes still due, so nothing past the
                        // body is consumed.
                        input.read(buf, 0, minOf(buf.size.toLong(), req.length - got).toInt())
                    } catch (_: IOException) {
                        // A read error ends the body; what arrived so far is kept for resume.
                        readFailed = true
                        break
                    }
                    if (n < 0) break
                    out.write(buf, 0, n)
                    got += n
                    onProgress(req.offset + got, req.total)
                }
                got
            }
        } catch (_: IOException) {
            null
        }
        if (wrote == null) {
            // A write failure discards the partial entirely, unlike a short read, which keeps it.
            if (partialId != null) store?.remove(partialId) else file.delete()
            runCatching { respond(output, 500, "write failed") }
            return null
        }
        if (wrote != req.length) {
            // Short or torn body: keep the partial for a resume offer, or drop
            // the temp file so the queue only ever sees a full file.
            if (partialId != null) store?.touch(partialId, nowMs()) else file.delete()
            // A short body ends here without any response being written.
            if (readFailed || wrote < req.length) return null
        }
        // The file must now hold exactly the announced total.
        if (file.length() != req.total) {
            if (partialId != null) store?.remove(partialId) else file.delete()
            runCatching { respond(output, 500, "size mismatch") }
            return null
        }
        val ms = System.currentTimeMillis() - started
        // Size is logged only as a bucket.
        Log.i("LanReceiver", "received ${if (resuming) "resumed " else ""}size=${FileTransfer.sizeBucket(req.total)} in ${ms}ms ${LanSendPlan.speedText(req.length, ms)}")
        respond(output, 200, null)
        return Received(req.from, req.filename, req.total, file, partialId)
    }

    fun respond(output: OutputStream, status: Int, error: String?, free: Long? = null) {
        // free= is only sent with the 507, so the sender learns the real room left.
        val freeField = free?.let { ",\"free\":$it" } ?: ""
        val body = if (error == null) "{\"ok\":true}"
                   else "{\"ok\":false,\"error\":\"$error\"$freeField}"
        respondJson(output, status, body)
    }

    fun respondJson(output: OutputStream, status: Int, json: String) {
        // Statuses without a listed phrase, such as 500, use "Internal Server Error".
        val reason = when (status) {
            200 -> "OK"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            408 -> "Request Timeout"
            409 -> "Conflict"
            413 -> "Payload Too Large"
            431 -> "Request Header Fields Too Large"
            503 -> "Service Unavailable"
            507 -> "Insufficient Storage"
            else -> "Internal Server Error"
        }
        val b = json.toByteArray(Charsets.UTF_8)
        output.write(
            ("HTTP/1.1 $status $reason\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${b.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII)
        )
        output.write(b)
        output.flush()
    }

    // A literal '+' is kept as a plus instead of being form-decoded to a space.
    // Any decoding failure yields an empty name.
    fun decodeFilename(raw: String): String = try {
        // For example, "a+b%20c" decodes to "a+b c".
        URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
    } catch (_: Throwable) {
        ""
    }

    // Index of CRLFCRLF within bytes, or -1.
    private fun headerEnd(b: ByteArray): Int {
        var i = 0
        // This returns the index of the first CR, so the head text is bytes [0, end) and the body
        // starts at end + 4.
        while (i + 3 < b.size) {
            if (b[i] == 13.toByte() && b[i + 1] == 10.toByte() &&
                b[i + 2] == 13.toByte() && b[i + 3] == 10.toByte()
            ) return i
            i++
        }
        return -1
    }
}
