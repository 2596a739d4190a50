/*
 * Two account pages: binding an email with a mailed code, and sending feedback while listing the
 * user's earlier feedback with replies. Each page keeps its form in remembered Compose state.
 * Network calls run on Dispatchers.IO inside runCatching, and results come back to the page's
 * coroutine scope. There, success updates the form and a status line, while failure turns into a
 * readable message via userMessage. The shared InputBox and PillButton helpers draw the fields and
 * buttons, and validEmail gates both email actions.
 */
package com.sellatro.app.ui.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.ApiException
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Account and support pages:
//  - BindEmailPage → 绑定邮箱
//  - FeedbackPage  → 意见反馈

@Composable
fun BindEmailPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once from AccountStore and re-read only after a successful bind, so the shown email
    // changes when the stored account does, not on every recomposition.
    var account by remember { mutableStateOf(AccountStore.get(ctx)) }
    // With no email bound, the form opens at once and the current-email row is hidden. With one
    // bound, the form stays closed until that row is tapped.
    var editing by remember { mutableStateOf(account.email.isEmpty()) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code may be requested; 0 means the send button may be enabled.
    var cooldown by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }

    // Counts the resend cooldown down once per second.
    LaunchedEffect(cooldown) {
        if (cooldown > 0) {
            delay(1000)
            cooldown -= 1
        }
    }

    // The lambda is remembered per scope but reads email and the other fields through their State
    // delegates, so it always sees current values rather than those from its first composition.
    val onSend: () -> Unit = remember(scope) {
        {
            val e = email.trim()
            when {
                !validEmail(e) -> { status = "请输入正确的邮箱" }
                else -> {
                    // busy is set before launch so the buttons disable at once, even before the
                    // coroutine starts.
                    busy = true
                    scope.launch {
                        // runCatching turns any thrown error into a Result, so a failed request
                        // sets a status message instead of crashing the page.
                        val r = withContext(Dispatchers.IO) { runCatching { AuthClient.sendBindCode(e) } }
                        busy = false
                        r.onSuccess {
                            status = "验证码已发送，请查收邮件（含垃圾箱）"
                            // Starts the 60-second lockout only after the server accepted the
                            // request; a failed send leaves the button usable.
                            cooldown = 60
                        }.onFailure { status = it.userMessage() }
                    }
                }
            }
        }
    }

    val onBind: () -> Unit = remember(scope, ctx) {
        {
            val e = email.trim()
            when {
                !validEmail(e) -> { status = "请输入正确的邮箱" }
                // The field only accepts digits and caps them at six, so this check catches codes
                // that are still too short.
                code.length != 6 -> { status = "请输入 6 位验证码" }
                else -> {
                    busy = true
                    scope.launch {
                        // Read inside the coroutine so the newest stored token is used at the
                        // moment of binding.
                        val token = AccountStore.token(ctx)
                        val r = withContext(Dispatchers.IO) {
                            runCatching { AuthClient.bindEmail(token, e, code) }
                        }
                        busy = false
                        r.onSuccess { returned ->
                            val cur = AccountStore.get(ctx)
                            // If bindEmail returns null, the existing access token is kept; a
                            // returned non-null value replaces it alongside the new email.
                            AccountStore.save(ctx, cur.copy(
                                email = e, accessToken = returned ?: cur.accessToken))
                            // Reloaded from the store rather than built locally, so the page shows
                            // exactly what was saved.
                            account = AccountStore.get(ctx)
                            editing = false
                            // Clearing the inputs and closing the form means a later 更换 tap starts
                            // from empty fields.
                            email = ""
                            code = ""
                            status = "绑定成功"
                        }.onFailure { status = it.userMessage() }
                    }
                }
            }
        }
    }

    PageScaffold(title = "绑定邮箱", onBack = onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(bottom = DSSpace.section),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (account.email.isNotEmpty()) {
                SettingsSection(footer = "在 Mac 等其它设备用这个邮箱登录，共用同一份会员。") {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable {
                                // Toggling also clears status so an old success or error line does
                                // not stay under a reopened or closed form.
                                editing = !editing
                                status = ""
                            }
                            .padding(horizontal = DSSpace.page, vertical = DSSpace.md),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(account.email, modifier = Modifier.weight(1f),
                            color = DS.label, fontSize = DSFont.row)
                        Text(if (editing) "取消" else "更换",
                            color = DS.accent, fontSize = DSFont.row)
                    }
                }
            }
            if (editing) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = DSSpace.page, vertical = DSSpace.lg),
                    verticalArrangement = Arrangement.spacedBy(DSSpace.md),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "绑定邮箱后，可在 Mac 等其他设备用邮箱登录、共用会员。绑定需邮件验证。",
                        color = DS.secondaryLabel, fontSize = DSFont.caption)
                    InputBox(email, { email = it }, "请输入邮箱", KeyboardType.Email)
                    // Code field and send button, side by side.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(modifier = Modifier.weight(1f)) {
                            InputBox(
                                code,
                                { code = it.filter(Char::isDigit).take(6) },
                                "验证码", KeyboardType.NumberPassword,
                            )
                        }
                        PillButton(
                            if (cooldown > 0) "$cooldown 秒" else "获取验证码",
                            enabled = !busy && cooldown == 0,
                            primary = false,
                            onClick = onSend,
                        )
                    }
                    PillButton(
                        if (busy) "绑定中…" else "绑定",
                        enabled = !busy,
                        primary = true,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onBind,
                    )
                }
            }
            if (status.isNotEmpty()) {
                Text(
                    status,
                    modifier = Modifier.padding(
                        horizontal = DSSpace.page + DSSpace.lg, vertical = DSSpace.sm),
                    color = if (status == "绑定成功" || status.startsWith("验证码已发送"))
                        DS.secondaryLabel else DS.danger,
                    fontSize = DSFont.caption,
                )
            }
        }
    }
}

