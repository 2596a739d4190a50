// Stand-in for the product's speech and text service, for tests and local runs: no recognizer or
// language model stands behind it. The transcript of the ASR websocket (/v1/asr/stream) and of
// /v1/asr/recognize is computed from the audio received (its length, its voiced stretches and
// their level; silence gives no text), and /v1/refine (SSE) and /v1/llm/edit rewrite the input
// text by plain rules. Use counts against the account's quota in StubServer.
package com.sellatro.stub

import java.io.ByteArrayOutputStream
import java.util.Base64
import kotlin.math.log10
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class StubSpeech(private val server: StubServer) {

    fun route(req: RecordedRequest, path: String): MockResponse? = when (path) {
        "/v1/asr/stream" -> MockResponse().withWebSocketUpgrade(AsrSession(account(req)))
        "/v1/asr/recognize" -> recognize(account(req), StubServer.bodyOf(req))
        "/v1/refine" -> refine(account(req), StubServer.bodyOf(req))
        "/v1/llm/edit" -> edit(account(req), StubServer.bodyOf(req))
        else -> null
    }

    private fun account(req: RecordedRequest) = synchronized(server) { server.auth(req) }

    private fun secondsLeft(a: StubServer.Account): Int? = synchronized(server) {
        val limit = server.dailyLimitSec(a)
        if (limit == 0) null else limit - server.usedSec(a)
    }

    private fun charsLeft(a: StubServer.Account): Int? = synchronized(server) {
        val limit = server.weeklyLimitChars(a)
        if (limit == 0) null else limit - server.usedChars(a)
    }

    /** One streaming dictation: start frame, PCM16LE frames, finish frame. */
    private inner class AsrSession(private val account: StubServer.Account) : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()
        private var started = false
        private var chunks = 0L
        private var sampleRate = 16000
        private var lastPartialBytes = 0

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull()
            when (o?.optString("action")) {
                "start" -> {
                    if ((secondsLeft(account) ?: 1) <= 0) {
                        webSocket.send(event("error").put("code", "QUOTA_EXCEEDED").put("message", "今日免费时长已用完").toString())
                        webSocket.close(1000, null)
                        return
                    }
                    started = true
                    sampleRate = o.optInt("sampleRate", 16000)
                    val c = o.optJSONObject("context") ?: JSONObject()
                    // Only PCM is decoded here, whatever format was asked for.
                    webSocket.send(event("started").put("audioFormat", "pcm16").put("provider", "stub")
                        .put("model", "level-meter").put("recentTextCount", c.optJSONArray("recentTexts")?.length() ?: 0)
                        .put("beforeChars", c.optString("contextBefore").length)
                        .put("semanticSceneMode", c.optJSONObject("semanticProfile")?.optString("sceneMode").orEmpty())
                        .put("hotwordCount", c.optJSONArray("hotwords")?.length() ?: 0).toString())
                }
                "finish" -> {
                    val audio = pcm.toByteArray()
                    val text = transcript(audio, sampleRate)
                    if (text.isNotEmpty()) webSocket.send(event("final").put("text", text).toString())
                    server.addSec(account, seconds(audio.size, sampleRate))
                    webSocket.send(event("finished").toString())
                    webSocket.close(1000, null)
                }
                else -> webSocket.send(event("error").put("code", "BAD_FRAME").put("message", "unknown frame").toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!started) {
                webSocket.send(event("error").put("code", "BAD_FRAME").put("message", "audio before start").toString())
                return
            }
            pcm.write(bytes.toByteArray())
            chunks++
            val received = pcm.size()
            if (chunks % 10 == 0L) {
                webSocket.send(event("audio_ack").put("chunkIndex", chunks - 1).put("receivedAudioChunkCount", chunks)
                    .put("receivedAudioMs", received * 1000L / (2 * sampleRate)).toString())
            }
            // A cumulative partial about every half second of audio.
            if (received - lastPartialBytes >= sampleRate) {
                lastPartialBytes = received
                transcript(pcm.toByteArray(), sampleRate).takeIf { it.isNotEmpty() }
                    ?.let { webSocket.send(event("partial").put("text", it).toString()) }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit
    }

    private fun event(name: String) = JSONObject().put("event", name)

    private fun recognize(a: StubServer.Account, b: JSONObject): MockResponse {
        if ((secondsLeft(a) ?: 1) <= 0) return StubServer.error(429, "QUOTA_EXCEEDED", "今日免费时长已用完")
        val audio = Base64.getDecoder().decode(b.optString("audioB64"))
        val rate = b.optInt("sampleRate", 16000)
        server.addSec(a, seconds(audio.size, rate))
        return StubServer.ok(JSONObject().put("text", transcript(audio, rate)).put("provider", "stub").put("timedOut", false))
    }

    /** Polish: whitespace folded, the user's correction rules applied, closing punctuation added. */
    private fun refine(a: StubServer.Account, b: JSONObject): MockResponse {
        if ((charsLeft(a) ?: 1) <= 0) return StubServer.error(429, "QUOTA_EXCEEDED", "本周润色字数已用完")
        var text = b.optString("rawText").trim().replace(Regex("\\s+"), " ")
        b.optJSONArray("correctionRules")?.let { rules ->
            for (i in 0 until rules.length()) {
                val r = rules.optJSONObject(i) ?: continue
                if (r.optString("from").isNotEmpty()) text = text.replace(r.optString("from"), r.optString("to"))
            }
        }
        text = when {
            b.optString("task") == "translate" -> "[${b.optString("targetLang", "en")}] $text"
            text.isEmpty() || text.last() in CLOSERS -> text
            text.last().code >= 0x3000 -> "$text。"
            else -> "$text."
        }
        server.addChars(a, text.length)
        val sse = StringBuilder()
        text.chunked(4).forEach { piece ->
            val delta = JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put("content", piece))))
            sse.append("data: ").append(delta).append("\n\n")
        }
        sse.append("data: ").append(JSONObject().put("finalText", text).put("provider", "stub")).append("\n\n")
        sse.append("data: [DONE]\n\n")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse.toString())
    }

    /** Voice edit: "把A改成B" replaces, "删掉A" removes, "大写"/"小写" changes case; else unchanged. */
    private fun edit(a: StubServer.Account, b: JSONObject): MockResponse {
        val content = b.optJSONArray("messages")?.let { it.optJSONObject(it.length() - 1) }?.optString("content").orEmpty()
        val original = content.substringAfter("【原文】").substringBefore("\n【指令】")
        val instruction = content.substringAfter("\n【指令】", "").trim()
        val replace = Regex("把(.+?)(?:改成|换成|替换成|改为)(.+)").find(instruction)
        val remove = Regex("(?:删掉|删除|去掉)(.+)").find(instruction)
        val out = when {
            replace != null -> original.replace(replace.groupValues[1].trim(), replace.groupValues[2].trim().trimEnd('。'))
            remove != null -> original.replace(remove.groupValues[1].trim().trimEnd('。'), "")
            "大写" in instruction || "upper" in instruction.lowercase() -> original.uppercase()
            "小写" in instruction || "lower" in instruction.lowercase() -> original.lowercase()
            else -> original
        }
        server.addChars(a, out.length)
        return StubServer.ok(JSONObject().put("provider", "stub").put("choices", JSONArray().put(
            JSONObject().put("message", JSONObject().put("role", "assistant").put("content", out)))))
    }

    companion object {
        private const val CLOSERS = "。！？.!?…"

        fun seconds(bytes: Int, rate: Int): Int = (bytes.toLong() + 2L * rate - 1).div(2L * rate).toInt()

        /**
         * What the audio holds, in words: its length, how many voiced stretches (20 ms frames above
         * the noise floor, apart by at least 200 ms of quiet) and their mean level. Silence gives "".
         */
        fun transcript(pcm: ByteArray, rate: Int): String {
            val frame = (rate / 50).coerceAtLeast(1)
            val frames = pcm.size / 2 / frame
            var segments = 0
            var quiet = QUIET_GAP
            var voiced = 0
            var levelSum = 0.0
            for (f in 0 until frames) {
                var sum = 0.0
                for (i in 0 until frame) {
                    val at = (f * frame + i) * 2
                    val s = (pcm[at].toInt() and 0xff) or (pcm[at + 1].toInt() shl 8)
                    sum += s.toDouble() * s
                }
                val rms = sqrt(sum / frame)
                if (rms < NOISE_FLOOR) { quiet++; continue }
                if (quiet >= QUIET_GAP) segments++
                quiet = 0
                voiced++
                levelSum += 20 * log10(rms / 32768.0)
            }
            if (voiced == 0) return ""
            val seconds = pcm.size / 2.0 / rate
            return String.format(java.util.Locale.ROOT, "语音%.1f秒，%d段，音量%d分贝", seconds, segments, Math.round(levelSum / voiced))
        }

        private const val NOISE_FLOOR = 500.0
        private const val QUIET_GAP = 10
    }
}
