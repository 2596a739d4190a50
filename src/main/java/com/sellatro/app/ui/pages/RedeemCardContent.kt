/*
 * Renders the card-redeem section: a borderless single-line input bound to redeemCode, a divider,
 * and a tappable activate button. Each edit is trimmed before it is stored, so typing "AB12 "
 * keeps "AB12" and whitespace-only input stays empty, which keeps the button disabled. A tap
 * passes a lambda calling redeemCard with ctx, token and the shared redeemCode to run, and the
 * caller handles busy, the message and refreshing. It must be called inside a Column because it
 * extends ColumnScope.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// ---------------------------------------------------------------------------
// 卡密兑换 section 内容
// ---------------------------------------------------------------------------

@Composable
internal fun ColumnScope.RedeemCardContent(
    ctx: Context,
    token: String,
    redeemCode: MutableState<String>,
    busy: Boolean,
    // 运行一个返回提示文本的操作（busy/消息/刷新由调用方处理）
    run: (suspend () -> String) -> Unit,
) {
    // === 输入框
    TextField(
        value = redeemCode.value,
        onValueChange = { redeemCode.value = it.trim() },
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(
            color = DS.label,
            fontSize = DSFont.row,
        ),
        placeholder = { AppleLabel("输入卡密") },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )

    DSDivider(DSSpace.lg)

    // 按钮
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = redeemCode.value.isNotEmpty() && !busy,
                onClick = {
                    run { redeemCard(ctx, token, redeemCode) }
                },
            )
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // busy comes from the caller, so the spinner shows for any operation the caller runs, not
        // only a redeem. clickable is disabled at the same time, so repeated taps cannot start a
        // second run.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = DS.accent,
                strokeWidth = 2.dp,
            )
        } else {
            // The label colour uses the same empty check as enabled: tertiary when redeemCode is
            // empty, accent otherwise. busy needs no check here because this branch runs only when
            // busy is false.
            AppleLabel(
                "激活",
                color = if (redeemCode.value.isEmpty()) DS.tertiaryLabel else DS.accent,
                fontSize = DSFont.row,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
