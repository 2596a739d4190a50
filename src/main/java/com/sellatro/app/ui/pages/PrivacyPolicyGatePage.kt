/*
 * Shows a privacy consent gate that must be passed before the app is used. It has a scrollable
 * explanation with tappable legal links and a fixed bottom button area, and after the user
 * declines it swaps to a refusal sub-screen. A single remembered `declined` flag decides which of
 * the two views is drawn, and the buttons flip that flag. Only the primary button on the
 * explanation view calls `onAgree`, so the caller alone decides what follows consent. The helper
 * composables draw the icons, the point cards and the bottom buttons that both views share.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.R
import com.sellatro.app.ui.theme.DS

/**
 * 隐私政策前置页：同意后通过 onAgree 继续；选择暂不同意时显示拒绝子屏，可返回查看隐私政策。
 */

private const val PRIVACY_URL = "https://app.example/legal/privacy.html"
private const val TERMS_URL = "https://app.example/legal/terms.html"

/**
 * The root column splits into a `weight(1f)` body and `BottomButtons`, so in both states the
 * buttons stay pinned to the bottom and the body takes whatever height is left.
 */
@Composable
fun PrivacyPolicyGatePage(onAgree: () -> Unit) {
    val ctx = LocalContext.current
    // The flag is kept with `remember`, so it lives only while this composable stays in the
    // composition. It starts as false, so the explanation view is always shown first.
    var declined by remember { mutableStateOf(false) }
    // `systemBarsPadding` keeps the content and the bottom buttons clear of the status and
    // navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DS.pageBG)
            .systemBarsPadding()
    ) {
        if (declined) {
            // 拒绝子屏
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The shield icon is drawn at 34dp inside a 72dp rounded tile, centred by the Box.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(DS.cardBG, RoundedCornerShape(22.dp)),
                    contentAlignment = Alignment.Center
                ) { PointIcon(R.drawable.ic_privacy_shield, 34) }
                Text(
                    text = "尚未同意隐私政策",
                    modifier = Modifier.padding(top = 20.dp),
                    color = DS.label, fontSize = 22.sp, fontWeight = FontWeight.Bold
                )
                Text(
                    text = "同意隐私政策后即可继续使用应用。",
                    modifier = Modifier.padding(top = 12.dp),
                    color = DS.tertiaryLabel, fontSize = 15.sp,
                    textAlign = TextAlign.Center, lineHeight = 23.sp
                )
            }
            // The refusal screen passes no secondary label, so it shows a single button. That
            // button only resets `declined` to false, which returns to the explanation view;
            // consent can only be given from there.
            BottomButtons(primary = "查看隐私政策", onPrimary = { declined = false })
        } else {
            // 主体可滚动，按钮固定在底部
            val scroll = rememberScrollState()
            // `weight(1f)` comes before `verticalScroll`, so the body is first given the leftover
            // height and then scrolls inside it. Without this order a long body could push the
            // buttons off screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scroll)
                    .padding(start = 20.dp, end = 20.dp, top = 36.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 品牌行:Logo + 流声
                Row(
                    modifier = Modifier.padding(bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Image(
                        painter = painterResource(R.drawable.brand_mark_red),
                        contentDescription = null,
                        modifier = Modifier.size(34.dp)
                    )
                    Text(
                        text = "流声", color = DS.label,
                        fontSize = 17.sp, fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    text = "你的数据，你做主",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = DS.label, fontSize = 30.sp, fontWeight = FontWeight.Bold
                )
                // Each card takes a drawable for its icon, a bold title and a wrapping body text.
                PointCard(
                    R.drawable.ic_privacy_wave, "录音不落盘，用完即丢",
                    "只在你点按或按住说话时录音，键盘一收起就停。语音只做实时识别：流声服务器只转发、不落盘，不写入任何数据库或日志，识别完即丢弃。"
                )
                PointCard(
                    R.drawable.ic_privacy_shield, "默认不收集，绝不出售",
                    "你的语音和文字只用来为你完成识别、润色和翻译，默认不上传、不用于训练。想帮我们改进，可以自己在「账户 › 词典与备份」里打开。"
                )
                PointCard(
                    R.drawable.ic_phone, "历史只在你手机上",
                    "说写历史保存在本机，可以逐条删除或一键清空。"
                )
                // 完整条款链接，点击后在浏览器中打开
                val fine = buildAnnotatedString {
                    append("完整说明见")
                    // Each link is wrapped in a string annotation tagged "url" whose value is the
                    // address to open. `pop()` closes the annotation, so the plain text after it
                    // ("和", "。") carries none.
                    pushStringAnnotation(tag = "url", annotation = PRIVACY_URL)
                    withStyle(SpanStyle(color = DS.accent, fontWeight = FontWeight.Medium)) { append("《隐私政策》") }
                    pop()
                    append("和")
                    pushStringAnnotation(tag = "url", annotation = TERMS_URL)
                    withStyle(SpanStyle(color = DS.accent, fontWeight = FontWeight.Medium)) { append("《用户服务协议》") }
                    pop()
                    append("。")
                }
                // `onClick` receives the character offset of the tap. A query with start equal to
                // end returns the annotations that cover that offset, so a tap inside 《隐私政策》
                // yields `PRIVACY_URL`. A tap on plain text yields an empty list, and
                // `firstOrNull` turns that into a no-op.
                ClickableText(
                    text = fine,
                    modifier = Modifier.padding(top = 2.dp),
                    style = TextStyle(color = DS.tertiaryLabel, fontSize = 13.sp, lineHeight = 20.sp),
                    onClick = { off ->
                        fine.getStringAnnotations(tag = "url", start = off, end = off)
                            .firstOrNull()?.let { openUrl(ctx, it.item) }
                    }
                )
            }
            // 底部双按钮
            BottomButtons(
                primary = "同意并继续", onPrimary = onAgree,
                secondary = "暂不同意", onSecondary = { declined = true }
            )
        }
    }
}

