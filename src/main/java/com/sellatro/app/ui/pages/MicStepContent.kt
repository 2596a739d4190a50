/*
 * Draws the onboarding step for the microphone permission: a title, a hero that takes the leftover
 * column height, a note after a denial, the current hint, and one button. The button's action
 * depends on micGranted and micDenied.value, checked in that order, so a granted permission wins
 * even while micDenied is still true.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextAlign
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

/** Microphone permission step. */
@Composable
internal fun ColumnScope.MicStepContent(
    micGranted: Boolean,
    focus: FocusManager,
    softwareKeyboard: SoftwareKeyboardController?,
    step: MutableIntState,
    ctx: Context,
    micDenied: MutableState<Boolean>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    hint: MutableState<String>,
) {
    OnbPageTitle(
        "允许使用麦克风",
        "只在你点麦克风时收音，\n键盘收起就停。",
    )
    OnbMicHero(micGranted, Modifier.fillMaxWidth().weight(1f))
    // The note shows only in the same state as the settings button below: denied and not yet
    // granted.
    if (micDenied.value && !micGranted) {
        AppleLabel(
            "系统里关掉了麦克风权限,点下面去设置打开。",
            modifier = Modifier.fillMaxWidth().padding(bottom = DSSpace.md),
            color = DS.secondaryLabel,
            fontSize = DSFont.caption,
            textAlign = TextAlign.Center,
        )
    }
    OnbHint(hint.value)
    if (micGranted) {
        // The lambda is remembered and reused across recompositions until focus, softwareKeyboard
        // or step changes, and it passes 3 to go.
        val advanceMic = remember(focus, softwareKeyboard, step) {
            { go(focus, softwareKeyboard, step, hint, 3) }
        }
        OnbInkButton("下一步", onClick = advanceMic)
    } else if (micDenied.value) {
        // Permission was denied before: send the user to the app's system settings
        val openSettings = remember(ctx) { { openAppSettings(ctx, hint) } }
        OnbInkButton("去设置开启", onClick = openSettings)
    } else {
        // This branch runs only when the permission is neither granted nor marked denied, so a
        // first tap requests it through the launcher.
        val requestMicClick = remember(micDenied, ctx, micPermission) {
            { requestMic(micPermission, micDenied, ctx, hint) }
        }
        OnbInkButton("允许", onClick = requestMicClick)
    }
}
