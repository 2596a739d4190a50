/*
 * Keeps the keyboard's Chinese and English variant and its polish-format choice in local
 * preferences, and can overwrite them from the account on a background thread. Reads validate what
 * is stored: zh, en and format each fall back to a default for unknown values.
 */
package com.sellatro.app.store

import android.content.Context

/**
 * 键盘的语言变体与 AI 输出格式偏好：存于本地，可从账户拉取覆盖。
 */
object LangVariantPref {

    const val ZH_CN = "zh-CN"
    const val ZH_TW = "zh-TW"
    const val ZH_HK = "zh-HK"
    const val EN_US = "en-US"
    const val EN_GB = "en-GB"
    const val EN_AU = "en-AU"
    const val EN_CA = "en-CA"

    /** 合法取值；不在其中的退回默认（zh-CN / en-US）。 */
    private val ZH = listOf(ZH_CN, ZH_HK, ZH_TW)
    private val EN = listOf(EN_US, EN_GB, EN_AU, EN_CA)

    const val FMT_PLAIN = "plain"
    const val FMT_NEWLINE = "newline"

    /** 重复刷新的间隔下限。 */
    private const val REFRESH_DEBOUNCE_MS = 3000L

    /**
     * The timestamp is set before the token check, so even a call without a token starts the 3 s
     * window.
     */
    @Volatile private var fetchedAt = 0L

    /**
     * 从账户拉取偏好写入本地。3 秒内重复调用跳过；没有 token 或请求失败则不动。
     */
    fun refreshFromAccount(ctx: Context) {
        val now = System.currentTimeMillis()
        if (now - fetchedAt < REFRESH_DEBOUNCE_MS) return
        fetchedAt = now
        val tok = AccountStore.token(ctx)
        if (tok.isEmpty()) return
        Thread {
            // runCatching swallows a failed fetch and leaves the stored values unchanged. On
            // success all three values are written unvalidated, and the readers apply validation.
            runCatching { AuthClient.prefs(tok) }.onSuccess { p ->
                setZh(ctx, p.zhVariant)
                setEn(ctx, p.enVariant)
                setFormat(ctx, p.polishFormat)
            }
        }.start()
    }

    fun zh(ctx: Context): String {
        val v = prefs(ctx).getString("kb.zhVariant", ZH_CN) ?: ZH_CN
        return if (v in ZH) v else ZH_CN
    }

    fun en(ctx: Context): String {
        val v = prefs(ctx).getString("kb.enVariant", EN_US) ?: EN_US
        return if (v in EN) v else EN_US
    }

    /**
     * Any value other than "plain", including unknown ones, reads as newline.
     */
    fun format(ctx: Context): String =
        if (prefs(ctx).getString("kb.polishFormat", FMT_NEWLINE) == FMT_PLAIN) FMT_PLAIN
        else FMT_NEWLINE

    fun setZh(ctx: Context, v: String) { prefs(ctx).edit().putString("kb.zhVariant", v).apply() }
    fun setEn(ctx: Context, v: String) { prefs(ctx).edit().putString("kb.enVariant", v).apply() }
    fun setFormat(ctx: Context, v: String) { prefs(ctx).edit().putString("kb.polishFormat", v).apply() }
}
