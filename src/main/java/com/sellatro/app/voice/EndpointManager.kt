package com.sellatro.app.voice

import android.content.Context

/**
 * 网关端点选择：主端点与备份端点之间自动切流。
 *
 * 两个根地址（无结尾斜杠，调用方自己拼 "/v1/..."）在 [init] 时从系统属性 [BASES_PROPERTY] 读取：
 * `"<主端点>[,<备份端点>]"`，没有备份时备份即主端点；没有设置时为空，不会发出任何请求到臆造的主机。
 *
 * 主端点连续 2 次握手失败、或 3 次「握手通但流不起来」、或 3 次「慢但没死」，切到备份端点；
 * 在备份端点上每分钟放一次请求探主端点，探通了自动切回。调试演练（[isDebugForceBackup]）
 * 让本次运行的所有请求都走备份线路，不放探测。调用来自 OkHttp 线程和定时器，状态都在锁内读写。
 */
object EndpointManager {
    const val BASES_PROPERTY = "sellatro.api.bases"
    /** Origin that stands in for every fixed outside host the code names (see [cdn]); unset = the real hosts. */
    const val CDN_PROPERTY = "sellatro.cdn.base"

    private const val CONNECT_FAILS_TO_SWITCH = 2
    private const val SERVICE_FAILS_TO_SWITCH = 3
    private const val SLOW_HITS_TO_SWITCH = 3
    private const val PROBE_INTERVAL_MS = 60_000L
    /** Service failures and slow hits further apart than this start a new streak. */
    private const val STREAK_WINDOW_MS = 5 * 60_000L
    /** A setup is slow when it takes this many times the baseline, and at least [SLOW_MIN_MS]. */
    private const val SLOW_FACTOR = 3.0
    private const val SLOW_MIN_MS = 1_500L
    /** Setups measured before the baseline is trusted for slow detection. */
    private const val BASELINE_MIN_SAMPLES = 3

    private val state = EndpointState()
    private var primary = ""
    private var backup = ""
    private var appContext: Context? = null

    /** The clock; tests move it forward. */
    internal var now: () -> Long = System::currentTimeMillis

    fun init(ctx: Context) = synchronized(state) {
        appContext = ctx.applicationContext
        val bases = System.getProperty(BASES_PROPERTY).orEmpty()
            .split(',').map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }
        primary = bases.getOrElse(0) { "" }
        backup = bases.getOrElse(1) { primary }
        switchTo("primary")
        state.debugForceBackup = false
        state.latencyBaselineMs = 0.0
        state.latencySamples = 0
    }

    fun primaryBase(): String = synchronized(state) { primary }

    fun backupBase(): String = synchronized(state) { backup }

    fun onBackup(): Boolean = synchronized(state) { state.endpoint == "backup" }

    fun isDebugForceBackup(): Boolean = synchronized(state) { state.debugForceBackup }

    /** The base the next request goes to; while on backup, primary about once a minute as a probe. */
    fun pickRequestBase(): String = synchronized(state) {
        when {
            state.debugForceBackup -> backup
            state.endpoint == "primary" -> primary
            now() - state.lastProbeAt >= PROBE_INTERVAL_MS -> {
                state.lastProbeAt = now()
                primary
            }
            else -> backup
        }
    }

    /** [url] of a fixed outside host, moved onto [CDN_PROPERTY]'s origin when that is set: `https://h/p` → `<origin>/h/p`. */
    fun cdn(url: String): String {
        val origin = System.getProperty(CDN_PROPERTY).orEmpty().trim().trimEnd('/')
        return if (origin.isEmpty()) url else origin + "/" + url.substringAfter("://")
    }

    /** The websocket origin of an http(s) base. */
    fun wsBaseOf(base: String): String = when {
        base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
        base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
        else -> base
    }

    /** The TCP/TLS handshake with [base] went through. */
    fun noteConnectOk(base: String) = synchronized(state) {
        if (base == primary) state.consecutiveFails = 0
    }

    /**
     * [base] answered. [setupMs] is the time from connect to a started stream (−1 when unknown);
     * it feeds the latency baseline, and setups far above it count as "slow but alive".
     */
    fun noteSuccess(base: String, setupMs: Long = -1L) = synchronized(state) {
        if (base != primary) return@synchronized
        state.consecutiveFails = 0
        if (state.endpoint == "backup") {
            switchTo("primary")
            return@synchronized
        }
        if (setupMs < 0) return@synchronized
        val baseline = state.latencyBaselineMs
        if (state.latencySamples >= BASELINE_MIN_SAMPLES && setupMs >= maxOf(baseline * SLOW_FACTOR, SLOW_MIN_MS.toDouble())) {
            val t = now()
            state.slowHits = if (t - state.lastSlowAt <= STREAK_WINDOW_MS) state.slowHits + 1 else 1
            state.lastSlowAt = t
            if (state.slowHits >= SLOW_HITS_TO_SWITCH) switchTo("backup")
        } else {
            state.latencySamples++
            state.latencyBaselineMs = baseline + (setupMs - baseline) / minOf(state.latencySamples, 10)
        }
    }

    /** Connecting to [base] failed (transport error or handshake refused). */
    fun noteConnectFailure(base: String) = synchronized(state) {
        if (base != primary || state.endpoint != "primary") return@synchronized
        state.consecutiveFails++
        state.lastFailAt = now()
        if (state.consecutiveFails >= CONNECT_FAILS_TO_SWITCH) switchTo("backup")
    }

    /** The handshake with [base] went through but the stream never started, or was cut at once. */
    fun noteServiceFailure(base: String) = synchronized(state) {
        if (base != primary || state.endpoint != "primary") return@synchronized
        val t = now()
        state.serviceFails = if (t - state.lastServiceFailAt <= STREAK_WINDOW_MS) state.serviceFails + 1 else 1
        state.lastServiceFailAt = t
        if (state.serviceFails >= SERVICE_FAILS_TO_SWITCH) switchTo("backup")
    }

    private fun switchTo(endpoint: String) {
        state.endpoint = endpoint
        state.consecutiveFails = 0
        state.serviceFails = 0
        state.slowHits = 0
        // The first probe of primary waits a full interval after the switch.
        state.lastProbeAt = if (endpoint == "backup") now() else 0L
    }
}