@Composable
fun FeedbackPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Pairs of key sent to the server and label shown on the chip; category holds the key, so it
    // starts on the first pair.
    val categories = listOf("voice" to "语音", "keyboard" to "键盘", "member" to "会员", "other" to "其他")
    var category by remember { mutableStateOf("voice") }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Kept as a State object as well as delegated, so the same status can be handed to
    // deleteFeedbackAction below.
    val statusState = remember { mutableStateOf("") }
    var status by statusState
    // Observable list, so clear and addAll in reload redraw the 我的反馈 section.
    val mine = remember { mutableStateListOf<AuthClient.MyFeedback>() }
    // Id of the expanded feedback row; an empty string means none is open.
    var openId by remember { mutableStateOf("") }

    // Loads the user's own feedback and marks replies as read when there are unread ones.
    suspend fun reload() {
        val token = AccountStore.token(ctx)
        // Without a stored token nothing is fetched and the list keeps whatever it already held.
        if (token.isEmpty()) return
        // A failed fetch gives null from getOrNull, so the old list is left untouched rather than
        // cleared.
        withContext(Dispatchers.IO) { runCatching { AuthClient.myFeedback(token) } }
            .getOrNull()?.let { (list, unread) ->
                mine.clear()
                mine.addAll(list)
                // Marking as read runs only when the server reports unread replies, and any
                // failure of that call is swallowed.
                if (unread > 0) {
                    withContext(Dispatchers.IO) {
                        runCatching { AuthClient.markFeedbackRead(token) }
                    }
                }
            }
    }
    // Keyed on Unit, so the list loads once when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Computed once per page instance; an empty code simply leaves the device part out of the
    // notice below.
    val deviceCode = remember { DeviceFingerprint.code() }
    // Formatted as name then code in brackets, e.g. 1.2.3 (45); the same string is shown and
    // submitted.
    val version = "${com.sellatro.app.BuildConfig.VERSION_NAME} (${com.sellatro.app.BuildConfig.VERSION_CODE})"

    val onSubmit: () -> Unit = remember(scope, ctx, version) {
        {
            // Blank means empty or whitespace only, so a message of spaces is refused before any
            // request.
            if (content.isBlank()) {
                status = "先写点什么再提交"
            } else {
                busy = true
                scope.launch {
                    val token = AccountStore.token(ctx)
                    val r = withContext(Dispatchers.IO) {
                        runCatching {
                            // category, content and contact are read when the request runs, so the
                            // values sent are those current at submit time.
                            AuthClient.submitFeedback(token, category, content, contact, version)
                        }
                    }
                    busy = false
                    r.onSuccess {
                        status = "已收到，谢谢反馈"
                        // Only the message is cleared; category and contact stay for the next
                        // submission.
                        content = ""
                        // Reloads the list in the same coroutine, so the new entry appears after
                        // the server confirms it.
                        reload()
                    }.onFailure { status = it.userMessage() }
                }
            }
        }
    }

    val onCopy = remember(ctx) {
        {
            // Fetches the system clipboard service and places the support address on it as plain
            // text.
            val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("邮箱", "support@feedback.example"))
            status = "邮箱已复制"
        }
    }

    PageScaffold(title = "意见反馈", onBack = onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState())
                .padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "遇到问题或者有想法，直接写在这里。我们会看每一条；留下联系方式就能收到回复。",
                modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.sm),
                color = DS.secondaryLabel, fontSize = DSFont.caption,
            )
            Row(
                modifier = Modifier.padding(horizontal = DSSpace.page),
                horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // One chip per category; the selected one is filled with the accent colour and
                // white text.
                for ((key, label) in categories) {
                    val on = key == category
                    Text(
                        label,
                        modifier = Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (on) DS.accent else DS.chipBG)
                            .clickable { category = key }
                            .padding(horizontal = 14.dp, vertical = 7.dp),
                        color = if (on) Color.White else DS.label,
                        fontSize = DSFont.caption,
                    )
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = DSSpace.page),
                verticalArrangement = Arrangement.spacedBy(DSSpace.md),
                horizontalAlignment = Alignment.Start,
            ) {
                // Input past 2000 characters is cut, so the field never holds more than that.
                InputBox(content, { content = it.take(2000) },
                    "说说遇到的问题，或者你希望它怎么做", KeyboardType.Text, minLines = 5)
                Text("联系方式（选填）", color = DS.secondaryLabel, fontSize = DSFont.caption)
                // Contact input is capped at 100 characters the same way.
                InputBox(contact, { contact = it.take(100) },
                    "邮箱或手机号，方便回复你", KeyboardType.Email)
                // Shows the version and, when present, the device code; the note says the user's
                // typed content is not among them.
                Text(
                    "将一并附上（不含你的输入内容）：版本 $version" +
                        if (deviceCode.isNotEmpty()) " · 设备码 $deviceCode" else "",
                    color = DS.tertiaryLabel, fontSize = DSFont.caption,
                )
                PillButton(
                    if (busy) "提交中…" else "提交反馈",
                    enabled = !busy, primary = true,
                    modifier = Modifier.fillMaxWidth(), onClick = onSubmit,
                )
                if (status.isNotEmpty()) {
                    // Only texts starting with the received-message prefix use the secondary
                    // colour; every other status is drawn as an error.
                    Text(status,
                        color = if (status.startsWith("已收到")) DS.secondaryLabel else DS.danger,
                        fontSize = DSFont.caption)
                }
                Text(
                    "也可以直接写邮件：support@feedback.example（点按复制）",
                    modifier = Modifier.clickable(onClick = onCopy),
                    color = DS.secondaryLabel, fontSize = DSFont.caption,
                )
            }

            // 我的反馈: tapping a row toggles whether its reply is shown.
            if (mine.isNotEmpty()) {
                Text("我的反馈",
                    modifier = Modifier.padding(start = DSSpace.page + DSSpace.sm, top = DSSpace.md),
                    color = DS.label, fontSize = DSFont.row, fontWeight = FontWeight.Bold)
                for (f in mine) {
                    val replied = f.reply.isNotEmpty()
                    // Tapping the open row closes it; tapping another row moves openId to that
                    // row, so at most one row is open.
                    DSCard(Modifier.clickable {
                        openId = if (openId == f.id) "" else f.id
                    }) {
                        Column(
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.SpaceBetween,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(modifier = Modifier.padding(end = 8.dp)) {
                                        // Replied entries get a tinted badge, while the others
                                        // show a plain in-progress label.
                                        if (replied) {
                                            Text("已回复",
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(6.dp))
                                                    .background(DS.accent.copy(alpha = 0.12f))
                                                    .padding(horizontal = 6.dp, vertical = 1.dp),
                                                color = DS.accent, fontSize = DSFont.tiny)
                                        } else {
                                            Text("处理中",
                                                color = DS.secondaryLabel, fontSize = DSFont.caption)
                                        }
                                    }
                                    Text("${f.category} · ${f.createdAt}",
                                        color = DS.tertiaryLabel, fontSize = DSFont.caption)
                                }
                                // The arrow appears only on replied entries, since only they have
                                // a reply to expand.
                                if (replied) {
                                    Text(if (openId == f.id) "▴" else "▾",
                                        color = DS.tertiaryLabel, fontSize = DSFont.micro)
                                }
                            }
                            // The body is limited to two lines with an ellipsis, whether or not
                            // the row is open.
                            Text(f.content, color = DS.label, fontSize = DSFont.caption,
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The reply panel needs both a reply and this row being the open one.
                            if (replied && openId == f.id) {
                                Column(
                                    modifier = Modifier.fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(DS.accent.copy(alpha = 0.08f))
                                        .padding(10.dp)
                                        .padding(top = 4.dp),
                                    verticalArrangement = Arrangement.Top,
                                ) {
                                    Text("官方回复",
                                        color = DS.accent, fontSize = DSFont.caption,
                                        fontWeight = FontWeight.SemiBold)
                                    Text(f.reply, color = DS.label, fontSize = DSFont.caption)
                                }
                            }
                            // The open entry offers delete; it leaves the list once the server agrees.
                            if (openId == f.id) Text("删除", color = DS.danger, fontSize = DSFont.caption,
                                modifier = Modifier.clickable { scope.launch { deleteFeedbackAction(ctx, f, mine, statusState) } })
                        }
                    }
                }
            }
        }
    }
}

