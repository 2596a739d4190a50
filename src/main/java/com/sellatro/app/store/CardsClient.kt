/*
 * Wraps the card endpoints for listing, activating, redeeming, surrendering and deleting cards
 * over one shared OkHttp client. All five public calls go through request. It picks a base URL
 * from EndpointManager, adds the Bearer token and device headers, and returns the parsed JSON
 * reply. Any received HTTP response reports the base as working. An IOException marks it as
 * failing and is rethrown. Non-2xx statuses become ApiException, and 401 gets its own fixed
 * message.
 */
package com.sellatro.app.store

import com.sellatro.app.voice.EndpointManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * 次卡 HTTP 客户端。鉴权 = Bearer access token。
 */
object CardsClient {
  private val JSON = "application/json; charset=utf-8".toMediaType()
  private val http = OkHttpClient.Builder()
    .addInterceptor(TokenRenewal.interceptor)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

  /** 列出账号名下全部次卡。 */
  fun list(token: String): List<CardSummary> {
    val o = request("/v1/cards", "GET", token)
    // A reply without a "cards" array gives an empty list. optString returns "" for missing
    // fields, so an absent redeemedAt or expiresAt becomes null.
    val arr = o.optJSONArray("cards") ?: return emptyList()
    return (0 until arr.length()).map { i ->
      val c = arr.getJSONObject(i)
      CardSummary(
        id = c.optString("id"),
        code = c.optString("code"),
        grantDays = c.optInt("grantDays"),
        source = c.optString("source"),
        status = c.optString("status"),
        tier = c.optString("tier"),
        redeemedAt = c.optString("redeemedAt").takeIf { it.isNotEmpty() },
        expiresAt = c.optString("expiresAt").takeIf { it.isNotEmpty() })
    }
  }

  /** 激活自有未用次卡 → 叠加 Pro 天数。 */
  fun activate(cardId: String, token: String): CardActivateResult =
    toActivateResult(request("/v1/cards/$cardId/activate", "POST", token))

  /** 用兑换码（含他人赠码）→ 叠加 Pro 天数。 */
  fun redeem(code: String, token: String): CardActivateResult =
    toActivateResult(request("/v1/cards/redeem", "POST", token, JSONObject().put("code", code)))

  /** 放弃次卡，返回被作废天数。 */
  fun surrender(cardId: String, token: String): Int =
    request("/v1/cards/$cardId/surrender", "POST", token).optInt("cancelledDays", 0)

  /** 删除自有未用次卡。 */
  fun delete(cardId: String, token: String) {
    request("/v1/cards/$cardId", "DELETE", token)
  }

  /**
   * When tier is absent it defaults to "pro", and an empty expiresAt is mapped to null.
   */
  private fun toActivateResult(json: JSONObject) = CardActivateResult(
    tier = json.optString("tier", "pro"),
    grantDays = json.optInt("grantDays"),
    expiresAt = json.optString("expiresAt").ifEmpty { null })

  private fun request(path: String, method: String, token: String, body: JSONObject? = null): JSONObject {
    val base = EndpointManager.pickRequestBase()
    val req = Request.Builder().url(base + path)
      .addHeader("Authorization", "Bearer $token")
      .also { AuthClient.addDeviceHeaders(it) }
      .apply {
        // Any method other than GET or DELETE is sent as POST. A null body is posted as "{}", so
        // activate and surrender send an empty JSON object.
        when (method) {
          "GET" -> get()
          "DELETE" -> delete()
          else -> post((body ?: JSONObject()).toString().toRequestBody(JSON))
        }
      }
      .build()
    return try {
      http.newCall(req).execute().use { resp ->
        EndpointManager.noteSuccess(base)
        val text = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
          // The 401 check comes before parsing the body, so an expired login always yields the
          // same message.
          if (resp.code == 401) throw ApiException("unauthorized", "登录已过期，请重新登录")
          // The message comes from error.message. A non-JSON body or an empty message falls back
          // to text built from the status code, so status 500 shows "网络异常（500）".
          val msg = runCatching {
            JSONObject(text).optJSONObject("error")?.optString("message")
          }.getOrNull()
          throw ApiException("http_${resp.code}", msg?.takeIf { it.isNotEmpty() } ?: "网络异常（${resp.code}）")
        }
        // A 2xx body that is not JSON, such as an empty DELETE reply, becomes an empty object.
        // Callers then get their opt* defaults instead of an exception.
        runCatching { JSONObject(text) }.getOrDefault(JSONObject())
      }
    } catch (e: IOException) {
      // A connection-level IOException marks the base as failing before it is rethrown to the
      // caller.
      EndpointManager.noteConnectFailure(base)
      throw e
    }
  }
}
