package com.sellatro.app.store

import android.content.Context
import android.util.Log
import com.sellatro.app.voice.EndpointManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Keeps the account token alive past its TTL. Runs in two complementary modes:
 *
 *  - Proactive, debounced to once per [PROACTIVE_GAP_MS] (10 min): an outgoing
 *    request carrying a token older than [TTL_MS] renews on its way out.
 *  - Reactive: a 401 from the PRIMARY server triggers one refresh and a single
 *    retry with the renewed token.
 *
 * On success the replacement token is handed to [sink]. On
 * [RefreshOutcome.Rejected] (a trusted 401/404 from the server) the sink is
 * invalidated.
 */
class TokenRenewal internal constructor(
    /** Supplies the persistence sink; null disables renewal. */
    private val sink: () -> TokenSink?,
    /** Calls the server's refresh endpoint for [token]. */
    private val refresher: (token: String) -> RefreshOutcome,
    /** Limits the active-token swap to the primary server. */
    private val isPrimary: (HttpUrl) -> Boolean = ::isPrimaryHost,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    private val lock = Any()

    /** Clock time of the last proactive renewal slot taken. */
    private var lastProactiveAt = 0L
    private var lastFailToken = ""
    private var lastFailAt = 0L

    /** old access token -> the token it was renewed to; keeps the 8 most recent. */
    private val renewedTo = object : LinkedHashMap<String, String>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 8
    }

    /** Renews expiring tokens on the way out and retries a primary 401 once with a renewed token. */
    val interceptor: Interceptor = Interceptor { chain ->
        var request = chain.request()
        val header = bearerOf(request)
        // The refresh call itself must not recurse into the reactive path.
        if (header == null || request.url.encodedPath == REFRESH_PATH) {
            return@Interceptor chain.proceed(request)
        }

        var sentToken = header
        if (expired(header) && takeProactiveSlot()) {
            val renewed = heal(header)
            if (renewed.isNotEmpty()) {
                sentToken = renewed
                request = withToken(request, renewed)
            }
        }

        val response = chain.proceed(request)
        adoptHeader(sentToken, request.url, response)

        val body = request.body
        if (response.code == 401 &&
            isPrimary(request.url) &&
            (body == null || !body.isOneShot())
        ) {
            val renewed = heal(sentToken)
            if (renewed.isNotEmpty() && renewed != sentToken) {
                response.close()
                request = withToken(request, renewed)
                val retry = chain.proceed(request)
                adoptHeader(renewed, request.url, retry)
                return@Interceptor retry
            }
        }
        response
    }

    /**
     * Single-flight renewal of [failed]: returns the token to use going
     * forward (empty when none), clearing the session if the server rejects it.
     */
    fun heal(failed: String): String {
        if (failed.isEmpty()) return ""
        val sink = sink() ?: return ""
        return synchronized(lock) {
            latestOf(failed)?.let { return@synchronized it }
            if (sink.current() != failed) return@synchronized "" // stale or cleared
            if (failed == lastFailToken && clock() - lastFailAt < FAIL_BACKOFF_MS) {
                return@synchronized ""
            }
            when (val result = refresher(failed)) {
                is RefreshOutcome.Renewed -> {
                    renewedTo[failed] = result.token
                    sink.replace(failed, result.token)
                    Log.i(TAG, "access token renewed")
                    result.token
                }
                RefreshOutcome.Rejected -> {
                    Log.w(TAG, "refresh rejected, clearing session")
                    sink.invalidate(failed)
                    ""
                }
                RefreshOutcome.Failed -> {
                    lastFailToken = failed
                    lastFailAt = clock()
                    ""
                }
            }
        }
    }

    /** A request went out with [sentToken]; adopt whatever renewed token echoed back. */
    private fun adoptHeader(sentToken: String, url: HttpUrl, response: Response) {
        val renewed = response.header(HEADER)?.trim().orEmpty()
        if (renewed.isEmpty() || renewed == sentToken || !isPrimary(url)) return
        val sink = sink() ?: return
        synchronized(lock) {
            renewedTo[sentToken] = renewed
            if (sink.replace(sentToken, renewed)) {
                Log.i(TAG, "access token renewed by header")
            }
        }
    }

    /** Follow the renewal chain old -> new -> newer to the freshest token. */
    private fun latestOf(token: String): String? {
        var cur = renewedTo[token] ?: return null
        repeat(8) { cur = renewedTo[cur] ?: return cur }
        return cur
    }

    private fun takeProactiveSlot(): Boolean = synchronized(lock) {
        val now = clock()
        if (now - lastProactiveAt >= PROACTIVE_GAP_MS) {
            lastProactiveAt = now
            true
        } else {
            false
        }
    }

    /** Whether [token] has aged past [TTL_MS]. False when the `iat` is unreadable. */
    internal fun expired(token: String, now: Long = clock()): Boolean {
        val issuedAt = issuedAtMs(token)
        return issuedAt > 0 && now - issuedAt >= TTL_MS
    }

    /**
     * Whether to proactively swap: the token is [RENEW_AFTER_MS] old.
     * A token without a readable `iat` counts as due immediately.
     */
    internal fun renewDue(token: String, now: Long = clock()): Boolean {
        val issuedAt = issuedAtMs(token)
        return issuedAt <= 0 || now - issuedAt >= RENEW_AFTER_MS
    }

    /**
     * Fire-and-forget renewal on a background thread. No-op unless a sink is
     * wired, it holds a token that is due and the proactive debounce allows it.
     */
    fun renewIfDueAsync() {
        val sink = sink() ?: return
        val token = sink.current().orEmpty()
        if (token.isEmpty() || !renewDue(token) || !takeProactiveSlot()) return
        Thread({ runCatching { heal(token) } }, "token-renew").start()
    }

    private fun withToken(request: Request, token: String): Request =
        request.newBuilder().header("Authorization", "Bearer $token").build()

    companion object {
        private const val TAG = "TokenRenewal"

        /** Response header carrying a renewed token. */
        const val HEADER = "x-refreshed-token"

        /** Server endpoint that mints a fresh token from a still-valid one. */
        const val REFRESH_PATH = "/v1/auth/refresh"

        /** Token age after which it is treated as expired (about 30 days). */
        const val TTL_MS = 2_591_940_000L

        /** Token age after which it is proactively renewed: 7 days. */
        const val RENEW_AFTER_MS = 7 * 24 * 60 * 60 * 1000L

        /** At most one proactive renewal per this window. */
        const val PROACTIVE_GAP_MS = 10 * 60 * 1000L

        /** Do not re-POST refresh for the same token within this window. */
        const val FAIL_BACKOFF_MS = 30_000L

        private val JSON = "application/json; charset=utf-8".toMediaType()

        @Volatile private var appCtx: Context? = null

        private val refreshHttp = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()

        /** App-wide instance over [AccountSink] and the live refresh endpoint. */
        val shared = TokenRenewal(
            sink = { appCtx?.let { AccountSink(it) } },
            refresher = ::callRefresh,
        )

        /** Wire the app-wide interceptor with an application context. */
        fun init(ctx: Context) {
            appCtx = ctx.applicationContext
        }

        /** The app-wide renewal interceptor. */
        val interceptor: Interceptor get() = shared.interceptor

        /** Renew the account token in the background when it is due. */
        fun renewIfDue(ctx: Context) {
            init(ctx)
            shared.renewIfDueAsync()
        }

        /** Fire-and-forget heal of [failedToken] on a background thread. */
        fun healAsync(failedToken: String) {
            if (failedToken.isEmpty()) return
            Thread({ runCatching { shared.heal(failedToken) } }, "token-heal").start()
        }

        /** Token `iat` (issued-at) as epoch millis, or 0 when unreadable. */
        fun issuedAtMs(token: String): Long = runCatching {
            val payload = token.split('.').getOrNull(1) ?: return 0L
            val json = String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)
            val sec = JSONObject(json).optLong("iat", 0L)
            if (sec > 0) sec * 1000 else 0L
        }.getOrDefault(0L)

        /** The bearer token a request carries, if any. */
        internal fun bearerOf(req: Request): String? {
            val auth = req.header("Authorization") ?: return null
            if (!auth.startsWith("Bearer ", ignoreCase = true)) return null
            return auth.substring(7).trim().takeIf { it.isNotEmpty() }
        }

        private fun isPrimaryHost(url: HttpUrl): Boolean =
            url.host == EndpointManager.primaryBase().toHttpUrlOrNull()?.host

        /**
         * POST $base/v1/auth/refresh with [token]; falls back to the backup host
         * on a transport failure (backup answers are never trusted as proof of
         * token death, so they only ever yield [RefreshOutcome.Renewed] or Failed).
         */
        private fun callRefresh(token: String): RefreshOutcome {
            val primary = EndpointManager.primaryBase()
            return try {
                refreshAt(primary, token, trustRejection = true)
            } catch (e: IOException) {
                Log.w(TAG, "refresh primary unreachable: ${e.javaClass.simpleName}")
                runCatching { refreshAt(EndpointManager.backupBase(), token, trustRejection = false) }
                    .getOrDefault(RefreshOutcome.Failed)
            }
        }

        @Throws(IOException::class)
        private fun refreshAt(base: String, token: String, trustRejection: Boolean): RefreshOutcome {
            val req = AuthClient.addDeviceHeaders(
                Request.Builder()
                    .url("$base$REFRESH_PATH")
                    .post("{}".toRequestBody(JSON))
                    .addHeader("Authorization", "Bearer $token"),
            ).build()
            refreshHttp.newCall(req).execute().use { resp ->
                return outcomeOf(resp.code, resp.body?.string().orEmpty(), trustRejection)
            }
        }

        /** Map a refresh response to an outcome; only trusted 401/404 means dead. */
        internal fun outcomeOf(code: Int, body: String, trustRejection: Boolean = true): RefreshOutcome = when {
            code in 200..299 -> {
                val token = runCatching { JSONObject(body).optString("accessToken") }.getOrNull()
                if (token.isNullOrBlank() || token == "null") {
                    RefreshOutcome.Failed
                } else {
                    RefreshOutcome.Renewed(token)
                }
            }
            (code == 401 || code == 404) && trustRejection -> RefreshOutcome.Rejected
            else -> RefreshOutcome.Failed
        }
    }
}
