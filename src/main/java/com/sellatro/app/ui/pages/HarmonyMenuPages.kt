/*
 * Compose settings pages for a voice-input keyboard: an external-keyboard voice hotkey recorder,
 * language variant and dialect choices, a placeholder interface-language page, a plan comparison
 * with prices fetched at runtime, and a help center. HardKeyVoicePage creates the recording state
 * (hotkey, recording flag, hint, held keys, pending solo modifier, focus requester) and passes it
 * down. While recording, onRecordKey receives each key event and keeps that state up to date. When
 * a key press is accepted, saveHotkey persists the hotkey and resets the state. Preference changes
 * on the dialect page go through saveAccountPref, which writes locally first and, when signed in,
 * pushes the value to the account on a background thread.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.theme.AppleLabel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.ui.theme.DSSpace
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import com.sellatro.app.ime.HardVoiceKey
import com.sellatro.app.store.LangVariantPref
import kotlinx.coroutines.delay
import android.content.Context
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DialectPref
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.PlanPrices
import com.sellatro.app.store.UsageStats
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DSIcon
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.text.style.TextAlign

// ============================================================
//  外接键盘快捷键页
// ============================================================

/**
 * 外接键盘快捷键页：设置外接键盘上开始/结束语音输入的快捷键。
 * 录制时请求焦点以接收真实键盘事件；修改后下次调出键盘生效。
 */
@Composable
fun HardKeyVoicePage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Starts from the persisted hotkey, so the current choice shows before anything is recorded.
    val hotkey = remember { mutableStateOf(HardVoiceHotkeyPref.get(ctx)) }
    val recording = remember { mutableStateOf(false) }
    val hint = remember { mutableStateOf("") }
    // A plain HashSet, not Compose state, so adding or removing codes never triggers
    // recomposition; remember keeps the same instance across recompositions so onRecordKey sees
    // every earlier press.
    val held = remember { HashSet<Int>() }                    // 当前按住的按键码
    // -1 means no modifier is waiting to be judged on release.
    val soloMod = remember { mutableStateOf(-1) }            // 单独按下的修饰键（松手前待判定）
    val focus = remember { FocusRequester() }

    // Focus is requested only when recording turns on, so key events reach the focused receiver;
    // requestFocus throws if the requester is not attached yet, and runCatching drops that.
    LaunchedEffect(recording.value) { if (recording.value) runCatching { focus.requestFocus() } }

    PageScaffold("外接键盘", onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsSection("语音快捷键", "用外接键盘打字时，按一下快捷键开始语音输入，再按一下结束并上屏。建议用组合键（如 Ctrl + Shift + V）或单按右 Alt，避免和 App 自己的快捷键冲突。修改后下次调出键盘生效。") {
                // All state holders are passed by reference, so writes made while recording show
                // up directly in this page's state.
                HardKeyVoicePageSettingsContent(ctx, hotkey, recording, hint, soloMod, held, focus)
            }
        }
    }
}

/**
 * These small setters only assign a MutableState's value.
 */
