package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant

/**
 * Membership entitlement of the logged-in account, cached in prefs so the UI can read it synchronously.
 *
 * tier ∈ {"", "free", "pro", "ultra"}:
 *  - ""    = unknown (not logged in, not loaded yet, or cached for another account).
 *  - "free"= logged in, no active membership.
 *  - "pro"/"ultra" = active membership.
 */
internal object Entitlement {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
    /**
     * Tickets come from begin(); results from a ticket are applied only while accepts() still
     * passes for the current token.
     */
    private val gate = MembershipRequestGate()
    /**
     * These two are the 3-second debounce state for refreshFromAccount and are read and written
     * only under this object's lock.
     */
    private var lastRefreshAt = 0L
    private var lastRefreshToken = ""

    @Synchronized
    fun tier(ctx: Context): String {
        // No logged-in (token empty) => we know nothing, so report unknown, NOT "free".
        val account = AccountStore.get(ctx)
        if (account.accessToken.isEmpty()) return ""
        val p = prefs(ctx)
        // A membership cache belongs to the account that fetched it. Treat a mismatch as unknown until refresh.
        if (p.getString("entAccountId", null) != account.userId) return ""
        return MembershipSnapshot(
            tier = p.getString("entTier", "") ?: "",
            status = p.getString("entStatus", "active") ?: "",
            expiresAt = p.getString("entExpiresAt", null),
        ).effectiveTier()
    }

    @Synchronized
    fun expiresAtMs(ctx: Context): Long? {
        // An expiry is reported only for a paid tier. A stored value that is not an ISO-8601
        // instant yields null instead of throwing.
        if (tier(ctx) !in setOf("pro", "ultra")) return null
        val raw = prefs(ctx).getString("entExpiresAt", null) ?: return null
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
    }

    /** A trustworthy tier is known once logged in; before that it's "". */
    fun loaded(ctx: Context) = tier(ctx).isNotEmpty()
    /**
     * "ultra" counts as Pro, so Pro-gated features also unlock for Ultra.
     */
    fun isPro(ctx: Context) = tier(ctx) in setOf("pro", "ultra")
    fun isUltra(ctx: Context) = tier(ctx) == "ultra"
    // Style switching stays allowed until the tier is known; after that only for Pro.
    fun canSwitchPolishStyle(loaded: Boolean, isPro: Boolean) = !loaded || isPro

    /** Server reported the free-tier period has ended. */
    fun freePeriodOver(ctx: Context): Boolean = tier(ctx) == "free" && prefs(ctx).getBoolean("freePeriodOver", false)
    /** Free days left for Free; -1 for paid tiers / unknown. */
    fun freeDaysLeft(ctx: Context): Int = if (tier(ctx) == "free") prefs(ctx).getInt("freeDaysLeft", -1) else -1

    @Synchronized internal fun accountChanged(ctx: Context) {
        // Invalidating the gate makes any refresh still in flight drop its result rather than
        // write the old account's data.
        gate.invalidate()
        // Resetting the debounce lets the first refresh for the new account run at once.
        lastRefreshAt = 0L
        lastRefreshToken = ""
        clearQuota(ctx)
        prefs(ctx).edit()
            .remove("entAccountId").remove("entTier")
            .remove("entStatus").remove("entExpiresAt").apply()
        TrialNotice.update(ctx, false)
    }
    /**
     * Keeps the debounce and the in-flight tickets attached to the same session under its renewed
     * token.
     */
    @Synchronized internal fun tokenRenewed(old: String, new: String) {
        gate.renew(old, new)
        if (lastRefreshToken == old) lastRefreshToken = new
    }

    private fun clearQuota(ctx: Context) {
        UsageStats.clearServerSnapshot(ctx)
        prefs(ctx).edit().remove("freePeriodOver").remove("freeDaysLeft").apply()
    }
    @Synchronized internal fun acceptLogin(ctx: Context, result: LoginResult) {
        // A login result is applied only if its token is still the stored one, so a late result
        // for a replaced session is ignored.
        if (
            result.accessToken.isNotEmpty() &&
            AccountStore.token(ctx) == result.accessToken
        ) {
            gate.invalidate()
            applyInfo(
                ctx,
                EntitlementInfo(
                    result.tier,
                    result.trialDeviceUsed,
                    result.status,
                    result.expiresAt,
                ),
            )
        }
    }
    private fun applyInfo(ctx: Context, info: EntitlementInfo) {
        val p = prefs(ctx)
        val snapshot = info.snapshot()
        // Compare before overwriting. Any change in tier, status or expiry discards the cached
        // quota.
        if (
            p.getString("entTier", "") != snapshot.tier ||
            p.getString("entStatus", "active") != snapshot.status ||
            p.getString("entExpiresAt", null) != snapshot.expiresAt
        ) {
            clearQuota(ctx) // never show a previous account's quota after a membership change
        }
        // The userId stamp makes tier() report unknown once a different account is logged in.
        p.edit().putString("entAccountId", AccountStore.get(ctx).userId)
            .putString("entTier", snapshot.tier)
            .putString("entStatus", snapshot.status)
            .putString("entExpiresAt", snapshot.expiresAt).apply()
        TrialNotice.update(ctx, info.trialDeviceUsed)
    }

