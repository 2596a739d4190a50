/*
 * Decides what the app shows at startup and hosts its navigation and bottom tabs. AppRoot passes
 * three gates in order (privacy consent, first-run onboarding, login), then registers the device,
 * applies incoming deep links and builds a NavHost whose start route holds the tab screen, with
 * every other screen as a separate route. A "home" deep link clears the back stack down to the tab
 * screen and increments a counter that is handed to the tab route. MainTabs keeps the selected tab
 * index in saveable state, switches to the home tab when its pendingHome value changes, and
 * renders one tab body above TabBar, which draws one item per TABS entry.
 */
package com.sellatro.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle as FilledAccountCircle
import androidx.compose.material.icons.filled.History as FilledHistory
import androidx.compose.material.icons.filled.Home as FilledHome
import androidx.compose.material.icons.filled.MenuBook as FilledMenuBook
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.OnboardingPref
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.ui.pages.InputKeyboardPage
import com.sellatro.app.ui.pages.LoginGatePage
import com.sellatro.app.ui.pages.OnboardingPage
import com.sellatro.app.ui.pages.PrivacyPolicyGatePage
import com.sellatro.app.ui.tabs.AccountTab
import com.sellatro.app.ui.tabs.AppleHomeTab
import com.sellatro.app.ui.tabs.DictionaryTab
import com.sellatro.app.ui.tabs.RecordsTab
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS

// 底部四个 Tab:首页 / 历史记录 / 词典 / 账户
private val TABS = listOf(
    TabSpec("首页", Icons.Outlined.Home, Icons.Filled.FilledHome),
    TabSpec("历史记录", Icons.Outlined.History, Icons.Filled.FilledHistory),
    TabSpec("词典", Icons.Outlined.MenuBook, Icons.Filled.FilledMenuBook),
    TabSpec("账户", Icons.Outlined.AccountCircle, Icons.Filled.FilledAccountCircle),
)

/**
 * Each gate ends the function with an early return, so later code runs only after all three gates
 * pass. This includes the device registration, the deep-link effect and the NavHost.
 */