private fun setSoloMod(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun soloModValue(state: MutableState<Int>): Int = state.value

private fun setHotkeyState(state: MutableState<HardVoiceHotkeyPref.Hotkey?>, value: HardVoiceHotkeyPref.Hotkey?) {
    state.value = value
}

private fun setHint(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setZhVariant(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEnVariant(state: MutableState<String>, value: String) {
    state.value = value
}

/** Stores the new hotkey and ends recording. */
private fun saveHotkey(
    ctx: android.content.Context,
    held: HashSet<Int>,
    hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>,
    hint: MutableState<String>,
    recording: MutableState<Boolean>,
    soloMod: MutableState<Int>,
    h: HardVoiceHotkeyPref.Hotkey,
) {
    // Updates happen in order: on-screen state, then the stored preference, then
    // HardVoiceKey.hotkey.
    setHotkeyState(hotkey, h)
    HardVoiceHotkeyPref.set(ctx, h)
    HardVoiceKey.hotkey = h
    setHint(hint, "")
    setRecording(recording, false)
    // Clearing held and the solo candidate means the next recording starts with no stale
    // modifiers.
    held.clear(); setSoloMod(soloMod, -1)
}

/** 录制中接收实体键盘的每一个键：单独的修饰键按下不算，等它松开才记；组合键按下即记。 */
internal fun onRecordKey(
    held: HashSet<Int>, recording: MutableState<Boolean>, soloMod: MutableState<Int>,
    hint: MutableState<String>, ctx: android.content.Context,
    hotkey: MutableState<HardVoiceHotkeyPref.Hotkey?>, e: KeyEvent,
): Boolean {
    // Returns false only when not recording, which leaves the event unconsumed; every other path
    // returns true, so keys are consumed while recording even when they are ignored.
    if (!recording.value) return false
    val code = e.keyCode
    fun isHeld(a: Int, b: Int) = held.contains(a) || held.contains(b)

    if (e.action == KeyEvent.ACTION_DOWN) {
        // Auto-repeat downs from a held key are ignored, so holding a key cannot record it twice.
        if (e.repeatCount > 0) return true
        if (HardVoiceKey.isModifier(code)) {
            // A modifier becomes the solo candidate only while it is the sole held key; e.g. Right
            // Alt down gives held={ALT_RIGHT} and soloMod=ALT_RIGHT, and a following Ctrl down
            // makes held size 2 and soloMod=-1.
            held.add(code); setSoloMod(soloMod, if (held.size == 1) code else -1); return true
        }
        // Any non-modifier press cancels the solo candidate, so releasing the modifier later is
        // not saved as a single-key hotkey.
        setSoloMod(soloMod, -1)
        // Left and right variants map to the same flag, so the stored hotkey does not record which
        // side was used.
        val ctrl = isHeld(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_CTRL_RIGHT)
        val alt = isHeld(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT)
        val shift = isHeld(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT)
        val meta = isHeld(KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_META_RIGHT)
        // With no modifier held, only Esc (cancel) and F1–F12 (fall through to save) are accepted;
        // any other key sets a hint and keeps recording.
        if (!ctrl && !alt && !shift && !meta) {
            if (code == KeyEvent.KEYCODE_ESCAPE) { setRecording(recording, false); setHint(hint, ""); return true } // 单独 Esc：取消录制，不当成热键
            if (code in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12) { /* 单独的 F1–F12 允许 */ }
            else { setHint(hint, "单独的打字键会影响正常输入，请加上 Ctrl / Alt / Shift 等一起按"); return true }
        } else if (shift && !ctrl && !alt && !meta) { // Shift+字母会打大写
            setHint(hint, "Shift + 字母是打大写，请换成带 Ctrl 或 Alt 的组合"); return true
        }
        // For example, Ctrl_L and Shift_L held and then V pressed gives Hotkey(KEYCODE_V,
        // ctrl=true, alt=false, shift=true, meta=false).
        saveHotkey(ctx, held, hotkey, hint, recording, soloMod,
            HardVoiceHotkeyPref.Hotkey(code, ctrl, alt, shift, meta))
        return true
    }
    // Only releases of modifiers do any work here; releases of other keys fall through to the
    // final return true.
    if (e.action == KeyEvent.ACTION_UP) {
        if (HardVoiceKey.isModifier(code)) {
            // The release matches the candidate only if nothing else was pressed since it went
            // down alone.
            if (soloModValue(soloMod) == code) {   // 只按过它、再没按别的键 → 记为单修饰键
                // The candidate is cleared before the when, so a rejected Shift leaves recording
                // active with a clean state.
                setSoloMod(soloMod, -1); held.remove(code)
                when (code) {
                    // 单按 Shift 用于切换中/英，不能作热键
                    KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> {
                        setHint(hint, "单按 Shift 是切换中/英，请换一个键（如右 Alt）")
                        return true
                    }
                    else -> saveHotkey(ctx, held, hotkey, hint, recording, soloMod,
                        HardVoiceHotkeyPref.Hotkey(code, false, false, false, false))
                }
                return true
            } else held.remove(code)
        }
    }
    return true
}

@Composable
fun LangVariantPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Local values are read synchronously, so the page shows something before the account refresh
    // below.
    val zh = remember { mutableStateOf(LangVariantPref.zh(ctx)) }
    val en = remember { mutableStateOf(LangVariantPref.en(ctx)) }

    // 进入页面时从账号刷新一次，稍等后重新读取并展示。
    LaunchedEffect(Unit) {
        // After the fixed 1200 ms wait, both states are written from whatever the local preference
        // then holds.
        LangVariantPref.refreshFromAccount(ctx)
        delay(1200)
        setZhVariant(zh, LangVariantPref.zh(ctx))
        setEnVariant(en, LangVariantPref.en(ctx))
    }

    PageScaffold("语言变体", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection(
                footer = "选择每种语言的首选变体，语音输出会按该地区的用字和标点习惯呈现。英语变体只在翻译成英语时生效。",
            ) {
                // Passes the state holders down, so the variant controls and the refreshed values
                // share the same state.
                LangVariantSettings(ctx, zh, en)
            }
        }
    }
}

/**
 * Each pair is (stored value, display label), the shape LabeledDropdown takes.
 */
val FORMAT_OPTIONS = listOf("newline" to "智能分段", "plain" to "无换行")

/** 保存某项偏好：先写本地，已登录时再 best-effort 在后台线程推云端，失败忽略。*/
fun saveAccountPref(ctx: Context, key: String, value: String, writeLocal: () -> Unit) {
    // The local write runs first and unconditionally, so the setting applies on this device even
    // when signed out or offline.
    writeLocal()
    val token = AccountStore.token(ctx)
    // An empty token stands for signed out; then only the local write happens.
    if (token.isEmpty()) return
    // A fire-and-forget thread; any exception from setPref is swallowed by runCatching and not
    // retried.
    Thread { runCatching { AuthClient.setPref(token, key, value) } }.start()
}

/** 数据驱动下拉（DropdownPicker）：options 是 (存储值, 显示名)。 */
@Composable
fun LabeledDropdown(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // Shows the label for the stored value, or the raw value if no option matches; on pick, the
    // label is mapped back to its stored value, e.g. picking "智能分段" from FORMAT_OPTIONS calls
    // onSelect("newline"). If labels repeat, the first match wins.
    DropdownPicker(
        options.map { it.second },
        options.firstOrNull { it.first == selected }?.second ?: selected,
        { label ->
            options.firstOrNull { it.second == label }?.let { onSelect(it.first) }
        },
    )
}

/** 方言页：国语/粤语互斥子项。 */
@Composable
internal fun DialectPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Both checkboxes derive from this one value, so at most one is checked; if the stored value
    // is neither "mandarin" nor "cantonese", neither is checked.
    var mode by remember { mutableStateOf(DialectPref.get(ctx)) }
    PageScaffold(title = "常用口音 / 方言", onBack = onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsSection(
                description = "按你的口音识别，输出自然的普通话；粤语会切换到粤语识别。",
                content = {
                    AppCard {
                        SettingItem(label = "国语 [普通话] · Mandarin", subLabel = "英文、中英文、国语输出") {
                            val sel = mode == "mandarin"
                            // The writeLocal lambda is empty because DialectPref.set just above
                            // already wrote locally. Picking "mandarin" unchecks "cantonese" through the
                            // shared mode.
                            RoundCheckbox(checked = sel, onClick = {
                                mode = "mandarin"
                                DialectPref.set(ctx, "mandarin")
                                saveAccountPref(ctx, DialectPref.KEY, "mandarin") {}
                            })
                        }
                        SettingItem(label = "粤语 [广东话] · Cantonese", subLabel = "粤语、英文、中英文输出") {
                            val sel = mode == "cantonese"
                            // Mirrors the Mandarin row: set shared state, write locally, then push
                            // to the account with an empty writeLocal because the local write is
                            // already done.
                            RoundCheckbox(checked = sel, onClick = {
                                mode = "cantonese"
                                DialectPref.set(ctx, "cantonese")
                                saveAccountPref(ctx, DialectPref.KEY, "cantonese") {}
                            })
                        }
                    }
                },
            )
        }
    }
}

