/*
 * Wraps the account backend's JSON endpoints (email code login and binding, feedback, quota,
 * entitlement, preferences, profile) as blocking calls that return parsed results or throw. Every
 * public method builds a path and body and goes through get, post or delete. These pick a base URL
 * from EndpointManager, add a Bearer header when given a token, add device headers, and hand off
 * to execute. execute reports that same base back to EndpointManager and turns non-2xx replies
 * into ApiException. The internal parse helpers fill defaults for missing fields.
 */
package com.sellatro.app.store

import android.os.Build
import com.sellatro.app.voice.EndpointManager
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 账号/授权客户端：邮箱验证码登录、邮箱绑定、反馈、额度、权益与偏好等接口。
 */
object AuthClient {

    private val JSON = "application/json; charset=utf-8".toMediaType()

    // TokenRenewal 拦截器负责 token 续期
    private val http = OkHttpClient.Builder()
        .addInterceptor(TokenRenewal.interceptor)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** 发送邮箱登录验证码 */
    fun sendCode(email: String) {
        post("/v1/auth/email/send-code", JSONObject().put("email", email).put("purpose", "login"))
    }

    /**
     * 校验验证码并登录。
     * inviteCode：可选邀请码，非空白时去掉首尾空白后随请求提交。
     */
    fun verify(email: String, code: String, inviteCode: String = ""): LoginResult {
        val body = JSONObject().put("email", email).put("code", code).put("purpose", "login")
        if (inviteCode.isNotBlank()) body.put("inviteCode", inviteCode.trim())
        // No token is sent here, so withDevice = true is what attaches the fingerprint and model
        // headers to the login request.
        val o = post("/v1/auth/email/verify", body, withDevice = true)
        // The entered email is passed so parseLogin can fall back to it when the response's user
        // has no primaryEmail.
        return parseLogin(o, email)
    }

    /**
     * 发送桌面端连接链接到当前账号邮箱，返回服务端给出的邮箱。认证走 Bearer。
     */
    fun sendDesktopLink(token: String): String {
        val o = post("/v1/desktop/send-link", JSONObject().put("source", "home"), token)
        // optString yields "" when the response has no email field, so callers never get null.
        return o.optString("email")
    }

    /** 已登录用户发送「绑定邮箱」验证码 */
    fun sendBindCode(email: String) {
        post("/v1/auth/email/send-code", JSONObject().put("email", email).put("purpose", "bind"))
    }

    /** 绑定邮箱：校验验证码。返回新 token，为空时返回 null */
    fun bindEmail(token: String, email: String, code: String): String? {
        val o = post(
            "/v1/auth/email/verify",
            JSONObject().put("email", email).put("code", code).put("purpose", "bind"),
            token = token
        )
        // An absent or empty accessToken maps to null.
        return o.optString("accessToken").ifEmpty { null }
    }

    /**
     * 提交帮助与反馈。token 为空时不带登录态；contact、appVersion 为空则不提交。
     * 总是带设备 header。
     */
    fun submitFeedback(
        token: String, category: String, content: String, contact: String, appVersion: String
    ) {
        val body = JSONObject().put("category", category).put("content", content)
            .put("platform", "android")
        if (contact.isNotEmpty()) body.put("contact", contact)
        if (appVersion.isNotEmpty()) body.put("appVersion", appVersion)
        // An empty token becomes null, so no Authorization header is sent, yet withDevice = true
        // still adds device headers.
        post("/v1/feedback", body, token = token.ifEmpty { null }, withDevice = true)
    }

    // ─── 反馈「我的回复」───

    data class MyFeedback(
        val id: String,
        val category: String,
        val content: String,
        val status: String,
        val reply: String,
        val repliedAt: String,
        val readAt: String,
        val createdAt: String
    )

