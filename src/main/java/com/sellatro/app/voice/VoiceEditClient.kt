/*
 * Sends the selected original text and a spoken instruction to the server's /v1/llm/edit endpoint
 * as one user chat message, and returns the rewritten sentence. edit builds the body with
 * buildUserContent, takes a base URL from EndpointManager, adds device headers through AuthClient
 * and makes a blocking OkHttp call. Any HTTP response marks the base reachable, while an
 * IOException reports a connect failure. Network and JSON errors come back as a Result with an
 * error code instead of being thrown.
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
import org.json.JSONException
import org.json.JSONObject

/**
 * 「语音修改/改写选中文字」HTTP 客户端（改写模式）。
 *
 * 把「选中的原文句子 + 用户语音指令」一次性发给服务端，改写后返回。
 * 客户端只发一条 user 消息，不发 system。
 *
 * 同步阻塞调用，**必须在后台线程**调。
 */
object VoiceEditClient {
    private const val TAG = "VoiceEdit"
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Timeouts of 6 s connect and 9 s read bound each blocking edit call; a timeout is an
     * IOException and ends as "network".
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TokenRenewal.interceptor)
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(9, TimeUnit.SECONDS)
        .build()

    data class Result(
        val text: String,       // 改写后的新句子（空 = 失败）
        val error: String,      // 失败原因：""/no_token/network/http_xxx/bad_response
        val provider: String,   // 服务端返回的供应方（诊断用）
        val ms: Long,           // 请求总耗时（毫秒）
    )

    /**
     * 同步阻塞：原文 + 指令改写。勿在主线程调！token 为空直接返回失败。
     */
    fun edit(token: String, original: String, instruction: String): Result {
        val t0 = System.currentTimeMillis()
        fun elapsed() = System.currentTimeMillis() - t0
        // Checked before the request is built, so an empty token never reaches the network or
        // EndpointManager.
        if (token.isEmpty()) return Result("", "no_token", "", elapsed())

        // user 正文把「原文 + 指令」用固定标签拼起来；{temperature:0} 要确定性改写。
        val body = JSONObject().apply {
            put("messages", JSONArray().put(
                JSONObject().put("role", "user").put("content", buildUserContent(original, instruction))))
            put("temperature", 0)
            put("stream", false)
        }
        val base = EndpointManager.pickRequestBase()
        val req = AuthClient.addDeviceHeaders(
            Request.Builder().url("$base/v1/llm/edit")
                .addHeader("Authorization", "Bearer $token"),
        ).post(body.toString().toRequestBody(JSON)).build()

        return try {
            http.newCall(req).execute().use { resp ->
                EndpointManager.noteSuccess(base) // 端点连通，记为可用
                // Runs after noteSuccess, so a 500, for example, still marks the endpoint
                // reachable but returns error "http_500".
                if (resp.code !in 200..299) {
                    Log.w(TAG, "edit http ${resp.code}")
                    return Result("", "http_${resp.code}", "", elapsed())
                }
                // A missing body becomes an empty string, which fails parsing on the next line and
                // ends as bad_response.
                val raw = resp.body?.string().orEmpty()
                val json = JSONObject(raw)
                // 标准 OpenAI 包络：choices[0].message.content；另带 provider 字段。
                val text = json.optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                    ?.optString("content")
                    .orEmpty()
                // Well-formed JSON without the choices path gives empty text with an empty error,
                // so callers must also treat empty text as failure.
                Result(text, "", json.optString("provider"), elapsed())
            }
        } catch (e: IOException) {
            EndpointManager.noteConnectFailure(base) // IOException 记为端点连接失败
            Log.w(TAG, "edit failed: ${e.message}")
            Result("", "network", "", elapsed())
        } catch (e: JSONException) {
            // No EndpointManager call here, because a response arrived and noteSuccess already
            // ran.
            Log.w(TAG, "edit bad json: ${e.message}")
            Result("", "bad_response", "", elapsed())
        }
    }

    /**
     * 把原文与指令拼成发给服务端的 user 正文。
     *
     * 顺序固定为【原文】→【指令】。
     */
    fun buildUserContent(original: String, instruction: String): String =
        "【原文】" + original + "\n【指令】" + instruction
}
