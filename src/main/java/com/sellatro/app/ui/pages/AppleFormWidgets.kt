/*
 * Provides the shared form pieces for editing dictionary entries in a bottom sheet: label
 * localization, entry validation, the editor sheet with its header actions, a text field, a picker
 * chevron and a selection dropdown. Labels are written in Chinese and passed through
 * appleFormLabel, which returns them unchanged unless the UI language resolves to English.
 * Validation is a plain function that returns an issue value, while the sheet's confirmEnabled
 * flag decides whether confirm can be tapped. Callers hold all state; these composables only
 * render what they are given and report taps and edits through callbacks.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleUiLanguage
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.LocalAppleLanguage
import java.util.Locale

@Composable
fun appleFormLabel(text: String): String {
    // An empty code means no explicit choice, so English is then decided by the system locale's
    // language.
    val code = LocalAppleLanguage.current
    val english = code == "en" ||
        (code.isEmpty() && Locale.getDefault().language == "en")
    // The map is rebuilt on every call and covers only the fixed form strings; any other text
    // falls through to the translator below.
    val local = mapOf(
        "词语" to "Word",
        "编辑词条" to "Edit Entry",
        "常被识别成（选填）" to "Often recognized as (optional)",
        "正确写法，如「张伟」" to "Correct spelling, e.g. Zhang Wei",
        "总被错成的写法，如「张维」" to "Common incorrect spelling, e.g. Zhang Wei",
        "「词语」会作为热词让识别更准。若它总被听成别的写法，把那个写法填进「常被识别成」，上屏前会自动换回来。" to
            "The word helps recognition as a hotword. If it is often recognized incorrectly, add that spelling under Often recognized as; it will be replaced before insertion.",
        "词语不能为空" to "Enter a word",
        "误识写法不能是正确词语的一部分，否则会反复替换" to
            "The incorrect spelling must not be part of the correct word, or replacement would repeat.",
        "设置未保存，请重试" to "Changes were not saved. Try again.",
        "这条短语已经存在" to "This phrase already exists",
        "保存短语失败，请重试" to "Could not save the phrase. Try again.",
        "删除短语失败，请重试" to "Could not delete the phrase. Try again."
    )
    // matchEntire needs the whole label to match, so "最多 32 个字符" yields "32" while any longer
    // sentence containing it yields null.
    val limit = Regex("最多 (\\d+) 个字符").matchEntire(text)?.groupValues?.get(1)
    // The order matters: non-English returns the text untouched, even length messages. The length
    // pattern is checked before the map, so "最多 32 个字符" becomes "Up to 32 characters". Only
    // unmatched text reaches AppleUiLanguage.translate.
    return when {
        !english -> text
        limit != null -> "Up to $limit characters"
        else -> local[text] ?: AppleUiLanguage.translate(LocalContext.current, text, code)
    }
}

/**
 * Returns null when the entry is valid, otherwise the first failing check in order: empty word,
 * then length, then self-trigger. For example, a blank word gives EMPTY even if the wrong spelling
 * is too long.
 */
