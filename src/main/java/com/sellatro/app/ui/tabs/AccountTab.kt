/*
 * Renders the Compose account tab as one scrolling list: a page header, a card with the signed-in
 * identity, membership tier and weekly quota, an optional trial notice with a copyable device
 * code, and then the menu, about and logout cards. The session is re-read from AccountStore each
 * time the membership resume epoch changes. The quota is reset to null whenever the tier or that
 * epoch changes, and a launched effect then fills it from refreshEntitlement on the IO dispatcher.
 * The menu rows come from one list of icon, title and route triples, each drawn through
 * SettingsEntry and each navigating to its route when tapped.
 */
package com.sellatro.app.ui.tabs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CompareArrows
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DataUsage
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.WorkspacePremium
import com.sellatro.app.store.AccountInfo
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.MembershipBadge
import com.sellatro.app.ui.components.PageHeader
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.QuotaStatus
import com.sellatro.app.store.TrialNotice
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.DSChevron
import com.sellatro.app.ui.components.DSRow
import com.sellatro.app.ui.components.rememberEntitlementTier
import com.sellatro.app.ui.components.rememberMembershipResumeEpoch
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import com.sellatro.app.ui.pages.refreshEntitlement

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Matches the exact lowercase tier strings; any other value, including an empty one, falls through
 * to the pending-sync text.
 */
private fun tierTitle(tier: String): String = when (tier) {
    "ultra" -> "Ultra"
    "pro" -> "Pro"
    "free" -> "免费"
    else -> "会员状态待同步"
}

@Composable
fun AccountTab(
    onNavigate: (AppRoute) -> Unit = {},
    onLoggedOut: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scale = accountScale()
    val scope = rememberCoroutineScope()
    val resumeTick = rememberMembershipResumeEpoch()
    // Keyed on resumeTick, so the store is read again when the epoch changes and otherwise kept
    // across recompositions.
    val session = remember(resumeTick) { AccountStore.get(ctx) }
    val tier = rememberEntitlementTier()
    // Keyed on tier and resumeTick, so a change to either discards the old quota. The overview
    // then hides its weekly line until the effect below stores a new status.
    var quota by remember(tier, resumeTick) { mutableStateOf<QuotaStatus?>(null) }
    // Seeded synchronously so the notice can appear before any network refresh. It is read again
    // after each refresh.
    var showTrialNotice by remember(resumeTick) { mutableStateOf(TrialNotice.shown(ctx)) }
    var justCopiedCode by remember { mutableStateOf(false) }

    // Keyed on the flag: setting it true starts a 2600 ms timer that clears it, and clearing it
    // restarts the effect, which then does nothing. A second tap while the flag is already true
    // leaves the key unchanged, so the timer is not restarted.
    LaunchedEffect(justCopiedCode) {
        if (justCopiedCode) {
            delay(2_600)
            justCopiedCode = false
        }
    }

    // With an empty token the effect returns early and the quota stays null. getOrNull turns a
    // failed refresh into null, so a failure also leaves the quota line hidden.
    LaunchedEffect(tier, resumeTick) {
        val token = AccountStore.token(ctx)
        if (token.isEmpty()) return@LaunchedEffect
        val status = withContext(Dispatchers.IO) {
            refreshEntitlement(ctx, token).getOrNull()
        }
        quota = status?.quota
        // Re-reads the stored trial flag after the refresh call has finished.
        showTrialNotice = TrialNotice.shown(ctx)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(DS.pageBG),
        contentPadding = PaddingValues(bottom = DSSpace.section),
        verticalArrangement = Arrangement.spacedBy(if (scale == 1f) DSSpace.md else 19.dp),
    ) {
        item {
            accountHeader(scale)
        }

        item {
            accountOverview(onNavigate, scale, session, tier, quota)
        }

        // The notice shows only when the stored flag is set and the tier is exactly "free". The
        // device code is computed while the list is built, not inside the item, and the fixed key
        // keeps the item's identity stable when it appears or disappears.
        if (showTrialNotice && tier == "free") {
            val deviceCode = DeviceFingerprint.code()
            item(key = "trialNotice") {
                trialNotice(
                    deviceCode = deviceCode,
                    ctx = ctx,
                    scale = scale,
                    justCopiedCode = justCopiedCode,
                    onCopied = { justCopiedCode = true },
                )
            }
        }

        item {
            AccountMenuCard(scale, onNavigate)
        }

        item {
            AccountAboutCard(scale, onNavigate)
        }

        item {
            AccountLogoutCard(scale, ctx, onLoggedOut)
        }
    }
}

@Composable
private fun MenuGroup(
    title: String,
    scale: Float,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caption is inset by DSSpace.page plus DSSpace.lg, so it lines up with the contents of
    // the card below it.
    Column(verticalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
        AppleLabel(
            text = title,
            modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.lg),
            color = DS.secondaryLabel,
            style = DSFont.caption,
        )
        DSCard(Modifier, 0.dp, scale, content = content)
    }
}

