/*
 * Adapts TokenSink to AccountStore, so token reads, compare-and-swap renewal and conditional
 * clearing run under AccountStore's lock.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * `TokenSink` 实现：把 AT 读写直接透传到 [AccountStore]。无状态。
 */
internal class AccountSink(private val ctx: Context) : TokenSink {
    override fun current(): String = AccountStore.token(ctx)
    override fun replace(old: String, new: String): Boolean = AccountStore.replaceToken(ctx, old, new)
    override fun invalidate(failed: String) = AccountStore.clearTokenIf(ctx, failed)
}
