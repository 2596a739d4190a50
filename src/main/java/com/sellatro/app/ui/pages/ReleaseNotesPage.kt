/*
 * Draws a release-notes page inside PageScaffold, with onBack as its back action. It has three
 * sections: the current build's version, the latest change note, and past versions. Each section
 * goes through AppSection, which puts an icon-and-title row above its content inside
 * SettingsSection. ReleaseNoteVersion and ReleaseNoteLine turn versions and text into bulleted
 * rows. All notes are written into the code, so adding a version means adding another
 * ReleaseNoteVersion call.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Column
import com.sellatro.app.ui.theme.DSSpace
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.AppleIcon
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.BuildConfig
import com.sellatro.app.ui.theme.TextColor

@Composable
fun ReleaseNotesPage(onBack: () -> Unit) {
    PageScaffold("更新日志", onBack) {
        AppSection(title = "当前版本", icon = Icons.Filled.Info) {
            // Puts "V" before VERSION_NAME from the generated BuildConfig, so the shown version
            // follows the build setting; for example "0.2.0" shows as "V0.2.0".
            Text("V${BuildConfig.VERSION_NAME}", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextColor.Ink)
            Spacer(Modifier.height(4.dp))
            Text("SellaTro · 全平台无线键盘", fontSize = 12.sp, color = TextColor.Muted)
        }
        AppSection(title = "最新更新", icon = Icons.Filled.History) {
            ReleaseNoteLine("修复：局域网文件发送中途竟被悄悄降级为经中继发送——只因配对码过期就再不直连（且改走中继不限速、速度瞬间飙满，失联后也不重试直连了却报「已发送」）；现同样容忍配对码过期，只要两机曾有凭证就仍用长期口令直连")
        }
        AppSection(title = "历史版本", icon = Icons.Filled.History) {
            ReleaseNoteVersion("V0.2.0", "2026-05-24", listOf("新增：文件 / 照片传输、传输历史、分组聊天", "新增：跨平台（安卓/Windows/苹果桌面）配对，虚拟新增设备可先用起来", "优化：视频自动转码提速、贴近原画质"))
            // This 10.dp gap separates two versions, so each further version added below needs its
            // own spacer.
            Spacer(Modifier.height(10.dp))
            ReleaseNoteVersion("V0.1.0", "2026-05-01", listOf("首版发布：语音 / 外接键盘 / 鼠标手势输入", "新增：配对、悬浮窗鼠标、快捷指令"))
        }
    }
}

/** 带图标标题的分组卡片。 */
@Composable
private fun AppSection(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    SettingsSection {
        // The title row is padded at start, top and end but not at the bottom, because the content
        // column's lg padding supplies the gap below it.
        Row(Modifier.padding(start = DSSpace.lg, top = DSSpace.md, end = DSSpace.lg), verticalAlignment = Alignment.CenterVertically) {
            // The icon has a null content description, so it is treated as decoration beside the
            // title text.
            AppleIcon(icon, null, Modifier.size(18.dp), TextColor.Muted)
            Spacer(Modifier.width(6.dp))
            Text(title, fontSize = DSFont.caption, color = TextColor.Muted)
        }
        Column(Modifier.padding(DSSpace.lg), content = content)
    }
}

/** 一条更新要点。 */
@Composable
private fun ReleaseNoteLine(text: String) {
    // The bullet is added here, so callers pass plain text without "•".
    Text("• $text", fontSize = DSFont.caption, color = TextColor.Ink, modifier = Modifier.padding(bottom = 4.dp))
}

/** 一个历史版本：版本号、日期与要点。 */
@Composable
private fun ReleaseNoteVersion(ver: String, date: String, lines: List<String>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(ver, fontSize = DSFont.row, fontWeight = FontWeight.Bold, color = TextColor.Ink)
        Spacer(Modifier.width(8.dp))
        Text(date, fontSize = DSFont.caption, color = TextColor.Muted)
    }
    Spacer(Modifier.height(4.dp))
    // Each point reuses ReleaseNoteLine, so older notes share the bullet style and 4.dp bottom
    // gap; an empty list draws only the header row.
    lines.forEach { ReleaseNoteLine(it) }
}
