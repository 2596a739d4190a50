/*
 * Builds the cross-device settings screen as one scrolling column whose content depends on whether
 * an account token exists. The caller owns every state holder; this function reads some and passes
 * the rest to the paste-sync, actions and device-list sections, so their changes come back here on
 * recomposition. The same expandedId is handed to the device list and cleared by taps on the
 * column's empty space.
 */
package com.sellatro.app.ui.pages

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// Cross-device settings page body: sign-in gate, paste sync, entry points and device list.
@Composable
fun CrossDevicePageContent(
    expandedId: MutableState<String>,
    hero: HeroAnim,
    ctx: Context,
    onOpenInbox: () -> Unit,
    pendingFiles: State<Int>,
    showPasteHelp: MutableState<Boolean>,
    pasteOn: MutableState<Boolean>,
    onOpenAirDrop: () -> Unit,
    devices: MutableState<List<XDevice>>,
    selfId: String,
    renaming: MutableState<XDevice?>,
    removing: MutableState<XDevice?>,
    loading: MutableState<Boolean>,
    hint: MutableState<String>,
) {
    // The tap handler uses a remembered interaction source and no indication, so tapping empty
    // space shows no ripple. Putting padding after clickable lets the bottom padding area collapse
    // the details too.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            // 点页内空白收起展开的设备详情；子项 clickable 会先于父级消费点击。
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { expandedId.value = "" }
            .padding(bottom = DSSpace.section),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HeroAnimView(hero)
        // The token is read on every recomposition, and an empty token counts as signed out. The
        // early return@Column skips every section below, including the device list.
        if (AccountStore.token(ctx).isEmpty()) {
            // 未登录时只展示说明文字。
            SettingsSection(footer = "跨设备靠账号互见：在每台设备上登录同一个流声账号即可，不需要配对码或扫码。") { }
            return@Column
        }
        // The banner appears only for a positive count, so zero hides it.
        if (pendingFiles.value > 0) PendingBanner(pendingFiles.value, onOpenInbox)

        // Paste toggle (复制的文字加密同步到同账号设备).
        SettingsSection(
            footer = "复制的文字加密同步到同账号设备，不储存，关闭后不出本机。",
        ) {
            // The toggle and help dialog state are passed in mutable so the section can flip them
            // directly.
            PasteHelpContent(ctx, showPasteHelp, pasteOn)
        }

        // AirDrop and inbox entry points.
        SettingsSection {
            ActionsContent(onOpenAirDrop, onOpenInbox, pendingFiles, ctx)
        }

        SettingsSection(
            title = "我的设备",
            footer = "登录同一个流声账号的设备会自动出现在这里，手机和电脑之间互相可见。",
        ) {
            DeviceListContent(devices, selfId, expandedId, renaming, removing, loading)
        }

        // Hint text below the device list.
        val note = if (hint.value.isNotEmpty()) hint.value else ""
        // Clearing hint to an empty string removes the label entirely rather than leaving blank
        // space.
        if (note.isNotEmpty()) {
            // The horizontal inset adds the page and lg spacing so the caption lines up under the
            // section contents.
            AppleLabel(
                note,
                Modifier.padding(horizontal = DSSpace.page + DSSpace.lg).padding(top = DSSpace.sm),
                DS.secondaryLabel, DSFont.caption,
            )
        }
    }
}