// ───── shared input helpers ─────

// Text field on a rounded, lightly tinted background.
@Composable
private fun InputBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    type: KeyboardType,
    minLines: Int = 1,
) {
    // The tinted, rounded Box draws the field background, because the TextField's own container
    // and indicator colours are made transparent.
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DS.label.copy(alpha = 0.05f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Multi-line only when minLines is above 1, as for the feedback body's 5 lines; every
        // other call stays single-line.
        TextField(
            value = value, onValueChange = onValueChange,
            placeholder = { Text(placeholder, color = DS.tertiaryLabel) },
            keyboardOptions = KeyboardOptions(keyboardType = type),
            singleLine = minLines == 1, minLines = minLines,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp))
    }
}

@Composable
private fun PillButton(
    text: String,
    enabled: Boolean,
    primary: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so width settings like fillMaxWidth apply before the
    // pill's clip, fill and padding.
    Box(
        modifier = modifier.clip(RoundedCornerShape(12.dp))
            .background(if (primary) DS.accent else DS.label.copy(alpha = 0.05f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (primary) Color.White
            else if (enabled) DS.label else DS.tertiaryLabel,
            fontSize = DSFont.row,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun validEmail(e: String) = e.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))

/**
 * An ApiException gives its own message; any other error, or an ApiException with a null message,
 * falls back to the generic network-failure text.
 */
internal fun Throwable.userMessage() =
    (this as? ApiException)?.message ?: "网络连接失败，请稍后重试"
