/*
 * Renders the email sign-in screen and drives its two-step flow: the user first requests a
 * one-time code for an email address, then submits the email, a six-digit code and the invite
 * input to log in. Both requests run on the IO dispatcher from a coroutine scope tied to the
 * composition. One shared busy flag disables the send and login controls while either request is
 * running. On a successful login, acceptEmailLogin stores the account and updates entitlement and
 * trial state, showReferralNote runs next, and only then is onLoggedIn called.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AccountInfo
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.ApiException
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.LoginResult
import com.sellatro.app.store.ReferralClient
import com.sellatro.app.store.TrialNotice
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.components.BrandMark
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Read once when the file's top-level values are initialised and interpolated into the footer
 * text, so the shown weekly limit is the free plan's limit at that moment.
 */
private val FREE_WEEK_CHARS = UsageStats.weeklyCharLimit("free")

@Composable
fun LoginGatePage(onLoggedIn: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Seconds left before another code can be requested; 0 means the send button is enabled.
    var cooldown by remember { mutableIntStateOf(0) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // The same invite state object feeds the invite field, its note line and the login request, so
    // all three see the same value.
    val invite = rememberInviteCodeInput()

    // Keyed on cooldown, so each decrement restarts the effect and schedules the next one. Setting
    // it to 60 ticks down to 0 over about a minute, and at 0 the effect does nothing, which stops
    // the chain.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }

    // Validates and normalises the email, then requests a code and starts the resend cooldown on
    // success.
    fun sendCode() {
        val normalizedEmail = email.trim().lowercase()
        // Only the presence of '@' is checked, so "a@" passes here and any stricter validation
        // happens in the request.
        if (!normalizedEmail.contains("@")) {
            errorMsg = "请输入有效邮箱"
            return
        }
        // Set before launching, so a second tap cannot start a parallel request while this one
        // runs.
        busy = true
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                sendCodeResult(normalizedEmail)
            }
            // Cleared before branching on the result, so both success and failure re-enable the
            // controls.
            busy = false
            r.onSuccess { errorMsg = null; cooldown = 60 }
            r.onFailure { errorMsg = it.userMessage() }
        }
    }

    // Unlike sendCode, the email is not checked for '@' here; only the code length is validated
    // locally.
    fun login() {
        val e = email.trim().lowercase()
        val c = code.trim()
        // CodeField already keeps only digits and caps input at 6, so this rejects short input,
        // e.g. typing "12a34" leaves "1234" (length 4) and shows the error.
        if (c.length != 6) {
            errorMsg = "请输入 6 位验证码"
            return
        }
        busy = true
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                // runCatching turns an exception thrown by loginResult into a failure Result, so
                // errors reach onFailure instead of crashing the coroutine.
                runCatching { loginResult(e, c, invite) }
            }
            busy = false
            r.onSuccess {
                // The account is saved and entitlement updated before onLoggedIn is called, and
                // the referral toast uses the same result.
                acceptEmailLogin(ctx, it)
                showReferralNote(ctx, it)
                errorMsg = null
                onLoggedIn()
            }
            r.onFailure { errorMsg = it.userMessage() }
        }
    }

    // imePadding together with the scrolling column keeps the fields reachable when the soft
    // keyboard takes up part of the screen.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(DS.systemBackground)
            .imePadding()
    ) {
        // Compact vertical spacing and a smaller logo are used when the screen is under 700dp tall
        // or text is scaled above 1.15, e.g. a 640dp-high screen gets a 72dp logo instead of 96dp.
        val tightHeight = maxHeight < 700.dp || LocalDensity.current.fontScale > 1.15f
        // Below 360dp width, or with text scaled above 1.25, the code field and send button are
        // stacked vertically instead of sharing a row.
        val stackCodeRow = maxWidth < 360.dp || LocalDensity.current.fontScale > 1.25f
        val pageHorizontal = if (maxWidth < 320.dp) 16.dp else 28.dp

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Spacer(Modifier.height(if (tightHeight) 20.dp else 48.dp))

            BrandMark(
                size = if (tightHeight) 72.dp else 96.dp,
                corner = if (tightHeight) 17.dp else 22.dp,
            )
            Text("流声", color = DS.label, fontSize = DSFont.stat, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp))
            Text("AI 语音输入法 · 邮箱登录后开始使用", color = DS.secondaryLabel,
                fontSize = DSFont.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = pageHorizontal, vertical = 4.dp))

            // 表单
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pageHorizontal)
                    .padding(top = if (tightHeight) 18.dp else 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // 邮箱
                FieldBox {
                    TextField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = {
                            Text(
                                "邮箱",
                                color = DS.tertiaryLabel,
                                fontSize = DSFont.row
                            )
                        },
                        singleLine = true,
                        colors = transparentField(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // 验证码 + 发送按钮
                if (stackCodeRow) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // In the stacked layout the field takes the full width and the button is
                        // aligned to the end below it.
                        CodeField(code, { code = it }, Modifier.fillMaxWidth())
                        SendCodeButton(
                            cooldown = cooldown,
                            busy = busy,
                            onClick = ::sendCode,
                            modifier = Modifier.align(Alignment.End),
                        )
                    }
                } else {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Weight 1f lets the field fill the space the send button leaves at its
                        // natural width.
                        CodeField(code, { code = it }, Modifier.weight(1f))
                        SendCodeButton(
                            cooldown = cooldown,
                            busy = busy,
                            onClick = ::sendCode,
                        )
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    FieldBox {
                        InviteCodeField(input = invite)
                    }
                    InviteNoteLine(
                        input = invite,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }

                // 登录 CTA
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(DS.action)
                        .clickable(enabled = !busy, onClick = { login() })
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner also appears while a code is being sent, because both actions
                    // share the busy flag.
                    if (busy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = DS.systemBackground,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "登录 / 注册",
                            color = DS.systemBackground,
                            fontSize = DSFont.row,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // Shows the latest validation or request error below the button; it is cleared on
                // any successful send or login.
                errorMsg?.let {
                    Text(
                        it,
                        color = DS.danger,
                        fontSize = DSFont.caption
                    )
                }
            }

            // The footer text that follows embeds FREE_WEEK_CHARS in its trial description.
            Spacer(Modifier.height(if (tightHeight) 28.dp else 64.dp))

            // 底部提示
            Text(
                "首次登录自动创建账号 · 送 15 天 Pro + 15 天免费版（每周 $FREE_WEEK_CHARS 字）\n与鸿蒙、iOS、Mac、Windows 版共用账号、会员和额度",
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = if (tightHeight) 12.dp else 28.dp)
            )
        }
    }
}

