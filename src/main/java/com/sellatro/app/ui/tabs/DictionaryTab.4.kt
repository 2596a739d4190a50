package com.sellatro.app.ui.tabs

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.pages.AppleEditorField
import com.sellatro.app.ui.pages.AppleEditorSheet
import com.sellatro.app.ui.pages.appleFormLabel
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlinx.coroutines.delay

@Composable
private fun DialogField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    AppleEditorField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = Modifier.heightIn(min = 52.dp),
    )
}

/**
 * 单条的「添加 / 编辑」浮卡，保存按钮只在有词语时可点。
 */
@Composable
private fun EntryDialog(
    title: String,
    initialWord: String,
    initialWrong: String,
    onDismiss: () -> Unit,
    onSave: (word: String, wrong: String) -> String,
) {
    // These are seeded only on first composition, so a later change to initialWord or initialWrong
    // does not reset the fields.
    var word by remember { mutableStateOf(initialWord) }
    var wrong by remember { mutableStateOf(initialWrong) }
    var err by remember { mutableStateOf("") }
    // 弹窗打开后稍等片刻再对焦到「词语」输入框，只触发一次
    val wordFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(180)
        wordFocus.requestFocus()
    }
    // Whitespace-only input keeps the action disabled, but onSave still receives the untrimmed
    // text.
    val canSave = word.trim().isNotEmpty()
    // An empty initialWord means the sheet is adding a new entry.
    val actionLabel = if (initialWord.isEmpty()) "添加" else "保存"
    val bg = DS.systemBackground
    // The lambda reads word and wrong through their state holders, so it saves the latest text
    // even though it is rebuilt only when onSave changes. The string onSave returns becomes the
    // error, and an empty string means no error is shown.
    val save = remember(onSave) { { err = onSave(word, wrong) } }
    AppleEditorSheet(
        title = title,
        confirmLabel = actionLabel,
        confirmEnabled = canSave,
        onDismiss = onDismiss,
        onConfirm = save,
        background = bg,
    ) {
        AppleLabel(
            appleFormLabel("词语"),
            Modifier.padding(top = 8.dp, bottom = 4.dp),
            DS.secondaryLabel,
            DSFont.caption,
        )
        // Editing either field clears the last save error, so a stale message does not stay after
        // the input changes.
        AppleEditorField(
            value = word,
            onValueChange = {
                word = it
                err = ""
            },
            placeholder = "正确写法，如「张伟」",
            modifier = Modifier.focusRequester(wordFocus),
            testTag = "apple-dictionary-word",
        )
        AppleLabel(
            appleFormLabel("常被识别成（选填）"),
            Modifier.padding(top = 12.dp, bottom = 4.dp),
            DS.secondaryLabel,
            DSFont.caption,
        )
        AppleEditorField(
            value = wrong,
            onValueChange = {
                wrong = it
                err = ""
            },
            placeholder = "总被错成的写法，如「张维」",
            testTag = "apple-dictionary-misheard",
        )
        AppleLabel(
            appleFormLabel("「词语」会作为热词让识别更准。若它总被听成别的写法，把那个写法填进「常被识别成」，上屏前会自动换回来。"),
            Modifier.padding(top = 12.dp),
            DS.secondaryLabel,
            DSFont.caption,
        )
        if (err.isNotEmpty()) {
            AppleLabel(
                appleFormLabel(err),
                Modifier.padding(top = 12.dp).testTag("apple-dictionary-error"),
                DS.danger,
                DSFont.caption,
            )
        }
    }
}