@Composable
internal fun SettingsEntry(
    icon: ImageVector,
    title: String,
    scale: Float = 1f,
    value: String = "",
    onClick: () -> Unit,
) {
    // The 19.dp horizontal padding is applied to every entry, outside the row's own layout.
    Box(
        modifier = Modifier.padding(horizontal = 19.dp),
    ) {
        DSRow(icon, title, scale, onClick) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The trailing value is drawn only when it is non-empty and is cut to one
                // ellipsized line. With the default empty value the row shows only the chevron.
                if (value.isNotEmpty()) {
                    AppleLabel(
                        value,
                        color = DS.secondaryLabel,
                        style = DSFont.value,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                DSChevron()
            }
        }
    }
}

/** 页头：「账户」大标题。 */
@Composable
private fun LazyItemScope.accountHeader(scale: Float) {
    PageHeader("账户", scale)
}

/** 账号与会员概览：邮箱、会员档位、本周额度；点按进入升级页。 */
@Composable
private fun LazyItemScope.accountOverview(
    onNavigate: (AppRoute) -> Unit,
    scale: Float,
    session: AccountInfo,
    tier: String,
    quota: QuotaStatus?,
) {
    DSCard(Modifier, layoutScale = scale) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
            // Falls back from email to nickname to a generic signed-in label, so the title is
            // never blank.
            AppleLabel(session.email.ifEmpty { session.nickname.ifEmpty { "已登录" } }, Modifier.weight(1f), DS.label, DSFont.row, maxLines = 1)
            MembershipBadge(tier)
        }
        AppleLabel(tierTitle(tier), color = DS.secondaryLabel, fontSize = DSFont.caption)
        if (quota != null) {
            // Unlimited quotas and any limit of zero or less both show the unlimited text. For
            // example, 1200 used of 5000 reads as "1200 / 5000".
            val week = if (quota.unlimited || quota.weeklyLimitChars <= 0) "本周不限字数"
                else "本周已用 ${quota.usedChars} / ${quota.weeklyLimitChars} 字"
            AppleLabel(week, color = DS.secondaryLabel, fontSize = DSFont.caption)
        }
        // Pro and ultra show the manage wording and every other tier shows the upgrade wording,
        // but both open AppRoute.Upgrade.
        AppleLabel(
            if (tier == "pro" || tier == "ultra") "管理会员" else "升级会员",
            Modifier.clickable { onNavigate(AppRoute.Upgrade) }.padding(top = DSSpace.sm),
            DS.accent, DSFont.row,
        )
    }
}

/** 免费版且本设备已用过试用时的说明，附设备码（点按复制）。 */
@Composable
private fun LazyItemScope.trialNotice(
    deviceCode: String,
    ctx: Context,
    scale: Float,
    justCopiedCode: Boolean,
    onCopied: () -> Unit,
) {
    DSCard(Modifier, layoutScale = scale) {
        AppleLabel("本设备已使用过免费试用", color = DS.label, fontSize = DSFont.row)
        AppleLabel(
            if (justCopiedCode) "设备码已复制" else "设备码 $deviceCode（点按复制，联系客服时提供）",
            Modifier.clickable {
                // The clip is labelled "device". If the clipboard service is null the copy is
                // skipped, and onCopied then makes the parent swap this text for the copied
                // message until its timer clears it.
                ctx.getSystemService(ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText("device", deviceCode))
                onCopied()
            },
            DS.secondaryLabel, DSFont.caption,
        )
    }
}

/** 账户操作：会员、额度、卡包、邀请与各设置子页。 */
@Composable
internal fun AccountMenuRows(layoutScale: Float, onNavigate: (AppRoute) -> Unit) {
    // The order of this list is the order shown on screen, and each title is paired with the route
    // opened on tap.
    val rows = listOf(
        Triple(Icons.Outlined.WorkspacePremium, "升级会员", AppRoute.Upgrade),
        Triple(Icons.Outlined.CompareArrows, "方案对比", AppRoute.PricingCompare),
        Triple(Icons.Outlined.DataUsage, "用量额度", AppRoute.Quota),
        Triple(Icons.Outlined.CreditCard, "卡包", AppRoute.CardWallet),
        Triple(Icons.Outlined.CardGiftcard, "邀请好友", AppRoute.Invite),
        Triple(Icons.Outlined.Email, "绑定邮箱", AppRoute.BindEmail),
        Triple(Icons.Outlined.Devices, "跨设备", AppRoute.CrossDevice),
        Triple(Icons.Outlined.Palette, "皮肤", AppRoute.SkinCenter),
        Triple(Icons.Outlined.Vibration, "按键音效与震动", AppRoute.KeyEffect),
        Triple(Icons.Outlined.Backup, "词典与备份", AppRoute.DictionaryBackup),
        Triple(Icons.Outlined.Settings, "设置", AppRoute.Settings),
        Triple(Icons.Outlined.HelpOutline, "帮助中心", AppRoute.HelpCenter),
        Triple(Icons.Outlined.Feedback, "意见反馈", AppRoute.Feedback),
    )
    // A divider inset by 52.dp goes before every row except the first, so the 13 rows get 12
    // dividers.
    rows.forEachIndexed { i, (icon, title, route) ->
        if (i > 0) DSDivider(52.dp)
        SettingsEntry(icon, title, layoutScale) { onNavigate(route) }
    }
}

private const val ACCOUNT_SCALE = 1f

@Composable
private fun accountScale(): Float {
    val configuration = LocalConfiguration.current
    val accessibilityScale = configuration.screenWidthDp < 360 || LocalDensity.current.fontScale > 1.15f
    return if (accessibilityScale) ACCOUNT_SCALE else 1f
}
