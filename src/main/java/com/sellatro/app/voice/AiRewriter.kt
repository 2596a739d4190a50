/*
 * Sends raw text and its rewrite context to the server's refine endpoint as one JSON POST, then
 * reads the streamed reply line by line as server-sent events. Each line goes through
 * parseRefineFrame. Content deltas are appended and forwarded to onDelta, while the last non-empty
 * finalText and provider are remembered. When the stream ends, finalText wins over the joined
 * deltas, the provider is reported once, and the trimmed result is returned. Endpoint health goes
 * to EndpointManager: a connect failure before any response, a success once a response arrives.
 * refine does blocking network I/O until the stream closes.
 */
package com.sellatro.app.voice

import android.util.Log
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.TokenRenewal
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 润色客户端：经服务端代理（POST /v1/refine，SSE 流式）完成润色/翻译。
 * 流式累积 delta 内容；若服务端下发 finalText，则以 finalText 为准。
 *
 * 本地兜底：服务端/网络不可用时，可用 [localFallback] 做本地整理。
 */
class AiRewriter(private val token: String, private val clientVersion: String) {

    /**
     * OkHttp's read timeout applies to each read, so a long stream continues as long as chunks
     * keep arriving within 45 seconds of each other.
     */
    private val http = OkHttpClient.Builder()
        .addInterceptor(TokenRenewal.interceptor)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * 把 [rawText] 按 [task] 经服务端代理提炼成书面文字（流式）。
     * @param task 任务（如 translate）
     * @param style 风格档位
     * @param ctx 上下文（方言、变体、输入框上下文、词典提示、改正规则等）
     * @param onDelta 每收到一段流式内容时回调
     */
    fun refine(
        rawText: String,
        task: String,
        style: String,
        ctx: RewriteContext,
        onDelta: (String) -> Unit = {},
        /** 实际命中的模型名；后端未下发时不回调。 */
        onProvider: (String) -> Unit = {},
    ): String {
        // This check runs before the payload is built, so no request is ever sent without a bearer
        // token.
        if (token.isEmpty()) throw IllegalStateException("server_refine_no_token")
        val payload = JSONObject().apply {
            put("rawText", rawText)
            put("task", task)
            put("sceneMode", sceneModeOf(task))
            put("formatIntent", "plain")
            put("formatIntentConfidence", 0)
            put("polishFormat", ctx.polishFormat)
            put("zhVariant", ctx.zhVariant)
            put("enVariant", ctx.enVariant)
            val dialect = ctx.dialect
            val dialectOut = ctx.dialectOutput
            // Dialect keys are sent only when a dialect is chosen or its output must be kept; for
            // example, dialect "auto" with any dialectOutput other than "keep" leaves both keys
            // out.
            if (dialect != "auto" || dialectOut == "keep") {
                put("dialect", dialect)
                put("dialectOutput", dialectOut)
            }
            put("style", style)
            put("appBundle", ctx.bundleName)
            put("contextBefore", ctx.contextBefore)
            put("contextAfter", ctx.contextAfter)
            put("selectedText", ctx.selectedText)
            put("dictionaryHints", JSONArray(ctx.dictionaryHints))
            put("stylePreferenceHints", JSONArray())
            // Each correction-rule pair becomes an object with from and to keys, kept in list
            // order.
            put("correctionRules", JSONArray(ctx.correctionRules.map { (from, to) ->
                JSONObject().put("from", from).put("to", to)
            }))
            put("pass2", false)
            put("clientVersion", clientVersion)
            put("stream", true)
            // targetLang is added only for translate and only when non-empty, so other tasks never
            // carry it.
            if (task == "translate" && ctx.targetLang.isNotEmpty()) put("targetLang", ctx.targetLang)
        }
        // 选当前最优端点；连接失败时记录，供后续选择备用端点。
        val base = EndpointManager.pickRequestBase()
        val request = Request.Builder()
            .url("$base/v1/refine")
            .addHeader("Authorization", "Bearer $token")
            .let { AuthClient.addDeviceHeaders(it) }
            .addHeader("Accept", "text/event-stream")
            .post(payload.toString().toRequestBody(JSON))
            .build()

        // Only an IOException from execute is recorded as a connect failure, and it is rethrown
        // unchanged to the caller.
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            EndpointManager.noteConnectFailure(base)
            throw e
        }

