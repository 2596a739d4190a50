package com.sellatro.app.ui.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatro.app.BuildConfig
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSCard

@Composable
fun LazyItemScope.AccountAboutCard(layoutScale: Float, onNavigate: (AppRoute) -> Unit) {
    DSCard(Modifier, 0.dp, layoutScale = layoutScale) {
        // The version text is read from BuildConfig, so it follows the build. Tapping the row only
        // navigates to AppRoute.About.
        SettingsEntry(Icons.Outlined.Info, "关于", layoutScale, "v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})") { onNavigate(AppRoute.About) }
    }
}