/**
 * Just a Column with no card styling; it only groups the rows.
 */
@Composable
private fun AppCard(content: @Composable ColumnScope.() -> Unit) = Column(content = content)

@Composable
private fun SettingItem(label: String, subLabel: String? = null, trailing: @Composable () -> Unit) =
    SettingsRow(label, subLabel, trailing = trailing)

/**
 * Draws a filled check when checked and an empty circle otherwise, with the accent or tertiary
 * colour, in a 22 dp tap target.
 */
@Composable
private fun RoundCheckbox(checked: Boolean, onClick: () -> Unit) = AppleIcon(
    if (checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle, null,
    Modifier.size(22.dp).clickable(onClick = onClick), if (checked) DS.accent else DS.tertiaryLabel,
)

@Composable
private fun EmptyStateText(text: String) = AppleLabel(text, Modifier.padding(DSSpace.page), DS.secondaryLabel, DSFont.row)

/** 界面语言页。 */
@Composable
internal fun InterfaceLanguagePage(onBack: () -> Unit) {
    // This page only renders placeholder text.
    PageScaffold(title = "界面语言", onBack = onBack) {
        EmptyStateText("暂不可用")
    }
}

@Composable
fun PricingComparePage(onBack: () -> Unit, onUpgrade: () -> Unit) {
    // Weekly character limits per plan key, used both in the plan cards and in the comparison
    // table below.
    val freeLimit = UsageStats.weeklyCharLimit("free")
    val proLimit = UsageStats.weeklyCharLimit("pro")
    // Fallback prices are shown until the current ones are loaded.
    var prices by remember { mutableStateOf(PlanPrices.FALLBACK) }
    // Runs once when the page enters composition; the fetch runs on the IO dispatcher and is
    // cancelled if the page leaves first.
    LaunchedEffect(Unit) {
        prices = withContext(Dispatchers.IO) { PlanPrices.fetch() }
    }
    PageScaffold("版本对比", onBack = onBack) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.sm),
                verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
            ) {
                Text(
                    "选最适合你的一档",
                    color = DS.label,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text("免费版 · Pro 版 · Ultra 版", color = DS.secondaryLabel, fontSize = DSFont.caption)
            }
            // The empty yearly string makes PlanCard omit the yearly price line.
            PlanCard(
                name = "免费版",
                monthly = "免费",
                yearly = "",
                forWho = "轻度体验",
                best = false,
                points = listOf("每周 $freeLimit 字", "按上屏字数计费，停顿不算", "基础润色"),
                onUpgrade = onUpgrade,
            )
            PlanCard(
                name = "Pro 版",
                monthly = "¥${prices.proMonthly}/月",
                yearly = pricingComparePageYearly(prices.proYearly, prices.proYearlySaving),
                forWho = "日常高频输入",
                best = false,
                points = listOf(
                    "每周 $proLimit 字",
                    "高级润色",
                    "优先响应",
                    "官方定制皮肤免费使用",
                    "多国语言互译",
                ),
                onUpgrade = onUpgrade,
            )
            // Only this card sets best, so only Ultra shows the badge.
            PlanCard(
                name = "Ultra 版",
                monthly = "¥${prices.ultraMonthly}/月",
                yearly = pricingComparePageYearly(prices.ultraYearly, prices.ultraYearlySaving),
                forWho = "重度办公 / 创作",
                best = true,
                points = listOf("无限制使用", "最高优先级", "深度风格学习", "更长文本", "官方定制皮肤免费使用", "专属特权"),
                onUpgrade = onUpgrade,
            )
            Text(
                "完整功能对比",
                modifier = Modifier.padding(start = DSSpace.page + DSSpace.sm, top = DSSpace.md),
                color = DS.label,
                fontSize = DSFont.row,
                fontWeight = FontWeight.Bold,
            )
            // Zero padding lets the table rows' backgrounds span the card's full width.
            DSCard(padding = 0.dp) {
                PricingCompareContent(free = freeLimit, pro = proLimit)
            }
            Text(
                "价格以官网结算页实际标价为准。",
                modifier = Modifier.padding(horizontal = DSSpace.page + DSSpace.sm),
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
        }
    }
}