fun validateAppleDictionaryEntry(
    word: String,
    wrong: String,
    maxLength: Int = 32
): AppleDictionaryEntryIssue? {
    // Both inputs are trimmed first, so surrounding spaces affect neither the emptiness check nor
    // the length or containment checks.
    val correct = word.trim()
    val misheard = wrong.trim()
    return when {
        correct.isEmpty() -> AppleDictionaryEntryIssue.EMPTY
        // Both spellings share one limit, counted in UTF-16 chars by String.length; with the
        // default 32, a 33-char word fails.
        correct.length > maxLength || misheard.length > maxLength -> AppleDictionaryEntryIssue.TOO_LONG
        // The isNotEmpty guard is needed because contains("") is always true, which would reject
        // every entry with no wrong spelling. For word "张伟" and wrong "伟", the result is
        // SELF_TRIGGER.
        misheard.isNotEmpty() && correct.contains(misheard) -> AppleDictionaryEntryIssue.SELF_TRIGGER
        else -> null
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppleEditorSheet(
    title: String,
    confirmLabel: String,
    confirmEnabled: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    medium: Boolean = false,
    background: Color = DS.pageBG,
    content: @Composable ColumnScope.() -> Unit
) {
    // Keep the sheet below the status bar (at least 60 dp) and above the keyboard;
    // the content below the header scrolls.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val density = LocalDensity.current
    val imeHeight = with(density) { WindowInsets.ime.getBottom(this).toDp() }
    val statusHeight = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val topClearance = maxOf(statusHeight, 60.dp)
    // For example, a screen of 800 dp, a 300 dp keyboard and a 24 dp status bar give clearance 60
    // and 440 dp available. coerceAtLeast stops a tall keyboard from making the height negative.
    val availableHeight = (screenHeight - imeHeight - topClearance).coerceAtLeast(0.dp)
    val maximumHeight = if (medium) screenHeight * 0.52f else screenHeight * 0.94f
    // The full sheet may take up to 94 percent of the screen and the medium one 52 percent, but
    // never more than the space left above the keyboard. In the example above, 440 beats 752.
    val height = minOf(maximumHeight, availableHeight)
    // Content insets are zeroed because the keyboard and status bar are already handled by the
    // computed height and the top padding. skipPartiallyExpanded makes the sheet open straight to
    // its full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.padding(top = topClearance),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp),
        containerColor = background,
        dragHandle = null,
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) }
    ) {
        // A fixed height rather than wrapping content lets the body below take exactly what
        // remains after the 54 dp header.
        Column(
            Modifier
                .fillMaxWidth()
                .height(height)
                .testTag("apple-editor-sheet")
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center
            ) {
                // Cancel is always enabled and calls the same onDismiss as a swipe or outside tap.
                AppleSheetAction(
                    "取消",
                    true,
                    Modifier.align(Alignment.CenterStart).testTag("apple-editor-cancel"),
                    onDismiss
                )
                // The 80 dp side padding keeps the centred one-line title clear of the two action
                // pills. The title is localized here, whereas confirmLabel is localized inside
                // AppleSheetAction.
                AppleLabel(
                    appleFormLabel(title),
                    Modifier.padding(horizontal = 80.dp),
                    color = DS.label,
                    font = DSFont.row,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                AppleSheetAction(
                    confirmLabel,
                    confirmEnabled,
                    Modifier.align(Alignment.CenterEnd).testTag("apple-editor-confirm"),
                    onConfirm
                )
            }
            // weight comes before verticalScroll, so the scroll area is bounded by the sheet
            // height and long content scrolls instead of pushing the header away.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = if (medium) 20.dp else 16.dp)
                    .padding(top = if (medium) 12.dp else 8.dp, bottom = 24.dp),
                content = content
            )
        }
    }
}

/**
 * Draws a pill-shaped header button. The shadow is applied before the clip so it stays visible
 * outside the pill. Clickable sits before padding, so the whole pill, at least 58 dp wide, is the
 * touch target. RoundedCornerShape(50) is a 50 percent corner, which makes the ends fully round.
 */
@Composable
private fun AppleSheetAction(
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    action: () -> Unit
) {
    Box(
        modifier
            .height(36.dp)
            .widthIn(min = 58.dp)
            .shadow(
                6.dp,
                RoundedCornerShape(50),
                ambientColor = Color.Black.copy(alpha = 0.05f),
                spotColor = Color.Black.copy(alpha = 0.05f)
            )
            .clip(RoundedCornerShape(50))
            .background(DS.cardBG)
            .clickable(enabled = enabled, onClick = action)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        val text = appleFormLabel(label)
        // The weight is chosen from the raw label before localization, so only the cancel label is
        // drawn at normal weight.
        val weight =
            if (label == "取消") FontWeight.Normal
            else FontWeight.SemiBold
        AppleLabel(
            text,
            color = if (enabled) DS.label else DS.tertiaryLabel,
            font = DSFont.row,
            fontWeight = weight
        )
    }
}

/**
 * Wraps BasicTextField with a rounded background. padding and radius are plain Ints turned into
 * dp. The min height is reduced by twice the padding because that padding is applied first; with
 * the defaults, 28 dp of text area plus 24 dp of padding gives 52 dp.
 */
