/*
 * Draws a single-line search text field bound to a shared string state, so each keystroke is
 * written to that state and any other item reading it sees the new text. The field keeps the card
 * background whether focused or not, and it hides the underline indicator by making it transparent
 * in both states.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace

/**
 * DictionaryTabSearchField 思路：
 *   圆角搜索栏，无下划线指示条。
 *
 * 输出：@Composable LazyItemScope.TextField
 */
internal class DictionaryTabSearchField(
    private val searchText: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Modifier order matters here: the clip comes after the horizontal page padding and the
        // 12dp bottom gap, so the rounded corners are cut on the inset field and not on the outer
        // padded box.
        TextField(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            placeholder = { Text("搜索") },
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = DS.cardBG,
                unfocusedContainerColor = DS.cardBG,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DSSpace.page)
                .padding(bottom = 12.dp)
                .clip(RoundedCornerShape(DSSpace.md))
        )
    }
}