private fun pricingComparePagePrices(pricesState: MutableState<PlanPrices>): PlanPrices = pricesState.value

private fun pricingComparePageSetPrices(pricesState: MutableState<PlanPrices>, prices: PlanPrices) { pricesState.value = prices }

/**
 * A yearly price of 298 with saving 62 gives "¥298/年 · 省 ¥62"; a saving of 0 or less drops the
 * saving part.
 */
private fun pricingComparePageYearly(price: Int, saving: Int): String =
    if (saving > 0) "¥$price/年 · 省 ¥$saving" else "¥$price/年"


// One plan's title, prices and feature list; tapping the card triggers the upgrade.
@Composable
private fun PlanCard(name: String, monthly: String, yearly: String, forWho: String, best: Boolean, points: List<String>, onUpgrade: () -> Unit) {
    // The whole card is one tap target, so tapping any plan calls the same onUpgrade.
    DSCard(Modifier.clickable { onUpgrade() }) {
        Column(verticalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = DSFont.row, fontWeight = FontWeight.Bold, color = DS.label)
                if (best) Text("最划算", fontSize = DSFont.caption, color = Color.White,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(DS.accent).padding(horizontal = 6.dp, vertical = 2.dp))
                // The weighted empty Box takes up the free space and pushes the audience label to
                // the right edge.
                Box(Modifier.weight(1f))
                Text(forWho, fontSize = DSFont.caption, color = DS.secondaryLabel)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.sm), verticalAlignment = Alignment.Bottom) {
                Text(monthly, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = DS.label)
                if (yearly.isNotEmpty()) Text(yearly, fontSize = DSFont.caption, color = DS.secondaryLabel)
            }
            // Each feature point becomes a row with an accent check icon.
            for (p in points) {
                Row(horizontalArrangement = Arrangement.spacedBy(DSSpace.sm), verticalAlignment = Alignment.CenterVertically) {
                    AppleIcon(Icons.Outlined.CheckCircle, null, Modifier.size(DSIcon.sm), DS.accent)
                Text(p, fontSize = DSFont.caption, color = DS.label) }
            }
        }
    }
}