@Composable
fun AppRoot(deepLink: String? = null, onDeepLinkHandled: () -> Unit = {}) {
    // A single controller is shared by every route lambda below, so each screen pushes and pops on
    // the same back stack.
    val nav = rememberNavController()
    val ctx = LocalContext.current
    // The stored consent is read only when this state is first created. After that the saved value
    // survives recreation, and only the gate callback changes it.
    var privacyAccepted by rememberSaveable { mutableStateOf(PrivacyPolicyConsent.isAccepted(ctx)) }
    // This is held as a State object as well as through the delegate below, so that MainTabsRoute
    // and InviteDestination get the same instance and can read or change the login flag that
    // drives the gate.
    val loggedInState     = rememberSaveable { mutableStateOf(AccountStore.isLoggedIn(ctx)) }
    var loggedIn          by loggedInState

    // 首启新手引导
    var showOnboarding by rememberSaveable { mutableStateOf(!OnboardingPref.done(ctx)) }

    // While consent is missing, only the gate page is composed. Setting privacyAccepted to true
    // triggers a recomposition that falls through to the onboarding check.
    if (!privacyAccepted) {
        PrivacyPolicyGatePage {
            // Consent is stored before the in-memory flag flips, so a later cold start reads it as
            // accepted.
            PrivacyPolicyConsent.markAccepted(ctx)
            privacyAccepted = true
        }
        return
    }

    // The onboarding callback re-reads the login state from AccountStore. A login that finished
    // during onboarding then skips the login gate instead of showing it again.
    if (showOnboarding) {
        OnboardingPage(
            onFinish = {
                OnboardingPref.setDone(ctx, true)
                loggedIn = AccountStore.isLoggedIn(ctx)
                showOnboarding = false
            },
            fromSettings = false,
        )
        return
    }

    // In this file, this callback only sets the in-memory flag and writes nothing to AccountStore.
    if (!loggedIn) {
        LoginGatePage { loggedIn = true }
        return
    }

    // 注册本机设备
    LaunchedEffect(Unit) { DeviceRegistry.registerAsync(ctx) }

    // 深链入口:"home" 回到首页并切回首页 Tab,其余按 AppRoute 路径跳转
    val homeTapToken = rememberSaveable { mutableIntStateOf(0) }
    // This effect is created only after the gates pass. A link that arrives earlier is applied on
    // the first composition past them. Because the effect restarts only when the value changes,
    // the same non-null string delivered twice in a row is not applied again.
    LaunchedEffect(deepLink) {
        // A null link exits early and does not call onDeepLinkHandled.
        val route = deepLink ?: return@LaunchedEffect
        when (route) {
            "home" -> {
                // With inclusive false, the "tabs" entry stays and only the screens above it are
                // removed.
                nav.popBackStack("tabs", inclusive = false)
                // For example, a counter at 2 becomes 3. MainTabs compares the new value with the
                // last one it handled and selects tab 0.
                homeTapToken.intValue += 1
            }
            else -> {
                // A path that matches no AppRoute is ignored, but it is still reported as handled
                // below.
                val target = AppRoute.entries.firstOrNull { it.path == route }
                if (target != null) nav.navigate(target.path)
            }
        }
        onDeepLinkHandled()
    }

    // "tabs" is both the start destination and the target of the "home" deep link pop, so these
    // two strings must stay the same.
    NavHost(navController = nav, startDestination = "tabs") {
        composable("tabs") { MainTabsRoute(nav, loggedInState, homeTapToken).Content(this, it) }
        composable(AppRoute.Settings.path)        { with(AppleSettingsRoute(nav)) { invoke(it) } }
        // ── 设置子页 ────
        composable(AppRoute.InputKeyboard.path)   {
            InputKeyboardPage(onBack = { nav.popBackStack() }, onOpenFuzzy = { nav.navigate(AppRoute.Fuzzy.path) },
                onOpenKeyEffect = { nav.navigate(AppRoute.KeyEffect.path) }, onOpenHardKey = { nav.navigate(AppRoute.HardKeyVoice.path) },
                onOpenLangVariant = { nav.navigate(AppRoute.LangVariant.path) })
        }
        composable(AppRoute.KeyboardLayout.path)  { with(KeyboardLayoutDestination(nav)) { invoke(it) } }
        composable(AppRoute.VoicePolish.path)     { AppleVoiceSettingsRoute(nav) }
        composable(AppRoute.QuickPhrases.path)    { AppleQuickPhrasesRoute(nav) }
        composable(AppRoute.PrivacyLearning.path) { ApplePrivacyRoute(nav) }
        composable(AppRoute.CloudSync.path)       { AppleCloudSyncRoute(nav) }
        composable(AppRoute.LanguageTranslation.path) { AppleLanguageSettingsRoute(nav)(this, it) }
        composable(AppRoute.Permissions.path)     { ApplePermissionSettingsRoute(nav).Content(this, it) }
        composable(AppRoute.Onboarding.path)      { OnboardingRoute(nav).Content(this, it) }
        // ── 输入子页 ────
        composable(AppRoute.HardKeyVoice.path)    { HardKeyVoiceRoute(nav).Content(this, it) }
        composable(AppRoute.LangVariant.path)     { LangVariantRoute(nav).Content(this, it) }
        composable(AppRoute.Dialect.path)         { DialectRoute(nav).Content(this, it) }
        composable(AppRoute.InterfaceLanguage.path) { InterfaceLanguageRoute(nav).Content(this, it) }
        // ── 账户子页 ────
        composable(AppRoute.BindEmail.path)       { BindEmailRoute(nav).Content(this, it) }
        composable(AppRoute.PricingCompare.path)  { with(PricingCompareRoute(nav)) { invoke(it) } }
        composable(AppRoute.HelpCenter.path)      { with(HelpCenterRoute(nav)) { invoke(it) } }
        composable(AppRoute.Feedback.path)        { with(FeedbackRoute(nav)) { invoke(it) } }
        composable(AppRoute.DictionaryBackup.path) { with(DictionaryBackupRoute(nav)) { invoke(it) } }
        composable(AppRoute.Fuzzy.path)           { with(FuzzyRoute(nav)) { invoke(it) } }
        composable(AppRoute.KeyEffect.path)       { with(KeyEffectRoute(nav)) { invoke(it) } }
        composable(AppRoute.SkinCenter.path)      { with(SkinCenterRoute(nav)) { invoke(it) } }
        composable(AppRoute.Experiments.path)     { AppleExperimentsDestination(it, nav) }
        composable(AppRoute.Quota.path)           { QuotaDestination(it, nav) }
        composable(AppRoute.CardWallet.path)      { CardWalletDestination(it, nav) }
        composable(AppRoute.Upgrade.path)         { UpgradeDestination(it, nav) }
        composable(AppRoute.About.path)           { AboutDestination(it, nav) }
        composable(AppRoute.Invite.path)          { InviteDestination(it, nav, ctx, loggedInState) }
        composable(AppRoute.InviteRecords.path)   { with(InviteRecordsDestination(nav)) { invoke(it) } }
        composable(AppRoute.UsageTips.path)       { with(UsageTipsDestination(nav)) { invoke(it) } }
        composable(AppRoute.ReleaseNotes.path)    { with(ReleaseNotesDestination(nav)) { invoke(it) } }
        composable(AppRoute.Developer.path)       { with(DeveloperDestination(nav)) { invoke(it) } }
        composable(AppRoute.PolishRecords.path)   { with(PolishRecordsDestination(nav)) { invoke(it) } }
        composable(AppRoute.Privacy.path)         { with(PrivacyDestination(nav)) { invoke(it) } }
        // 热词学习记录,查看全部按版本跳转
        composable(AppRoute.HotwordHistory.path)  { with(HotwordHistoryDestination(nav)) { invoke(it) } }
        // This route is a literal string rather than an AppRoute, and {version} is a navigation
        // argument that is read from the back stack entry.
        composable("hotwordHistoryAll/{version}") { with(HotwordHistoryAllDestination(nav)) { invoke(it) } }
        // ── 跨设备粘贴板 ──
        composable(AppRoute.CrossDevice.path)     { with(CrossDeviceDestination(nav)) { invoke(it) } }
        // ── AirDrop 跨设备文件传输(发送/接收/消息箱/本机历史) ──
        composable(AppRoute.AirDrop.path)         { with(AirDropDestination(nav)) { invoke(it) } }
        composable(AppRoute.AirDropReceive.path)  { with(AirDropReceiveDestination(nav)) { invoke(it) } }
        composable(AppRoute.AirDropInbox.path)    { AirDropInboxRoute(nav) }
        composable(AppRoute.AirDropHistory.path)  { AirDropHistoryRoute(nav) }
        // 记录详情
        composable("record/{id}") { entry -> RecordDetailRoute(ctx, nav, entry) }
    }
}