    data class RefreshResult(val info: EntitlementInfo, val quota: QuotaStatus?)

    /** fetchInfo/fetchQuota default to the AuthClient calls. */
    internal fun refresh(
        ctx: Context,
        expectedToken: String? = null,
        fetchInfo: (String) -> EntitlementInfo = AuthClient::entitlementInfo,
        fetchQuota: (String) -> QuotaStatus = AuthClient::quota,
    ): RefreshResult? {
        /**
         * The token check and the ticket are taken under the lock, while the network calls run
         * outside it.
         */
        val ticket = synchronized(this) {
            val token = AccountStore.token(ctx)
            if (token.isEmpty() || (expectedToken != null && token != expectedToken)) return null
            gate.begin(token)
        }
        val info = try {
            fetchInfo(ticket.token)
        } catch (failure: Exception) {
            invalidateUnauthorized(ctx, ticket, failure)
            // Rethrow after a possible clear so callers still see the failure.
            throw failure
        }
        synchronized(this) {
            // Drop the result if the account, token or gate changed while fetchInfo ran.
            if (!gate.accepts(ticket, AccountStore.token(ctx))) return null
            applyInfo(ctx, info)
        }

        /**
         * A quota failure is not fatal. The info is already applied and quota comes back null.
         */
        val quota = runCatching { fetchQuota(ticket.token) }
            .onFailure { invalidateUnauthorized(ctx, ticket, it) }
            .getOrNull()
        synchronized(this) {
            if (!gate.accepts(ticket, AccountStore.token(ctx))) return null
            quota?.let {
                UsageStats.saveServerSnapshot(
                    ctx,
                    it.usedChars,
                    it.weeklyLimitChars,
                    it.weekStart,
                )
                // This reads the tier written just above by applyInfo. Non-free tiers store -1,
                // matching freeDaysLeft().
                val free = tier(ctx) == "free"
                prefs(ctx).edit().putBoolean("freePeriodOver", free && it.freeAccessEnded)
                    .putInt("freeDaysLeft", if (free) it.freeDaysLeft else -1).apply()
            }
        }
        return RefreshResult(info, quota)
    }
    private fun invalidateUnauthorized(
        ctx: Context,
        ticket: MembershipRequestGate.Ticket,
        failure: Throwable,
    ) {
        if (failure is ApiException && failure.code == "unauthorized") synchronized(this) {
            // If the token moved while the stale request was outside the lock, do not clear the new
            // account. If it is still current, drop the cached entitlement.
            if (gate.accepts(ticket, AccountStore.token(ctx))) {
                // Calling this under the lock is fine because @Synchronized uses the same
                // reentrant monitor.
                accountChanged(ctx)
            }
        }
    }

    /**
     * Re-pull the entitlement from the account server on a background thread. Repeated calls for
     * the same token within 3 seconds are skipped unless forced. No-op when logged out.
     */
    fun refreshFromAccount(ctx: Context, force: Boolean = false) {
        // Use the application context so the background thread never holds an Activity.
        val app = ctx.applicationContext
        val token: String
        synchronized(this) {
            token = AccountStore.token(app)
            val now = System.currentTimeMillis()
            // For example, calls at t and t+2,000 ms with the same token run once, while a call at
            // t+3,000 ms runs again.
            if (
                token.isEmpty() ||
                (!force && token == lastRefreshToken && now - lastRefreshAt < 3_000)
            ) {
                return
            }
            // The stamp is set before the fetch, so a failed fetch still suppresses retries for 3
            // s unless forced.
            lastRefreshToken = token
            lastRefreshAt = now
        }
        TokenRenewal.renewIfDue(app) // renew the token if it is due
        Thread({
            // Failures are swallowed here. An "unauthorized" failure has already cleared the
            // entitlement inside refresh.
            runCatching { refresh(app, token) }
        }, "membership-refresh").start()
    }

    /**
     * Fires when an entitlement pref ("ent*") or the free-period-over flag changes, or when prefs are cleared.
     */
    fun listen(ctx: Context, changed: () -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            // The freePeriodOver write must repaint the quota bar too.
            if (key == null || key.startsWith("ent") || key == "freePeriodOver") changed()
        }
        // SharedPreferences keeps listeners only weakly, so callers must hold the returned
        // reference until stopListening.
        prefs(ctx).registerOnSharedPreferenceChangeListener(l)
        return l
    }
    fun stopListening(ctx: Context, l: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs(ctx).unregisterOnSharedPreferenceChangeListener(l)
    }
}