// One row of a comparison table; the first cell is wider and bold.
@Composable
internal fun CompareRow(cells: List<String>, header: Boolean, shaded: Boolean = false) {
    // header takes priority over shaded; a header row inverts colours, with label-coloured fill
    // behind page-background-coloured text.
    val bg = if (header) DS.label else if (shaded) DS.chipBG else Color.Transparent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg)
            .padding(horizontal = DSSpace.md, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weights split the width; with four cells the first gets 1.4/4.4 ≈ 32% and each other
        // cell about 23%. The first column is bold and start-aligned, the rest centred.
        cells.forEachIndexed { i, c ->
            Text(
                c,
                modifier = Modifier.weight(if (i == 0) 1.4f else 1f),
                fontSize = DSFont.caption,
                fontWeight = if (header) FontWeight.Bold else if (i == 0) FontWeight.Bold else FontWeight.Normal,
                color = if (header) DS.pageBG else DS.label,
                textAlign = if (i == 0) TextAlign.Start else TextAlign.Center,
            )
        }
    }
}

@Composable fun HelpCenterPage(onBack: () -> Unit) {
    // Index of the expanded help section; -1 means all sections are collapsed.
    val openIdx = remember { mutableStateOf(-1) }
    PageScaffold("帮助中心", onBack) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(top = DSSpace.lg, bottom = DSSpace.section),
            verticalArrangement = Arrangement.spacedBy(DSSpace.md)) {
            Column(Modifier.padding(horizontal = DSSpace.page + DSSpace.sm), verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                Text("流声 使用手册", color = DS.label, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text("按住说话，干净的文字流进任意 App。点开下面任意一节查看用法。",
                    color = DS.secondaryLabel, fontSize = DSFont.caption)
            }
            // HelpCenterSectionsContent gets the shared openIdx, and its result is used as the
            // receiver for calling Content.
            DSCard(padding = 0.dp) { with(HelpCenterSectionsContent(openIdx)) { Content() } }
        }
    }
}