    /** 自己的反馈列表 + 未读回复数。 */
    fun myFeedback(token: String): Pair<List<MyFeedback>, Int> {
        val o = get("/v1/feedback/mine", token, withDevice = true)
        val arr = o.optJSONArray("feedback")
        /**
         * A missing "feedback" array gives the range 0 until 0 and an empty list; entries that are
         * not objects are dropped by mapNotNull.
         */
        val list = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
            val f = arr?.optJSONObject(i) ?: return@mapNotNull null
            // 字段值为 "null" 时当作空串
            fun str(k: String): String = f.optString(k).takeIf { it != "null" } ?: ""
            MyFeedback(
                id = str("id"), category = str("category"),
                content = str("content"), status = str("status"),
                reply = str("reply"),
                repliedAt = str("repliedAt"),
                readAt = str("readAt"),
                createdAt = str("createdAt")
            )
        }
        /**
         * unread defaults to 0 when the server omits it.
         */
        return list to o.optInt("unread", 0)
    }

    /** 把自己反馈的回复标记为已读。 */
    fun markFeedbackRead(token: String) {
        post("/v1/feedback/read", JSONObject(), token = token, withDevice = true)
    }

    /** 删除自己的单条反馈。 */
    fun deleteFeedback(token: String, id: String) {
        post("/v1/feedback/delete", JSONObject().put("id", id), token = token, withDevice = true)
    }

    /**
     * A missing user gives userId "" and the login email; a missing entitlement gives tier "",
     * trialDeviceUsed false and status "active". expiresAt becomes null for blank text or the
     * literal "null". The referral object, possibly null, is delegated to
     * ReferralClient.parseBind.
     */
    internal fun parseLogin(o: JSONObject, email: String): LoginResult {
        val user = o.optJSONObject("user")
        val ent = o.optJSONObject("entitlement")
        return LoginResult(
            accessToken = o.optString("accessToken"),
            userId = user?.optString("id") ?: "",
            email = user?.optString("primaryEmail").orEmpty().ifEmpty { email },
            tier = ent?.optString("tier").orEmpty(),
            trialDeviceUsed = ent?.optBoolean("trialDeviceUsed") ?: false,
            status = ent?.optString("status", "active") ?: "active",
            expiresAt = ent?.optString("expiresAt")?.takeIf { it.isNotBlank() && it != "null" },
            referral = ReferralClient.parseBind(o.optJSONObject("referral"))
        )
    }

    /** 拉取额度状态（GET /v1/quota） */
    fun quota(token: String): QuotaStatus {
        return parseQuota(get("/v1/quota", token))
    }

    internal fun parseQuota(o: JSONObject): QuotaStatus {
        // unlimited is read first because it gates weeklyLimitChars: for an unlimited plan that
        // field is forced to 0 whatever the server sent.
        val unlimited = o.optBoolean("unlimited", false)
        // isNull is true both for a missing key and a JSON null, so freeDaysLeft is -1 in either
        // case; {"freeDaysLeft": 3} gives 3.
        return QuotaStatus(
            planType = o.optString("planType", "free"),
            unlimited = unlimited,
            dailyLimitSec = o.optInt("dailyLimitSec"),
            usedSec = o.optInt("usedSec"),
            remainingSec = o.optInt("remainingSec"),
            weeklyLimitChars = if (unlimited) 0 else o.optInt("weeklyLimitChars"),
            usedChars = o.optInt("usedChars"),
            remainingChars = o.optInt("remainingChars"),
            weekStart = o.optString("weekStart", ""),
            freeAccessEnded = o.optBoolean("freeAccessEnded", false),
            freeDaysLeft = if (o.isNull("freeDaysLeft")) -1 else o.optInt("freeDaysLeft", -1)
        )
    }

    /** 返回会员档位（tier）。 */
    fun entitlement(token: String): String = entitlementInfo(token).tier

    /**
     * 档位 + 设备是否已用过试用（trialDeviceUsed）+ 订阅状态 + 权益到期时间。
     */
    fun entitlementInfo(token: String): EntitlementInfo {
        // get would add device headers anyway because a token is present; withDevice only makes it
        // explicit.
        return parseEntitlement(get("/v1/entitlement", token, withDevice = true))
    }

    // status 缺省为 "active"；expiresAt 为空白或 "null" 时取 null
    internal fun parseEntitlement(o: JSONObject): EntitlementInfo {
        val exp = o.optString("expiresAt").let { if (it.isBlank() || it == "null") null else it }
        return EntitlementInfo(o.optString("tier", ""), o.optBoolean("trialDeviceUsed", false),
                               o.optString("status", "active"), exp)
    }

    /**
     * Each preference falls back to a fixed default when absent: polishFormat "newline", zhVariant
     * "zh-CN", enVariant "en-US".
     */
    fun prefs(token: String): UserPrefs {
        val o = get("/v1/prefs", token)
        return UserPrefs(
            polishFormat = o.optString("polishFormat", "newline"),
            zhVariant = o.optString("zhVariant", "zh-CN"),
            enVariant = o.optString("enVariant", "en-US")
        )
    }

    fun setPref(token: String, key: String, value: String) {
        // The key is used verbatim as the JSON field name, so one call updates a single
        // preference.
        post("/v1/prefs", JSONObject().put(key, value), token)
    }

    /**
     * Returns the raw response object unparsed; pushProfile nests the caller's data under a "data"
     * field.
     */
    fun profile(token: String): JSONObject = get("/v1/profile", token)

    fun pushProfile(token: String, data: JSONObject): JSONObject =
        post("/v1/profile", JSONObject().put("data", data), token)

    // ─── 内部 HTTP 工具 ───

    internal fun get(path: String, token: String?, withDevice: Boolean = false): JSONObject {
        // The chosen base is passed on to execute so success or failure is recorded against the
        // base this request actually used.
        val base = EndpointManager.pickRequestBase()
        val b = Request.Builder().url("$base$path")
        token?.let { b.addHeader("Authorization", "Bearer $it") }
        // A tokenless call without withDevice sends no device headers.
        if (withDevice || token != null) b.deviceHeaders()
        return execute(base, b.build())
    }

    internal fun post(path: String, body: JSONObject, token: String? = null, withDevice: Boolean = false): JSONObject {
        val base = EndpointManager.pickRequestBase()
        val b = Request.Builder().url("$base$path")
            .post(body.toString().toRequestBody(JSON))
        token?.let { b.addHeader("Authorization", "Bearer $it") }
        // 设备 header：withDevice 时无 token 也带，有 token 时总带
        if (withDevice || token != null) b.deviceHeaders()
        return execute(base, b.build())
    }

    /**
     * Unlike get and post, delete always requires a token and always adds device headers.
     */
    internal fun delete(path: String, token: String): JSONObject {
        val base = EndpointManager.pickRequestBase()
        val b = Request.Builder().url("$base$path")
            .delete()
            .addHeader("Authorization", "Bearer $token")
        // 总是带设备 header
        b.deviceHeaders()
        return execute(base, b.build())
    }

    /**
     * Non-extension wrapper for code outside this object; it returns the same builder for
     * chaining.
     */
    internal fun addDeviceHeaders(builder: Request.Builder): Request.Builder = builder.apply { deviceHeaders() }

    internal fun Request.Builder.deviceHeaders() {
        // deviceHeaderPairs returns nothing when DeviceFingerprint.value() is null, but
        // X-Device-Model below is added regardless.
        deviceHeaderPairs(DeviceFingerprint.value()).forEach { (k, v) -> addHeader(k, v) }
        // 设备型号 header
        addHeader("X-Device-Model", deviceModelHeader(Build.MANUFACTURER ?: "", Build.MODEL ?: ""))
    }

    /**
     * 型号以品牌开头时直接用，否则加品牌前缀；结果 URL 编码（空格为 %20），
     * 避免空格和非 ASCII 字符直接进入 HTTP header。
     */
    internal fun deviceModelHeader(manufacturer: String, model: String): String {
        // An empty manufacturer makes startsWith true, so the bare model is used. "Xiaomi" with
        // "Redmi Note 12" gives "Xiaomi Redmi Note 12"; "samsung" with "Samsung SM-S918B" keeps
        // the model because the match ignores case.
        val raw = (if (model.startsWith(manufacturer, ignoreCase = true)) model
                   else "$manufacturer $model").trim()
        // URLEncoder writes spaces as "+" and a literal plus as "%2B", so the replace only touches
        // spaces: "Xiaomi Redmi Note 12" becomes "Xiaomi%20Redmi%20Note%2012".
        return URLEncoder.encode(raw, "UTF-8").replace("+", "%20")
    }

    /** 有指纹时才带 X-Device-Fingerprint + X-Platform，否则不带。 */
    internal fun deviceHeaderPairs(fingerprint: String?): List<Pair<String, String>> =
        if (fingerprint == null) emptyList()
        else listOf(
            "X-Device-Fingerprint" to fingerprint,
            "X-Platform" to "android",
        )

    private fun execute(base: String, req: Request): JSONObject {
        try { http.newCall(req).execute().use { resp ->
            EndpointManager.noteSuccess(base)
            // The body is read once here because both the error path and the success path need it;
            // use closes the response afterwards.
            val text = resp.body?.string().orEmpty()
            // A 401 is thrown as "unauthorized" before the body is parsed, so any server message
            // for it is ignored.
            if (!resp.isSuccessful) {
                // 拦截器处理后仍为 401：登录已过期
                if (resp.code == 401) throw ApiException(
                    "unauthorized", "登录已过期，请重新登录")
                // 错误体 {"error":{"code","message"}}：message 给用户看，code 随异常带出
                val errObj = runCatching { JSONObject(text).optJSONObject("error") }.getOrNull()
                // If the body is not JSON or lacks error.message, the message falls back to the
                // status: a bare 503 yields "网络异常（503）".
                val msg = errObj?.optString("message").orEmpty()
                    .ifEmpty { "网络异常（${resp.code}）" }
                // The exception code is "http_" plus the status, such as "http_409"; the server's
                // error code, or "", goes in the third argument.
                throw ApiException("http_${resp.code}", msg, errObj?.optString("code").orEmpty())
            }
            // A successful response whose body is empty or not a JSON object surfaces as
            // ApiException "bad_body".
            return runCatching { JSONObject(text) }
                .getOrElse { throw ApiException("bad_body", "服务端返回异常") }
        } } catch (e: IOException) {
            // An IOException from the call is recorded as a connect failure for this base, then
            // rethrown unchanged.
            EndpointManager.noteConnectFailure(base)
            throw e
        }
    }
}
