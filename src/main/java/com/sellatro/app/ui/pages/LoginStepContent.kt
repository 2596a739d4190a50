/*
 * Renders the login step of an onboarding flow as a section inside a parent column. A brand block
 * takes the leftover height, followed by either the email, code and invite input stack or a
 * one-line signed-in status, and then a hint and one primary button. Every input and flag arrives
 * as a constructor-held Compose state. The composable reads those values on each recomposition and
 * writes back through its input lambdas. The network and navigation work is handed to sendCode,
 * login and go, which receive the same state holders.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AccountInfo
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope

/**
 * The Login content ([ColumnScope] receiver): the brand block pushes the fields to the
 * lower half and hides while the keyboard is shown. Uses the page's sendCode/go/login
 * actions.
 */
internal class LoginStepContent(
    private val kbShown: Boolean,
    private val signedIn: Boolean,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val scope: CoroutineScope,
    private val invite: InviteCodeInput,
    private val ctx: Context,
    private val focus: FocusManager,
    private val softwareKeyboard: SoftwareKeyboardController?,
    private val stepState: MutableIntState,
    private val countdownState: MutableIntState,
    private val busyState: MutableState<Boolean>,
    private val hintState: MutableState<String>,
    private val account: AccountInfo,
    private val justSignedInState: MutableState<Boolean>,
    private val refreshState: MutableIntState,
) {
    /**
     * Must be called from a Column, because the weight modifier on the brand block needs
     * ColumnScope. kbShown hides the brand block and shortens the invite note, while signedIn
     * picks which of the two branches is drawn.
     */
    @Composable
    fun ColumnScope.Content() {
        // layout: brand block takes the remaining height (weight — pushes the
        // login stack below).
        OnbBrandBlock(!kbShown, Modifier.fillMaxWidth().weight(1f))
        // login stack (not signed in): email pill, code + send pill, invite pill
        // with the helper line beneath it; hint; 登录. Fields are 56dp tall.
        if (!signedIn) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = DSSpace.md),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Reading the value here subscribes this scope to email changes. Typed input is
                // cut to 64 characters, so pasting 70 characters keeps the first 64.
                val email = emailState.value
                // Each change lambda is remembered and keyed on its state holder, so the same
                // instance is reused across recompositions until the holder itself changes.
                OnbPillField(
                    email,
                    remember(emailState) { { v: String -> emailState.value = v.take(64) } },
                    "请输入邮箱",
                    KeyboardType.Email,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                        .background(DS.cardBG, RoundedCornerShape(28.dp)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val code = codeState.value
                    // Non-digits are dropped first and the result is then capped at six
                    // characters. For example, "12a34 567" becomes "1234567" and then "123456".
                    OnbPillField(
                        code,
                        remember(codeState) { { v: String -> codeState.value = v.filter { c -> c.isDigit() }.take(6) } },
                        "验证码",
                        KeyboardType.NumberPassword,
                        modifier = Modifier.weight(1f),
                    )
                    // While the countdown is positive the chip shows the remaining seconds, such
                    // as 42 giving "42 秒" in the tertiary colour. At 0 it shows the send label.
                    // The chip is clickable only when the countdown is exactly 0 and no request is
                    // busy.
                    val countdown = countdownState.intValue
                    AppleLabel(
                        text = when {
                            countdown > 0 -> "${countdown} 秒"
                            else -> "获取验证码"
                        },
                        font = DSFont.caption,
                        color = if (countdown > 0) DS.tertiaryLabel else DS.label,
                        weight = FontWeight.Medium,
                        modifier = Modifier.padding(end = DSSpace.sm)
                            .background(DS.chipBG, RoundedCornerShape(19.dp))
                            .clickable(
                                enabled = countdown == 0 && !busyState.value,
                                onClick = remember(emailState, scope) {
                                    { sendCode(scope, emailState, hintState, countdownState, busyState) }
                                },
                            )
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                        .background(DS.cardBG, RoundedCornerShape(28.dp)),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Every edit is passed unchanged to invite.onChange together with the
                    // coroutine scope. The field displays whatever invite.code holds afterwards.
                    OnbPillField(
                        invite.code,
                        remember(invite, scope) { { v: String -> invite.onChange(v, scope) } },
                        "好友邀请码（选填）",
                        KeyboardType.Text,
                        modifier = Modifier.weight(1f),
                    )
                    // The badge appears only when invite.state equals 1, and any other value
                    // leaves the pill without it.
                    if (invite.state == 1) {
                        InviteValidBadge(modifier = Modifier.padding(end = DSSpace.sm))
                    }
                }
                // helper line under the invite pill
                if (!kbShown || invite.state != 0) {
                    // Shown when the keyboard is hidden or when invite.state is non-zero. It is
                    // limited to one line while the keyboard is up and to three otherwise, so the
                    // helper text takes less room above the keyboard.
                    InviteNoteLine(
                        invite,
                        Modifier.fillMaxWidth().padding(horizontal = 22.dp),
                        linesVisible = if (kbShown) 1 else 3,
                    )
                }
            }
        } else {
            // signed in: a single status line
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = DSSpace.md),
                horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppleIcon(
                    Icons.Filled.Check,
                    null,
                    modifier = Modifier.size(13.dp),
                    tint = OnbGreen,
                )
                // Shows the account email, or the nickname when the email is an empty string.
                AppleLabel(
                    text = "已登录 " + account.email.ifEmpty { account.nickname },
                    font = DSFont.caption,
                    color = OnbGreen,
                    maxLines = 1,
                )
            }
        }
        // The hint is drawn in both branches, below the stack or status line and above the button.
        OnbHint(hintState.value)
        if (!signedIn) {
            // The label switches to the busy text while busyState is true. The click lambda
            // captures the state holders rather than their values, so login always sees the
            // current email and code without the lambda being rebuilt.
            OnbInkButton(
                if (busyState.value) "登录中…" else "登录",
                remember(emailState, codeState, scope, invite, ctx, focus, softwareKeyboard) {
                    {
                        login(
                            scope, emailState, busyState, hintState, codeState,
                            invite, ctx, focus, softwareKeyboard, justSignedInState, refreshState,
                        )
                    }
                },
            )
        } else {
            // Once signed in, the button calls go with 2 as its last argument, passing the focus
            // manager, the keyboard controller and the step and hint states.
            OnbInkButton("下一步", remember(focus, softwareKeyboard, stepState) { { go(focus, softwareKeyboard, stepState, hintState, 2) } })
        }
    }
}
