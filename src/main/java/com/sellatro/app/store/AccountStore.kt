/*
 * Persists the signed-in account in one private SharedPreferences file and serializes token and
 * identity changes by locking on Entitlement. Writes that change the user or token notify
 * Entitlement inside that lock. replaceToken and clearTokenIf act only when the stored token still
 * equals the caller's, so a stale caller cannot overwrite or erase a newer token.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 账号凭证存储（SharedPreferences）。`accessToken` 与身份字段存于同一份 prefs；
 * 所有写操作都在 [Entitlement] 锁内进行。
 */
object AccountStore {

    private const val PREFS = "voiceflow_account"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 当前云端账号；未登录时各字段为空串 / token 为空（即「未登录」判定）。 */
    fun get(ctx: Context): AccountInfo = prefs(ctx).run {
        AccountInfo(
            getString("userId", "").orEmpty(),
            getString("nickname", "").orEmpty(),
            getString("email", "").orEmpty(),
            getString("accessToken", "").orEmpty()
        )
    }

    /** 落库账号信息。userId 或 accessToken 变化时先通知 [Entitlement.accountChanged]。 */
    fun save(ctx: Context, info: AccountInfo) = synchronized(Entitlement) {
        val old = get(ctx)
        // Only a userId or token change is a boundary; editing just nickname or email skips the
        // notification.
        val boundary = old.userId != info.userId || old.accessToken != info.accessToken
        // Entitlement is notified before the new values are written, while the lock is still held.
        if (boundary) Entitlement.accountChanged(ctx)
        prefs(ctx).edit()
            .putString("userId", info.userId)
            .putString("nickname", info.nickname)
            .putString("email", info.email)
            .putString("accessToken", info.accessToken)
            .apply()
    }

    /** 读当前 AT；无返回空串。 */
    fun token(ctx: Context): String = get(ctx).accessToken

    /** 原子替换 AT：只有当前仍是 [old] 才写，否则返 false。成功后通知 [Entitlement.tokenRenewed]。 */
    fun replaceToken(ctx: Context, old: String, new: String): Boolean {
        synchronized(Entitlement) {
            // Empty values are refused, so this cannot log in from nothing or clear the token;
            // clearing goes through clearTokenIf.
            if (old.isEmpty() || new.isEmpty()) return false
            // Another caller already renewed or cleared the token, so false tells this caller its
            // copy is stale.
            if (token(ctx) != old) return false
            prefs(ctx).edit().putString("accessToken", new).apply()
            Entitlement.tokenRenewed(old, new)
        }
        // Reached only when both checks passed, since the early returns leave from inside the
        // lock.
        return true
    }

    /** 只清「失败那枚」AT；已无登录或当前 AT 已换新时不误清新令牌。 */
    fun clearTokenIf(ctx: Context, failed: String) {
        synchronized(Entitlement) {
            if (failed.isEmpty()) return
            // A mismatch means the token was already replaced, so the newer one is kept.
            if (token(ctx) != failed) return
            // Only the token key is removed; userId and other fields stay, yet isLoggedIn now
            // reports false.
            prefs(ctx).edit().remove("accessToken").apply()
            Entitlement.accountChanged(ctx)
        }
    }

    fun isLoggedIn(ctx: Context): Boolean = token(ctx).isNotEmpty()

    /** 本人的邀请码：邀请概览拉到后记下，登出时随账号一起清掉。 */
    fun getInviteCode(ctx: Context): String = prefs(ctx).getString("inviteCode", "").orEmpty()
    fun setInviteCode(ctx: Context, code: String) = prefs(ctx).edit().putString("inviteCode", code).apply()

    /** 登出：清空账号（含 AT），并通知 [Entitlement.accountChanged]。 */
    fun logout(ctx: Context) = synchronized(Entitlement) {
        // clear() wipes every key in this file, including inviteCode.
        prefs(ctx).edit().clear().apply()
        Entitlement.accountChanged(ctx)
    }
}