        // use closes the response on every path, including the exceptions thrown inside this
        // block.
        response.use { resp ->
            EndpointManager.noteSuccess(base)
            // Any non-2xx code throws. A 4xx body is logged first, cut to 300 characters, and a
            // failed body read cannot hide the HTTP error.
            if (!resp.isSuccessful) {
                if (resp.code in 400..499) {
                    val body = runCatching { resp.body?.string().orEmpty() }.getOrDefault("").take(300)
                    Log.e(TAG, "润色被服务端拒绝 ${resp.code}，请求体不合法：$body")
                }
                throw IllegalStateException("server_refine_http_${resp.code}")
            }
            val source = resp.body?.source() ?: throw IllegalStateException("server_refine_empty")
            val acc = StringBuilder()
            var finalText = ""
            var provider = "" // 命中的真实模型（通过 onProvider 回调）
            // The loop runs until readUtf8Line returns null at end of stream; lines that are not
            // data frames are skipped.
            while (true) {
                val line = source.readUtf8Line() ?: break
                val frame = parseRefineFrame(line) ?: continue
                // A later non-empty finalText or provider overwrites an earlier one, so the last
                // value sent wins.
                if (frame.finalText.isNotEmpty()) finalText = frame.finalText
                if (frame.provider.isNotEmpty()) provider = frame.provider
                if (frame.content.isNotEmpty()) {
                    acc.append(frame.content)
                    onDelta(frame.content)
                }
            }
            // With deltas "Hel" and "lo" and no finalText, the result is "Hello". If any frame
            // carried finalText "Hi", "Hi" is returned, though onDelta has already seen "Hel" and
            // "lo".
            val result = finalText.ifEmpty { acc.toString() }
            // A whitespace-only result is treated like a missing body and throws the same error.
            if (result.isBlank()) throw IllegalStateException("server_refine_empty")
            // onProvider fires at most once, after the stream ends, and only if some frame named a
            // provider.
            if (provider.isNotEmpty()) onProvider(provider)
            return result.trim()
        }
    }

    /** 本地兜底：只去首尾空白。 */
    fun localFallback(raw: String): String = raw.trim()

    companion object {
        private const val TAG = "AiRewriter"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        val SERVER_SCENE_MODES = setOf("chat", "email", "note", "document", "command", "rewrite", "translate")

        /** 把任务映射到服务端 sceneMode：translate 直传，其余为 chat。 */
        fun sceneModeOf(task: String): String = when (task) {
            "translate" -> "translate"
            else -> "chat"
        }

        /**
         * 把后端返回的 provider key 映射成面向用户的可读模型名。
         * 对未知值直接回显原串；空串返回空（不展示）。
         */
        fun polishProviderLabel(provider: String): String {
            // Matching ignores case, but an unmatched value is returned in its original case.
            val p = provider.lowercase()
            return when {
                p.isEmpty() -> ""
                // Branch order matters: a key such as "qwen-ft" is caught here before the more
                // general qwen check below.
                p.contains("qwen-ft") || p.contains("qwen3.5-27b") || p.contains("qwen3-8b") -> "Qwen3.5-27B(v8.5)"
                p.contains("doubao") || p.contains("volc") || p.contains("ark") -> "Doubao-Seed2.0Lite（M8.1）"
                p.contains("deepseek") -> "DeepSeek"
                p.contains("qwen") || p.contains("dashscope") -> "千问"
                else -> provider
            }
        }

        /**
         * 解析一行 SSE（`data: {...}`）。非数据行/空行/[DONE]/坏 JSON 返回 null。
         */
        fun parseRefineFrame(line: String): RefineFrame? {
            // For example, "  data: [DONE]" trims to the data "[DONE]" and returns null, while a
            // data line holding only finalText gives a frame whose content and provider are empty.
            val l = line.trim()
            if (!l.startsWith("data:")) return null
            val data = l.substring(5).trim()
            if (data.isEmpty() || data == "[DONE]") return null
            val obj = runCatching { JSONObject(data) }.getOrNull() ?: return null
            // Content is read from choices[0].delta.content. A missing path or a JSON null content
            // yields an empty string, not the text "null".
            val delta = obj.optJSONArray("choices")?.optJSONObject(0)
                ?.optJSONObject("delta")?.takeUnless { it.isNull("content") }?.optString("content").orEmpty()
            // optString returns an empty string when the key is absent, so an empty field means
            // the frame did not carry it.
            val ft = obj.optString("finalText")
            val prov = obj.optString("provider")
            return RefineFrame(delta, ft, prov)
        }

        data class RefineFrame(val content: String, val finalText: String, val provider: String)
    }
}
