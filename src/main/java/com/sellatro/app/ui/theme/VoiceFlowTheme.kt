/*
 * Wraps content in a Material 3 theme built from the design-system colors for light or dark mode,
 * and exposes those colors and the current UI language code to descendants through composition
 * locals. The language code is read once through AppleUiLanguage, then kept in Compose state. A
 * SharedPreferences listener rewrites that state when the "settings.uiLanguage" key changes, so
 * readers of LocalAppleLanguage recompose. The listener lives only as long as the effect for the
 * current context.
 */
package com.sellatro.app.ui.theme

import android.content.SharedPreferences
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * SellaTro 主题入口。
 *
 * 同时把 [LocalDSColors] 注入到 [CompositionLocalProvider]，
 * 让子 composable 可以取当前主题色。
 */
@Composable
fun VoiceFlowTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val colors = dsColors(darkTheme)
    // 监听 UI 语言偏好变化 → 重新 provide LocalAppleLanguage
    val ctx = LocalContext.current
    // remember keeps this value across recompositions, so after the first read only the listener
    // below changes it.
    var language by remember { mutableStateOf(AppleUiLanguage.code(ctx)) }
    // Keyed on ctx: if the context changes, the old listener is unregistered and a new one is
    // attached to that context's preferences.
    DisposableEffect(ctx) {
        val prefs = ctx.getSharedPreferences("voiceflow_prefs", android.content.Context.MODE_PRIVATE)
        // Other keys are ignored. The code is re-read through AppleUiLanguage rather than from the
        // changed preference value, and assigning the state triggers recomposition.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "settings.uiLanguage" -> language = AppleUiLanguage.code(ctx)
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering here pairs with the registration above, so a disposed theme stops
        // receiving changes.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Both branches set the same roles. Only the base palette for unlisted roles differs between
    // dark and light. Primary and error come from fixed DS values; the rest follow the
    // mode-specific colors.
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = DS.accent,
            onPrimary = Color.White,
            background = colors.pageBG,
            onBackground = colors.label,
            surface = colors.cardBG,
            onSurface = colors.label,
            surfaceVariant = colors.chipBG,
            onSurfaceVariant = colors.secondaryLabel,
            error = DS.danger,
            outline = colors.separator,
        )
    } else {
        lightColorScheme(
            primary = DS.accent,
            onPrimary = Color.White,
            background = colors.pageBG,
            onBackground = colors.label,
            surface = colors.cardBG,
            onSurface = colors.label,
            surfaceVariant = colors.chipBG,
            onSurfaceVariant = colors.secondaryLabel,
            error = DS.danger,
            outline = colors.separator,
        )
    }
    CompositionLocalProvider(
        LocalDSColors provides colors,
        LocalAppleLanguage provides language,
    ) {
        // bodyLarge, bodyMedium and labelLarge share 17sp/22sp, while bodySmall and labelMedium
        // use 13sp/18sp. Text styles not listed keep Material defaults.
        MaterialTheme(
            colorScheme = scheme,
            typography = Typography(
                bodyLarge = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, letterSpacing = 0.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                bodyMedium = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, letterSpacing = 0.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                bodySmall = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, letterSpacing = 0.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                labelLarge = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, letterSpacing = 0.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
                labelMedium = TextStyle(fontSize = 13.sp, lineHeight = 18.sp, letterSpacing = 0.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
            ),
            content = content,
        )
    }
}