@Composable
private fun CodeField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    FieldBox(modifier) {
        TextField(
            value = value,
            onValueChange = { onValueChange(it.filter { c -> c.isDigit() }.take(6)) },
            placeholder = {
                Text(
                    "6 位验证码",
                    color = DS.tertiaryLabel,
                    fontSize = DSFont.row
                )
            },
            singleLine = true,
            colors = transparentField(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Label shows the remaining seconds while cooling down, e.g. cooldown 42 gives "重发(42s)". The
 * button is clickable only when not busy and cooldown is 0, and it is greyed out in any other
 * state.
 */
@Composable
private fun SendCodeButton(
    cooldown: Int,
    busy: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Text(
        if (cooldown > 0) "重发($cooldown" + "s)" else "发送验证码",
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(DS.label.copy(alpha = 0.05f))
            .clickable(enabled = !busy && cooldown == 0, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 18.dp),
        color = if (busy || cooldown > 0) DS.tertiaryLabel else DS.label,
        fontSize = DSFont.row,
        fontWeight = FontWeight.Medium,
        maxLines = 1
    )
}

/**
 * Gives the email, code and invite fields the same rounded, lightly tinted background.
 */
@Composable
private fun FieldBox(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(DS.label.copy(alpha = 0.05f))
    ) { content() }
}

/**
 * Clears the TextField's own container and indicator colours so the FieldBox background and
 * rounded shape show through.
 */
@Composable
private fun transparentField() = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent
)

/**
 * Saves the account, then hands the result to Entitlement and refreshes it, then updates the trial
 * notice, in that order.
 */
fun acceptEmailLogin(ctx: Context, r: LoginResult) {
    AccountStore.save(
        ctx,
        AccountInfo(
            userId = r.userId,
            nickname = r.email.substringBefore('@'),
            email = r.email,
            accessToken = r.accessToken,
        ),
    )
    Entitlement.acceptLogin(ctx, r)
    // force = true is passed because this refresh directly follows a fresh login.
    Entitlement.refreshFromAccount(ctx, force = true)
    TrialNotice.update(ctx, r.trialDeviceUsed)
}

fun showReferralNote(ctx: Context, r: LoginResult) {
    val note = ReferralClient.bindNote(r.referral)
    // A toast is shown only when bindNote returns text; an empty note shows nothing.
    if (note.isNotEmpty()) {
        Toast.makeText(ctx, note, Toast.LENGTH_LONG).show()
    }
}

/**
 * Returns the same text as userMessage under a separate name.
 */
fun Throwable.loginUserMessage(): String = userMessage()

