/*
 * Sends a whole PCM recording in one blocking HTTP call and returns a `Result` whose error string
 * is empty on success. `recognize` first rejects a missing token and out-of-range sizes via
 * `LateRecoveryLogic`. It then Base64-encodes the audio, picks a base URL from `EndpointManager`
 * and posts to it. Success or connect failure is reported back to `EndpointManager` for that same
 * base. Response parsing lives in `parseResponse`, which does no IO.
 */
package com.sellatro.app.voice

import android.util.Base64
import android.util.Log
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.TokenRenewal
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * 同步整段识别，POST /v1/asr/recognize。
 *
 * 出错时 Result.error 为：no_token、too_short、too_large、http_x、network、bad_response；
 * 服务端报 timedOut 时为 incomplete_audio。
 */
object OneshotAsrClient {
    private const val TAG = "OneshotAsr"

    data class Result(val text: String, val provider: String, val error: String)

    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Every call goes through `TokenRenewal.interceptor`. The 30-second read timeout bounds how
     * long `recognize` blocks waiting for a reply.
     */
    private val http = OkHttpClient.Builder().addInterceptor(TokenRenewal.interceptor)
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    // 纯函数、无副作用：把 /v1/asr/recognize 的 JSON 解析成 Result，timedOut 转成 "incomplete_audio"。
    internal fun parseResponse(raw: String): Result {
        /**
         * Missing fields become empty strings, and a missing `timedOut` counts as false. Non-JSON
         * input throws `JSONException`, which `recognize` maps to "bad_response".
         */
        val o = JSONObject(raw)
        return Result(
            text = o.optString("text"),
            provider = o.optString("provider"),
            error = if (o.optBoolean("timedOut")) "incomplete_audio" else "",
        )
    }

    /** pcm = 16bit PCM 裸流，以 Base64 连同采样率一起发送。 */
    fun recognize(token: String, pcm: ByteArray, sampleRate: Int = 16000): Result {
        if (token.isEmpty()) return Result("", "", "no_token")
        // 客户端先挡过短/过大的音频
        when (LateRecoveryLogic.sendable(pcm.size, sampleRate)) {
            LateRecoveryLogic.Sendable.TOO_SHORT -> return Result("", "", "too_short")
            LateRecoveryLogic.Sendable.TOO_LARGE -> return Result("", "", "too_large")
            LateRecoveryLogic.Sendable.OK -> Unit
        }
        val body = JSONObject()
            .put("audioB64", Base64.encodeToString(pcm, Base64.NO_WRAP))
            .put("sampleRate", sampleRate)
        // 请求基址由端点管理选取
        val base = EndpointManager.pickRequestBase()
        val req = Request.Builder().url("$base/v1/asr/recognize")
            .addHeader("Authorization", "Bearer $token").let { AuthClient.addDeviceHeaders(it) }
            .post(body.toString().toRequestBody(JSON)).build()
        return try {
            http.newCall(req).execute().use { resp ->
                if (resp.code !in 200..299) {
                    Log.w(TAG, "整段识别 http ${resp.code}")
                    // Non-2xx replies return without touching `EndpointManager`. So a 503 yields
                    // "http_503" and is not counted as a connect failure.
                    return Result("", "", "http_${resp.code}")
                }
                parseResponse(resp.body?.string() ?: "").also {
                    // Only a reply without `timedOut` counts as success for this base.
                    if (it.error.isEmpty()) EndpointManager.noteSuccess(base)
                }
            }
        } catch (e: IOException) {
            // The failure is charged to the same base that was used for this request.
            EndpointManager.noteConnectFailure(base)
            Log.w(TAG, "整段识别失败: ${e.message}"); Result("", "", "network")
        }
        catch (e: JSONException) {
            Log.w(TAG, "整段识别响应不是预期 JSON: ${e.message}")
            Result("", "", "bad_response")
        }
    }
}
