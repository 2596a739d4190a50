package com.sellatro.app.ui.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.ApiException
import com.sellatro.app.store.ReferralClient
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 拉一次邀请概览；401 视为需要重新登录。 */
internal suspend fun loadReferralOverview(ctx: Context): OverviewLoad = withContext(Dispatchers.IO) {
    val token = AccountStore.token(ctx)
    if (token.isEmpty()) return@withContext OverviewLoad(null, needLogin = true, failed = false)
    runCatching { ReferralClient.overview(token) }.fold(
        { AccountStore.setInviteCode(ctx, it.code); OverviewLoad(it, needLogin = false, failed = false) },
        { OverviewLoad(null, needLogin = (it as? ApiException)?.code == "http_401", failed = true) },
    )
}

/** 邀请有礼：我的邀请码、进度、补填好友邀请码。 */
@Composable
fun InvitePage(onBack: () -> Unit, onRecords: () -> Unit, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val load = remember { mutableStateOf<OverviewLoad?>(null) }
    val bindCode = remember { mutableStateOf("") }
    val bindNote = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { load.value = loadReferralOverview(ctx) }
    DisposableEffect(Unit) { InvitePageDispose(ctx) }
    PageScaffold("邀请好友", onBack) {
        val l = load.value
        val o = l?.overview
        when {
            l == null -> AppleLabel("加载中…", Modifier.padding(16.dp), DS.secondaryLabel)
            l.needLogin -> SettingsSection {
                SettingsRow(title = "登录已失效", subtitle = "请重新登录后查看邀请", onClick = onLogout)
            }
            o == null -> AppleLabel("暂时无法获取邀请信息，请稍后再试", Modifier.padding(16.dp), DS.secondaryLabel)
            else -> {
                SettingsSection {
                    SettingsRow(title = "我的邀请码", subtitle = AccountStore.getInviteCode(ctx), onClick = {
                        val cm = ctx.getSystemService(ClipboardManager::class.java)
                        cm?.setPrimaryClip(ClipData.newPlainText("invite", AccountStore.getInviteCode(ctx)))
                    })
                    DSDivider(16.dp)
                    SettingsRow(title = "分享给好友", subtitle = o.link, onClick = {
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, ReferralClient.shareText(o))
                        ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    })
                    DSDivider(16.dp)
                    SettingsRow(
                        title = "本轮进度 ${o.progressFilled}/${o.perReward}",
                        subtitle = "已注册 ${o.stats.registered} · 已达标 ${o.stats.qualified} · 已获 ${o.stats.rewardedDays} 天",
                        onClick = onRecords,
                    )
                }
                if (o.canBind) SettingsSection {
                    OutlinedTextField(bindCode.value, { bindCode.value = it }, Modifier.padding(16.dp),
                        label = { Text("好友的邀请码") }, singleLine = true)
                    SettingsRow(title = "提交", subtitle = bindNote.value.ifEmpty { null }, onClick = {
                        scope.launch {
                            val token = AccountStore.token(ctx)
                            val r = withContext(Dispatchers.IO) { inviteBindSubmit(token, bindCode) }
                            bindNote.value = r.fold({ ReferralClient.bindNote(it) }, { it.message ?: "提交失败" })
                            if (r.getOrNull()?.ok == true) load.value = loadReferralOverview(ctx)
                        }
                    })
                }
            }
        }
    }
}

/** 邀请记录：已绑定的好友及其状态。 */
@Composable
fun InviteRecordsPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val load = remember { mutableStateOf<OverviewLoad?>(null) }
    LaunchedEffect(Unit) { load.value = loadReferralOverview(ctx) }
    PageScaffold("邀请记录", onBack) {
        val friends = load.value?.overview?.friends
        when {
            load.value == null -> AppleLabel("加载中…", Modifier.padding(16.dp), DS.secondaryLabel)
            load.value?.needLogin == true -> AppleLabel("登录已失效，请重新登录后查看邀请记录", Modifier.padding(16.dp), DS.secondaryLabel)
            load.value?.failed == true -> AppleLabel("暂时无法获取邀请记录，请稍后再试", Modifier.padding(16.dp), DS.secondaryLabel)
            friends.isNullOrEmpty() -> AppleLabel("还没有好友接受邀请", Modifier.padding(16.dp), DS.secondaryLabel)
            else -> SettingsSection {
                friends.forEachIndexed { i, f ->
                    if (i > 0) DSDivider(16.dp)
                    SettingsRow(
                        title = f.name.ifEmpty { "好友" },
                        subtitle = "${ReferralClient.monthDay(f.boundAt)} · 已输入 ${f.chars} 字 · ${f.status}",
                        onClick = null,
                    )
                }
            }
        }
    }
}
