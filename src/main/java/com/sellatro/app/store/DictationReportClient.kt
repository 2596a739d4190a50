/*
 * Uploads one dictation record as a JSON POST on a single background thread. report() checks the
 * consent switch and a non-empty account token on the caller's thread, then queues send(). send()
 * de-identifies both texts, cleans the learned terms, builds the body and posts it with a bearer
 * header plus AuthClient's device headers. The base URL comes from EndpointManager, and each
 * attempt is reported back to it as a success or a connect failure. Any exception from send() is
 * swallowed by runCatching in report().
 */
package com.sellatro.app.store

import android.content.Context
import com.sellatro.app.voice.EndpointManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 匿名语料上报客户端 —— 口述/润色完成后把一条语料(已脱敏 + 可选的新词)POST 到
 * `/v1/dictations/report`。行为约束:
 *  · 总闸是 [TrainingConsent.isEnabled];关掉后完全不上传。
 *  · client **先 [Deidentify] 脱敏再发**。
 *  · 走账号 bearer(已登录才上报;未登录直接跳过)。
 *  · 每条带 `eventId`(= 本地 record id)。
 *  · fire-and-forget、异步、不阻塞、失败静默。
 */
object DictationReportClient {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // 带 TokenRenewal 拦截器。
    private val http: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TokenRenewal.interceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // 单线程 daemon 执行器:串行上报,不占主线程。
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "dictation-report").apply { isDaemon = true } }

    /**
     * Formats occurredAt in UTC with a literal Z, so 0 ms becomes 1970-01-01T00:00:00Z; send() is
     * its only user and runs only on the single io thread.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** 上报一条(异步,忽略结果)。本身不阻塞。
     *  [learnedTerms] = 随 metrics 一并上报的新词。 */
    fun report(ctx: Context, record: DictationRecord, learnedTerms: List<String>) {
        if (!TrainingConsent.isEnabled(ctx)) return          // 总闸:关了完全不上传
        val token = AccountStore.token(ctx)
        if (token.isEmpty()) return                          // 未登录 → 不上报
        // 取应用级 Context 交给后台线程
        val appCtx = ctx.applicationContext
        // The executor has one thread, so reports go out one at a time in the order they were
        // queued.
        io.execute { runCatching { send(appCtx, token, record, learnedTerms) } }
    }

    private fun send(ctx: Context, token: String, record: DictationRecord, learnedTerms: List<String>) {
        val recognized = Deidentify.apply(record.recognizedText)   // 先脱敏再发
        val output = Deidentify.apply(record.outputText)
        // 清洗新词:去首尾空白,去掉空串和超过 32 字符的,再去重
        val terms = learnedTerms.map { it.trim() }.filter { it.isNotEmpty() && it.length <= 32 }.distinct()
        if (terms.isEmpty() && output.isEmpty()) return            // 没有新词且输出为空 → 不上报

        // metrics:platform + 新词(有才带)
        val metrics = JSONObject().put("platform", "android")
        if (terms.isNotEmpty()) metrics.put("learnedTerms", JSONArray(terms))

        // Any task other than "translate" is sent as "dictate", and occurredAt is sent as a UTC
        // string rather than millis. durationSec, synced and polishProvider are not included.
        val body = JSONObject()
            .put("eventId", record.id)                    // 事件 id = 本地 record id
            .put("task", if (record.task == "translate") "translate" else "dictate")
            .put("occurredAt", iso.format(Date(record.occurredAt)))
            .put("recognizedText", recognized)
            .put("outputText", output)
            .put("charCount", record.charCount)
            .put("metrics", metrics)

        val base = EndpointManager.pickRequestBase()
        val req = AuthClient.addDeviceHeaders(
            Request.Builder().url("$base/v1/dictations/report").addHeader("Authorization", "Bearer $token")
        ).post(body.toString().toRequestBody(JSON)).build()
        // A connection-level IOException marks the base as failed and is rethrown into report()'s
        // runCatching. A response with any status counts as success, and use closes it.
        try {
            http.newCall(req).execute().use { EndpointManager.noteSuccess(base) }
        } catch (e: java.io.IOException) { EndpointManager.noteConnectFailure(base); throw e }
    }
}
