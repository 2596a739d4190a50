package com.sellatro.app.store

import android.content.Context

/**
 * Per-app style preference, keyed by the host app's package name: `appStyle.<pkg>` → [PolishStyle].
 */
object AppStylePref {

    private fun keyOf(bundle: String) = "appStyle.$bundle"

    /** 读该 App 偏好样式；未设置返 null。非法值防御性返 null。 */
    fun read(ctx: Context, bundle: String): PolishStyle? {
        // An empty package name would map to the shared key "appStyle.", so it is ignored.
        if (bundle.isEmpty()) return null
        val raw = prefs(ctx).getString(keyOf(bundle), null) ?: return null
        // An unknown stored key reads as unset rather than throwing.
        return PolishStyle.entries.firstOrNull { it.key == raw }
    }

    /** 记录该 App 使用 [style]。 */
    fun write(ctx: Context, bundle: String, style: PolishStyle) {
        if (bundle.isEmpty()) return
        prefs(ctx).edit().putString(keyOf(bundle), style.key).apply()
    }
}