@Composable
fun AppleEditorField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    testTag: String = "",
    radius: Int = 12,
    padding: Int = 12,
    background: Color = DS.cardBG,
    minHeight: androidx.compose.ui.unit.Dp = 52.dp,
    fontSize: Int? = null,
    lineHeight: Int? = null
) {
    // fontSize and lineHeight are plain sp values; without them the row size and default line
    // height apply.
    val style = TextStyle(
        color = DS.label,
        fontSize = fontSize?.sp ?: DSFont.row,
        lineHeight = lineHeight?.sp ?: androidx.compose.ui.unit.TextUnit.Unspecified
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius.dp))
            .background(background)
            .padding(padding.dp)
            .heightIn(min = minHeight - ((2 * padding).dp))
            .then(if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier),
        textStyle = style,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = if (singleLine) ImeAction.Next else ImeAction.Default
        ),
        singleLine = singleLine,
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The placeholder shows only while the value is empty and is drawn beneath the
                // inner text field, so the cursor stays on top.
                if (value.isEmpty()) {
                    AppleLabel(
                        appleFormLabel(placeholder),
                        color = DS.tertiaryLabel,
                        font = DSFont.row
                    )
                }
                inner()
            }
        }
    )
}

@Composable
fun ApplePickerDisclosure(
    modifier: Modifier = Modifier,
    tint: Color = DS.secondaryLabel
) {
    // Draws two stacked chevrons in a 10 by 14 dp box, spanning 15 to 85 percent of the width. The
    // upper one peaks at 15 percent of the height with arms ending at 35 percent. The lower one
    // mirrors it between 65 and 85 percent.
    Canvas(modifier.size(10.dp, 14.dp)) {
        val inset = size.width * 0.15f
        val center = size.width * 0.5f
        val end = size.width * 0.85f
        // The stroke width is given in dp and converted to pixels, so the line keeps the same look
        // on every density.
        val stroke = 1.2f.dp.toPx()
        drawLine(
            tint,
            Offset(inset, size.height * 0.35f),
            Offset(center, size.height * 0.15f),
            stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            tint,
            Offset(center, size.height * 0.15f),
            Offset(end, size.height * 0.35f),
            stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            tint,
            Offset(inset, size.height * 0.65f),
            Offset(center, size.height * 0.85f),
            stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            tint,
            Offset(center, size.height * 0.85f),
            Offset(end, size.height * 0.65f),
            stroke,
            cap = StrokeCap.Round
        )
    }
}

@Composable
fun AppleSelectionMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit
) {
    // The menu width is fixed at 250 dp, and the -36 dp offset shifts it upward from its anchor.
    // The container is slightly translucent at 94 percent alpha.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        modifier = Modifier
            .widthIn(min = 250.dp, max = 250.dp)
            .testTag("apple-selection-menu"),
        offset = androidx.compose.ui.unit.DpOffset(0.dp, (-36).dp),
        shape = RoundedCornerShape(32.dp),
        containerColor = DS.cardBG.copy(alpha = 0.94f)
    ) {
        Spacer(Modifier.height(2.dp))
        // The option index goes into the test tag, so options stay tell-apart even when their
        // texts repeat.
        options.forEachIndexed { index, option ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .testTag("apple-selection-option-$index")
                    .clickable {
                        // Selecting reports the option and then closes the menu, so callers need
                        // no separate close step after a choice.
                        onSelect(option)
                        onDismiss()
                    }
                    .padding(start = 21.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This fixed box keeps room for the check mark on every row, so labels line up
                // whether checked or not. Any option equal to selected gets the mark, so duplicate
                // strings would all show it.
                Box(Modifier.width(13.3.dp).height(14.dp), contentAlignment = Alignment.Center) {
                    if (option == selected) AppleIcon(
                        Icons.Outlined.Check,
                        "Selected: $option",
                        Modifier.size(13.3.dp).testTag("apple-selection-check"),
                        tint = DS.label
                    )
                }
                Spacer(Modifier.width(8.7.dp))
                AppleLabel(option, color = DS.label, font = DSFont.row)
            }
        }
        Spacer(Modifier.height(2.dp))
    }
}
