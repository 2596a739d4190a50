/*
 * Holds the shared widgets and helpers for settings pages: a text localizer, a help alert, two
 * pickers, accent colours for switches and sliders, and a microphone permission check.
 * appleSettingsText maps the Chinese source string a caller passes to English when the UI language
 * is English. It tries its own table first, then AppleUiLanguage.translate. The help dialog and
 * DropdownPicker localize their strings themselves, so callers pass untranslated text.
 * DropdownPicker maps the chosen label back to its raw option before calling onSelect.
 * SegmentedPicker shows its labels exactly as given and matches the selection by value.
 */
package com.sellatro.app.ui.pages

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.AppleUiLanguage
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import com.sellatro.app.ui.theme.LocalAppleLanguage
import java.util.Locale

/**
 * Keys must match the caller's string character for character, including full-width or half-width
 * punctuation and newlines. Any edit to a caller's Chinese wording misses this table and falls
 * through to AppleUiLanguage.translate.
 */
private val appleSettingsEnglish = mapOf(
    "商务正式" to "Business Formal",
    "好" to "OK",
    "听懂方言,整理成普通话书面文本" to "Understands dialects and produces written Mandarin",
    "照方言原样输出,只清理口水词和补标点" to "Keeps the original dialect, removing fillers and adding punctuation only",
    "选「粤语」会切到粤语识别模型，识别准确率提升明显;四川/东北/河南/陕西都是官话，用同一个中文识别模型，靠的是润色时的方言提示。\n\n「方言输出」决定整理成什么:默认「转成普通话」把方言词换成普通话写法(係→是、嘅→的)，人名地名品牌名除外;选「保留方言原话」则照方言原样输出，只清理口水词、补标点。\n\n不确定就留「自动」+「转成普通话」。" to "Choosing Cantonese switches to the Cantonese recognition model for noticeably better accuracy. Sichuan, Northeast, Henan and Shaanxi are Mandarin dialects; they share the Chinese recognition model and use dialect prompts during polishing.\n\nDialect Output controls the result. Convert to Mandarin replaces dialect words with written Mandarin, except names of people, places and brands. Keep Original Dialect preserves the original dialect, removing fillers and adding punctuation only.\n\nIf unsure, use Auto with Convert to Mandarin.",
    "输入法会记住你选过的词、纠正过的字，以及你自己的词典、常用短语、说写记录和剪贴板内容，用来把你常用的词排到前面。\n\n这些数据全部留在本机，不会上传到服务器，也和「帮助改进输入法」「公共词库改进」两个开关无关。\n\n关掉后立即停止学习，并清空已经学到的排序偏好；你自己的词典、常用短语、说写记录不受影响，一条都不会删。" to "The keyboard remembers words you choose, characters you correct, and your dictionary, phrases, dictation records and clipboard content to rank familiar words first.\n\nAll of this data stays on this device. It is not uploaded and is independent of Help Improve the Keyboard and Public Dictionary Improvement.\n\nTurning it off immediately stops learning and clears learned ranking preferences. Your dictionary, phrases and dictation records are kept; no entries are deleted.",
    "开启后，你新加进词典的词会与说写记录一起匿名上报，用于改进所有用户的词库。默认关闭，开启后随时可关。上报前会去除手机号、身份证、邮箱、银行卡与详细地址；且只有 3 个以上不同用户都用过的词才会被收录，你一个人用的词不会进入词库。" to "When enabled, newly added dictionary words and dictation records are reported anonymously to improve the shared dictionary. It is off by default and can be turned off anytime. Phone numbers, ID numbers, email addresses, bank card numbers and detailed addresses are removed before reporting. Only words used by at least three different users are included; words used by you alone are not added to the shared dictionary.",
    "新加进词典的词只有在「帮助改进输入法」开启并登录后，才会随去标识化说写记录一起上报，用于改进词库。关闭本开关会阻止新词上报；默认关闭，开启后随时可关。" to "New words added to your dictionary are reported with de-identified dictation records only when Help Improve the Keyboard is enabled and you are signed in, to improve the dictionary. Turning this switch off prevents new-word reporting. It is off by default and can be turned off anytime.",
    "开启后，学习过的词、调频、词对和快捷输入随账号存云端，换机、重装、更新都不丢。默认关闭，关闭只停止上传。" to "When enabled, learned words, frequency adjustments, word pairs and Quick Phrases are stored with your account and kept across device changes, reinstalls and updates. It is off by default. Turning it off only stops uploading.",
    "自定义词典和替换规则随账号存云端，换机、重装后自动恢复。默认关闭；关闭只停止上传，云端已存的会保留。仅用于你自己的多设备同步。" to "Your custom dictionary and replacement rules are stored with your account and restored after changing devices or reinstalling. It is off by default. Turning it off only stops uploading; data already stored in the cloud is kept. It is used only to sync your own devices.",
)

/**
 * Returns the English text for a known source string when the UI is in English, and otherwise
 * returns the input unchanged. It reads a composition local, so composables that call it recompose
 * when the app language changes.
 */
