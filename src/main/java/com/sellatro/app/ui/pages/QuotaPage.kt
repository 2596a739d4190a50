/*
 * Renders a quota screen with today's local dictation time and character count, plus either weekly
 * usage or today's characters for signed-in tiers. Local UsageStats are read when the page is
 * composed and again whenever the resume epoch changes, while a LaunchedEffect fetches a
 * QuotaStatus from the server on the IO dispatcher when a token exists. Once that status arrives,
 * its fields replace the local figures; until then, or if the call fails, local values are shown.
 * Private helpers format the numbers and choose the free-period note.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.AuthClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.QuotaStatus
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.components.rememberEntitlementTier
import com.sellatro.app.ui.components.rememberMembershipResumeEpoch
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun QuotaPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val resumeEpoch = rememberMembershipResumeEpoch()
    // Local usage stats are re-read whenever the page is resumed.
    val todaySec = remember(resumeEpoch) {
        UsageStats.refreshDay(ctx)
        UsageStats.refreshWeek(ctx)
        UsageStats.todaySeconds(ctx)
    }
    val todayChars = remember(resumeEpoch) { UsageStats.todayChars(ctx) }
    val tier = rememberEntitlementTier()
    // Keyed on tier and resumeEpoch, so a tier change or a resume resets this to null and the
    // local fallback shows until the new fetch completes.
    var srv by remember(tier, resumeEpoch) { mutableStateOf<QuotaStatus?>(null) }

    LaunchedEffect(tier, resumeEpoch) {
        val token = AccountStore.token(ctx)
        // With no token the fetch is skipped and srv stays null, so every figure comes from local
        // stats.
        if (token.isEmpty()) return@LaunchedEffect
        // runCatching turns any request failure into null, which leaves the page on local values
        // instead of failing the effect.
        srv = withContext(Dispatchers.IO) { runCatching { AuthClient.quota(token) }.getOrNull() }
    }

    // Server values take precedence; local stats are the fallback.
    val weekLimit = srv?.weeklyLimitChars?.takeIf { it > 0 } ?: UsageStats.effectiveWeeklyLimit(ctx, tier)
    val weekUsed = srv?.usedChars ?: UsageStats.weekChars(ctx)
    // Without server data, a non-positive limit is treated as unlimited.
    val unlimited = srv?.unlimited ?: (weekLimit <= 0)
    // Clamped to 0..max(weekLimit, 0); for example, limit 5000 with 6200 used gives -1200, shown
    // as 0.
    val remaining = (srv?.remainingChars ?: (weekLimit - weekUsed)).coerceIn(0, weekLimit.coerceAtLeast(0))

    PageScaffold("说写额度", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection("今日听写", footer = "次日 0 点重置") {
                val (timeValue, timeUnit) = todayTimeValue(todaySec)
                val (charsValue, charsUnit) = todayCharsValue(todayChars)
                Text("$timeValue $timeUnit")
                Text("$charsValue $charsUnit")
            }
            if (tier.isEmpty()) {
                SettingsSection {
                    Text("登录后可查看说写额度")
                }
            } else {
                SettingsSection(
                    title = if (unlimited) "今日说写用量" else "本周说写用量",
                    footer = if (unlimited || srv?.freeAccessEnded == true) null else "下周一 0 点重置",
                ) {
                    if (unlimited) {
                        val (charsValue, charsUnit) = todayCharsValue(todayChars)
                        Text("$charsValue $charsUnit")
                    } else {
                        // The weekLimit check avoids dividing by zero; for example, 1500 used of
                        // 5000 gives 0.3.
                        QuotaBar(if (weekLimit > 0) weekUsed.toDouble() / weekLimit else 0.0)
                        Text("已用 $weekUsed / $weekLimit 字，剩余 $remaining 字")
                    }
                    // The note appears under both the unlimited and the weekly layouts.
                    freePeriodNote(srv)?.let { Text(it) }
                }
            }
        }
    }
}

@Composable
private fun QuotaBar(fraction: Double) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(6.dp)
        .clip(RoundedCornerShape(50))
        .background(DS.accent.copy(alpha = 0.14f))) {
        // A zero fraction draws only the faint track.
        if (fraction > 0.0) {
            // Keep a minimal visible sliver for small non-zero usage.
            Box(modifier = Modifier
                .fillMaxWidth(fraction.toFloat().coerceAtLeast(0.03f))
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(DS.accent))
        }
    }
}

private fun todayTimeValue(sec: Double): Pair<String, String> {
    val minutes = (sec / 60).toInt()
    // For example, 5400 s is 90 minutes and shows "1.5 小时", while 1800 s shows "30 分钟". Locale.US
    // keeps a dot as the decimal separator.
    return if (minutes >= 60) {
        String.format(Locale.US, "%.1f", sec / 3600) to "小时"
    } else {
        minutes.toString() to "分钟"
    }
}

/**
 * For example, 25000 shows "2.5W", 1500 shows "1.5K" and 999 shows "999", all with the unit "字".
 */
private fun todayCharsValue(chars: Int): Pair<String, String> = when {
    chars >= 10000 -> String.format(Locale.US, "%.1fW", chars / 10000.0) to "字"
    chars >= 1000 -> String.format(Locale.US, "%.1fK", chars / 1000.0) to "字"
    else -> chars.toString() to "字"
}

/**
 * With no server status there is no note. An ended free period takes precedence over the day
 * count, and a negative day count shows nothing.
 */
private fun freePeriodNote(srv: QuotaStatus?): String? {
    srv ?: return null
    return when {
        srv.freeAccessEnded -> "免费体验期已结束，开通会员后可继续使用语音输入"
        srv.freeDaysLeft < 0 -> null
        else -> "免费期还剩 ${srv.freeDaysLeft} 天"
    }
}
