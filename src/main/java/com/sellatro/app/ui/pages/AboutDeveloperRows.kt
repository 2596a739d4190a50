/*
 * Renders the about-page rows for company, developer and version, plus a developer-options row
 * shown only while devUnlocked is true. Tapping the version row hands ctx and the shared tap
 * counter, hint and unlock states to tapVersion, so the unlock logic lives outside this composable
 * and the caller owns all three states.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sellatro.app.BuildConfig
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.AboutDeveloperRows(
    ctx: Context,
    onOpenDeveloper: () -> Unit,
    devUnlocked: MutableState<Boolean>,
    taps: MutableIntState,
    tapHint: MutableState<String>,
) {
    SettingsRow("开发公司") { Text("示例科技有限公司", color = DS.textSub, fontSize = 14.sp) }
    DSDivider(DSSpace.lg)
    SettingsRow("开发人") { Text("示例开发者", color = DS.text, fontSize = 15.sp,
        fontWeight = FontWeight.Medium) }
    DSDivider(DSSpace.lg)
    SettingsRow("软件版本", onClick = { tapVersion(ctx, devUnlocked, taps, tapHint) }) {
        Text(BuildConfig.VERSION_NAME, color = DS.textSub, fontSize = 14.sp)
    }
    // Reading devUnlocked.value here makes this composable recompose when it changes, so the
    // developer-options row appears as soon as the state turns true.
    if (devUnlocked.value) {
        DSDivider(DSSpace.lg)
        SettingsRow("开发者选项", onClick = onOpenDeveloper) { Text("›", color = DS.textSub, fontSize = 18.sp) }
    }
}