/**
 * Shows the four tab bodies and the tab bar. It passes navigation, record opening and logout to
 * its callers instead of touching the nav controller itself.
 */
@Composable
internal fun MainTabs(
    pendingHome: Int = 0, // 递增时切回首页
    onNavigate: (AppRoute) -> Unit,
    onRecordCard: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // Indices 0 to 2 map to named branches below. Any other value, including 3, shows AccountTab
    // through the else branch.
    var current by rememberSaveable { mutableIntStateOf(0) }  // 首页作为初始

    // Only positive values switch tabs. The initial 0 leaves a restored tab selection untouched.
    // Each increment from AppRoot returns to the home tab.
    // The last handled value is saved too, so re-entering composition does not apply it again.
    var handledHome by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on pendingHome, so the effect runs again only when the value differs from the last
    // composition. The saved handledHome check then stops a value that was already handled from
    // resetting the tab after restoration.
    LaunchedEffect(pendingHome) {
        if (pendingHome > 0 && pendingHome != handledHome) {
            handledHome = pendingHome
            current = 0
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DS.pageBG)) {
        Box(Modifier.weight(1f)) {
            when (current) {
                0 -> AppleHomeTab(
                    onOpenTips      = { onNavigate(AppRoute.UsageTips) },
                    onOpenKeyboard  = { onNavigate(AppRoute.Settings) },
                    onBindEmail     = { onNavigate(AppRoute.BindEmail) },
                    onViewInviteMe  = { onNavigate(AppRoute.Invite) },
                )
                // Only the record id is passed up. Building the detail route from it is left to
                // the caller.
                1 -> RecordsTab(onOpenDetail = { onRecordCard(it.id) })
                2 -> DictionaryTab(onOpenHotwordHistory = { onNavigate(AppRoute.HotwordHistory) })
                else -> AccountTab(
                    onNavigate  = onNavigate,
                    onLoggedOut = onLogout,
                )
            }
        }
        // Selecting a tab changes only the local index. No navigation happens, so switching tabs
        // leaves the back stack as it is.
        TabBar(current = current, onSelect = { current = it })
    }
}

/**
 * Draws one equally weighted item per TABS entry, highlighting the entry whose index equals
 * current.
 */
@Composable
private fun TabBar(current: Int, onSelect: (Int) -> Unit) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DS.pageBG)
                .heightIn(min = 49.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The position in TABS is the index passed to onSelect. That order must match the when
            // branches in MainTabs: home, records, dictionary, then account.
            TABS.forEachIndexed { i, spec ->
                val selected = current == i
                // One interaction source is remembered for each position in the loop. Together
                // with the null indication, taps produce no ripple or press highlight.
                val src = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 49.dp)
                        .clickable(
                            interactionSource = src,
                            indication = null,
                            onClick = { onSelect(i) },
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The selected tab swaps to the filled icon and the primary label colour. The
                    // others use the outlined icon and the secondary colour.
                    AppleIcon(
                        imageVector = if (selected) spec.iconSelected else spec.icon,
                        contentDescription = spec.label,
                        modifier = Modifier.size(24.dp),
                        tint = if (selected) DS.label else DS.secondaryLabel,
                    )
                    // Adds a fixed 2dp gap between the icon and its label.
                    Box(modifier = Modifier.height(2.dp))
                    AppleLabel(
                        text = spec.label,
                        color = if (selected) DS.label else DS.secondaryLabel,
                        fontSize = 10.sp,
                    )
                }
            }
        }
    }
}