/**
 * Opens the address with an `ACTION_VIEW` intent so a browser or another handler can show it.
 */
private fun openUrl(ctx: Context, url: String) {
    // `runCatching` swallows failures such as no installed app handling the intent, so the tap
    // then simply does nothing.
    runCatching {
        // `FLAG_ACTIVITY_NEW_TASK` is needed because `ctx` comes from `LocalContext` and is not
        // guaranteed to be an Activity. Starting an activity from a non-Activity context requires
        // this flag.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** 线形要点图标，以 label 色着色。 */
@Composable
private fun PointIcon(res: Int, size: Int) {
    // The `DS.label` tint replaces the drawable's own colours. `size` is read as dp, for example
    // 34 on the refusal screen and 26 in the cards.
    Image(
        painter = painterResource(res),
        contentDescription = null,
        modifier = Modifier.size(size.dp),
        colorFilter = ColorFilter.tint(DS.label)
    )
}

/** 浅灰要点卡:线形 icon + 标题 + 说明。 */
@Composable
private fun PointCard(icon: Int, title: String, body: String) {
    // `Alignment.Top` keeps the icon level with the title even when the body wraps onto several
    // lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DS.cardBG, RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // 图标顶部下移 2dp
        Box(modifier = Modifier.padding(top = 2.dp)) { PointIcon(icon, 26) }
        // The 6dp spacing separates the title from the body inside the card.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = DS.label, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(body, color = DS.tertiaryLabel, fontSize = 15.sp, lineHeight = 23.sp)
        }
    }
}

/** 主按钮(action 底色 16dp 圆角 54dp)+ 可选次按钮(灰字文字按钮)。 */
@Composable
private fun BottomButtons(primary: String, onPrimary: () -> Unit, secondary: String? = null, onSecondary: () -> Unit = {}) {
    // `BottomButtons` always draws the primary button. `onSecondary` defaults to an empty lambda,
    // so callers that pass only the primary label need no second handler.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The whole 54dp box is clickable, not just its label. The label uses
        // `DS.systemBackground` so it contrasts with the `DS.action` fill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(DS.action, RoundedCornerShape(16.dp))
                .clickable(onClick = onPrimary),
            contentAlignment = Alignment.Center
        ) { Text(primary, fontSize = 17.sp, fontWeight = FontWeight.Medium, color = DS.systemBackground) }
        // The secondary text button is drawn only when a label is given. The explanation view
        // passes "暂不同意", and the refusal view passes none.
        if (secondary != null) {
            // The secondary button is 44dp high and full width, so its tap area is much larger
            // than its text.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(onClick = onSecondary),
                contentAlignment = Alignment.Center
            ) { Text(secondary, fontSize = 15.sp, color = DS.secondaryLabel) }
        }
    }
}
