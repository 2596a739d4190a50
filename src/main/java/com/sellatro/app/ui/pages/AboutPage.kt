/*
 * Renders the About screen as a scrollable stack of settings sections plus a licenses dialog. All
 * screen state lives in remembered holders created in AboutPage and passed by reference to the row
 * composables, which mutate them. AboutPage reads the holders back to build the update footer and
 * to decide whether the dialog shows. Preference values are read once, when remember first runs,
 * so later changes made elsewhere are not seen until the page leaves composition and is recreated.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.UpdateCheck
import com.sellatro.app.store.UpdateClient
import com.sellatro.app.store.UpdatePref
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.delay

/**
 * Shown as one bullet per entry, in list order, inside the licenses dialog.
 */
private val LICENSES = listOf(
    "词频数据部分衍生自 FrequencyWords（CC-BY-SA 4.0），数据源 OpenSubtitles",
    "LCCC 聊天语料（MIT）· 清华大学 thu-coai",
    "THUOCL 开放中文词库（MIT）· 清华大学自然语言处理实验室",
    "jieba 中文分词词频表（MIT）",
    "pypinyin 汉字转拼音（MIT）",
    "英文词频表来自 SymSpell（MIT）· 衍生自 Google Books Ngram（CC BY 3.0）与 SCOWL 词表（Alex Sample）",
    "地名数据 © OpenStreetMap contributors，依 ODbL 1.0 授权使用（openstreetmap.org/copyright）· 区划数据来自国家统计局《统计用区划和城乡划分代码》",
    "小区名词库数据 © OpenStreetMap contributors，按 ODbL 1.0 授权（openstreetmap.org/copyright）；名单公开于 github.com/example-user/residential-names")

@Composable fun AboutPage(onBack: () -> Unit, onOpenReleaseNotes: () -> Unit = {}, onOpenDeveloper: () -> Unit = {}, onOpenPrivacy: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val autoCheck = remember { mutableStateOf(UpdatePref.autoCheck(ctx)) }
    val devUnlocked = remember { mutableStateOf(UpdatePref.devUnlocked(ctx)) }
    val taps = remember { mutableIntStateOf(0) }
    val tapHint = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    // A total of -1 means the size is unknown; updateFooter then shows a byte count instead of a
    // percentage.
    val dlDone = remember { mutableLongStateOf(0L) }; val dlTotal = remember { mutableLongStateOf(-1L) }
    val result = remember { mutableStateOf<UpdateCheck?>(null) }
    val licensesOpenState = remember { mutableStateOf(false) }
    // The state holder itself goes to AboutLicensesRow, and this delegate reads and writes the
    // same state, so the row can open the dialog and the dialog's buttons close it.
    var licensesOpen by licensesOpenState

    PageScaffold("关于", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            // An empty hint becomes null so the section shows no subtitle until tapVersion sets a
            // message.
            SettingsSection(subtitle = tapHint.value.ifEmpty { null }) { AboutDeveloperRows(ctx, onOpenDeveloper, devUnlocked, taps, tapHint) }
            SettingsSection { AboutReleaseNotesRow(onOpenReleaseNotes) }
            // The footer is rebuilt on every recomposition from the current state values, so
            // progress updates show as soon as the row code changes those values.
            SettingsSection(footer = updateFooter(checking.value, result.value, downloading.value, dlDone.longValue, dlTotal.longValue)) {
                AboutUpdateSection(scope, ctx, autoCheck, result, checking, downloading, dlDone, dlTotal)
            }
            SettingsSection { AboutLicensesRow(licensesOpenState) }
        }
    }

    if (licensesOpen) {
        AlertDialog(onDismissRequest = { licensesOpen = false },
            confirmButton = { TextButton(onClick = { licensesOpen = false }) { Text("完成") } },
            title = { Text("致谢 · 第三方数据", fontWeight = FontWeight.SemiBold) },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                    LICENSES.forEach { Text("• $it", fontSize = 12.5.sp, color = DS.fg2, modifier = Modifier.padding(bottom = 8.dp)) }
                } },
            containerColor = DS.cardBG)
    }
}

/**
 * runCatching swallows any failure to start the activity, such as no app handling the URL.
 * NEW_TASK allows starting from a non-Activity context.
 */
private fun openUrl(ctx: Context, url: String) { ctx.runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }

/**
 * Branch order sets priority: a running download hides checking and result text, and checking
 * hides any earlier result.
 */
private fun updateFooter(checking: Boolean, result: UpdateCheck?, downloading: Boolean, done: Long = 0, total: Long = -1): String = when {
    // Integer math, so done=512 and total=2048 gives 100*512/2048 = 25%. The multiply comes first
    // so small fractions don't truncate to zero.
    downloading && total > 0 -> "正在下载 ${100 * done / total}%（${UpdateClient.sizeText(done, total)}）"
    downloading -> "正在下载 ${UpdateClient.sizeText(done, total)}"
    checking -> "正在检查…"
    result is UpdateCheck.Found -> "发现新版 ${result.info.versionName}" + if (result.info.notes.isNotEmpty()) "：${result.info.notes}" else ""
    result is UpdateCheck.UpToDate -> "已是最新版本。"; result is UpdateCheck.Failed -> "检查失败：${result.reason}"
    else -> "开启后会在启动时检查是否有新版并提示。"
}

// 连点版本号十次解锁开发者选项，剩五次起提示
internal fun tapVersion(ctx: Context, devUnlocked: MutableState<Boolean>, taps: MutableIntState, tapHint: MutableState<String>) {
    // Once unlocked, further taps do nothing, so the count and hint stop changing.
    if (devUnlocked.value) return
    // n is the number of taps still needed. The 5th tap gives n=5 and shows the first hint, and
    // the 10th gives n=0 and unlocks. Taps 1 to 4 change only the count.
    taps.intValue += 1; val n = 10 - taps.intValue
    // The flag is saved to preferences before the in-memory state flips, so the unlock survives a
    // restart.
    when { n <= 0 -> { UpdatePref.setDevUnlocked(ctx, true); devUnlocked.value = true; tapHint.value = "开发者选项已打开" }
        n <= 5 -> tapHint.value = "再点 $n 次打开开发者选项" }
}