@Composable
fun appleSettingsText(value: String): String {
    // Holds the app-chosen language code; the code below treats an empty value as "follow the
    // device locale".
    val language = LocalAppleLanguage.current
    // An empty language code follows the system locale.
    val isEnglish = language == "en" ||
        (language.isEmpty() && Locale.getDefault().language == "en")
    // Any language other than English returns the source string as is; for example, with language
    // "zh", "好" comes back as "好".
    if (!isEnglish) return value
    // A table hit wins before the general translator; for example, "好" becomes "OK".
    appleSettingsEnglish[value]?.let { return it }
    // The raw language value is passed on. It can be empty when English came from the system
    // locale rather than an explicit choice.
    return AppleUiLanguage.translate(LocalContext.current, value, language)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppleSettingsHelpDialog(
    title: String,
    message: String,
    confirmLabel: String,
    adaptive: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Screen size in dp is read here only to build the adaptive width and height caps.
    val configuration = LocalConfiguration.current
    BasicAlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // In the adaptive case the caps come before width(320.dp), so they bound it. On a
        // 300dp-wide screen the max is 300 - 32 = 268dp and the card shrinks to 268dp. On a
        // 640dp-tall screen the height is capped at 592dp. The coerce calls keep the caps at least
        // 1dp wide and 96dp tall on tiny screens.
        Column(
            modifier = Modifier
                .then(
                    // Adaptive: cap the alert to the screen; the text column scrolls.
                    if (adaptive) Modifier
                        .widthIn(max = (configuration.screenWidthDp - 32).coerceAtLeast(1).dp)
                        .heightIn(max = (configuration.screenHeightDp - 48).coerceAtLeast(96).dp)
                    else Modifier,
                )
                .width(320.dp)
                .clip(RoundedCornerShape(34.dp))
                .background(DS.cardBG.copy(alpha = 1f))
                .testTag("apple-settings-help-dialog")
        ) {
            // In adaptive mode, weight(1f, fill = false) lets the text block shrink and scroll,
            // which keeps the button and bottom spacer on screen. In non-adaptive mode a long
            // message simply makes the card taller, with no scrolling.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (adaptive) Modifier.weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                        else Modifier
                    )
                    .padding(start = 30.dp, top = 22.dp, end = 30.dp),
            ) {
                // Title, message and confirm label are localized here, so callers must pass the
                // source strings, not already-translated ones.
                AppleLabel(
                    appleSettingsText(title),
                    color = DS.label,
                    fontSize = DSFont.row,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp
                )
                Spacer(Modifier.height(8.dp))
                AppleLabel(
                    appleSettingsText(message),
                    color = DS.secondaryLabel,
                    fontSize = 15.sp,
                    lineHeight = 19.5.sp
                )
            }
            // Fixed gap between the text block and the button; it sits outside the scrolling
            // column, so it never scrolls away.
            Spacer(Modifier.height(20.dp))
            // Full-width pill button that dismisses the alert.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .height(48.dp)
                    .clip(RoundedCornerShape(50))
                    .background(DS.chipBG)
                    .clickable(onClick = onDismiss)
                    .testTag("apple-settings-help-dismiss"),
                contentAlignment = Alignment.Center,
            ) {
                // The button label goes through the same localizer; for example, passing "好" shows
                // "OK" in English.
                AppleLabel(
                    appleSettingsText(confirmLabel),
                    color = DS.label,
                    fontSize = DSFont.row,
                    fontWeight = FontWeight.Medium,
                )
            }
            // Bottom margin below the button, kept inside the rounded card.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Labels are drawn untranslated, so callers localize them. A segment is highlighted when its value
 * equals selected. If several options share that value, all of them highlight; if none match, none
 * is highlighted. An empty list draws only the padded background.
 */
@Composable
fun SegmentedPicker(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.background(DS.chipBG, RoundedCornerShape(8.dp)).padding(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each segment calls onSelect with its value on every tap, even when that segment is
        // already selected.
        options.forEach { (label, value) ->
            val on = selected == value
            AppleLabel(
                label,
                Modifier.background(
                    if (on) DS.cardBG else Color.Transparent,
                    RoundedCornerShape(6.dp)
                ).clickable { onSelect(value) }
                    .padding(horizontal = DSSpace.md, vertical = 6.dp),
                color = if (on) DS.label else DS.secondaryLabel,
                fontSize = DSFont.caption
            )
        }
    }
}

// 下拉选择:点这里弹菜单,选中后回调对应的原始选项。
@Composable
fun DropdownPicker(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Menu visibility is held per composition, so it resets if the picker leaves and re-enters the
    // composition.
    var open by remember { mutableStateOf(false) }
    // Translations are recomputed on each recomposition, so a language change updates both the
    // labels and the closed-state text.
    val localizedOptions = options.map { appleSettingsText(it) }
    val localizedSelected = appleSettingsText(selected)
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            Modifier.clip(RoundedCornerShape(6.dp)).clickable { open = true }
                .heightIn(min = 36.dp)
                .padding(horizontal = DSSpace.sm, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppleLabel(localizedSelected, color = DS.secondaryLabel, fontSize = DSFont.row)
            ApplePickerDisclosure(Modifier.padding(start = 4.dp))
        }
        // The menu shows localized labels and returns the label that was tapped. The trailing
        // lambda turns that label back into a raw option.
        AppleSelectionMenu(open, { open = false }, localizedOptions, localizedSelected) { label ->
            val index = localizedOptions.indexOf(label).takeIf { it >= 0 } ?: return@AppleSelectionMenu
            // The caller always gets the untranslated option string, so stored settings keep the
            // same values whatever the display language.
            onSelect(options[index])
        }
    }
}

// 设置页的开关/滑块用强调色
@Composable
fun accentSwitch() = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = DS.accent,
    checkedBorderColor = DS.accent,
)

/**
 * Tick colours are transparent so stepped sliders show no step marks, and the inactive track uses
 * the chip background to match the pickers.
 */
@Composable
fun accentSlider() = SliderDefaults.colors(
    thumbColor = Color.White,
    activeTrackColor = DS.accent,
    activeTickColor = Color.Transparent,
    inactiveTrackColor = DS.chipBG,
    inactiveTickColor = Color.Transparent,
)

// 麦克风权限
fun hasMicPermission(ctx: Context): Boolean =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
