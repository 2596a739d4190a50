/*
 * Builds a page that lists the account's devices under an animated hero, with entries for file
 * transfer, a paste-help dialog and per-device rename and remove dialogs. CrossDevicePage creates
 * the page state as MutableState holders and passes the holders themselves to helpers and to
 * CrossDevicePageContent, so both sides read and write the same values. While the page is resumed,
 * one effect runs refreshLoop and another mirrors DeviceRegistry.expandedIds into the expanded-row
 * id. DeviceListContent turns the device list into DeviceRow entries. A row's rename or remove
 * button sets a nullable state, which opens the matching dialog; confirming clears that state and
 * then launches renameDevice or removeDevice. HeroAnimView draws the device illustrations, rails
 * and payloads from the values held in a HeroAnim, and refreshList reloads the list off the main
 * thread.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import com.sellatro.app.store.AccountStore
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.DSChevron
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DSSpace
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.XDevice
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlinx.coroutines.launch
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.style.TextOverflow
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DSIcon
import androidx.compose.ui.graphics.vector.ImageVector
import android.widget.Toast
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.offset

/**
 * Upper bound on a typed device name: RenameDialog keeps only the first 64 UTF-16 characters of
 * each edit, so pasting 70 characters leaves 64.
 */
private const val NAME_MAX = 64
private const val HEARTBEAT_MS = 30_000L

private const val PHASE_COPY = "电脑复制 · 手机可粘贴"
private const val PHASE_DONE = "同一账号 · 文字和文件都同步"
private const val PHASE_FILE = "手机传文件 · 电脑收到"

/**
 * Both curves keep their y control points within 0..1, so neither overshoots its target; FLY
 * starts slowly and decelerates over a long tail, while POP rises quickly and then settles.
 */
internal val FLY = CubicBezierEasing(0.35f, 0f, 0.2f, 1f)
internal val POP = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
/**
 * Horizontal positions in dp relative to the stage centre, negative to the left; the rail values
 * equal the literal offsets that HeroAnimView passes to Rail.
 */
private const val X_LEFT_PHONE = -113f
private const val X_LEFT_RAIL = -78f
private const val X_MONITOR = 0f
private const val X_RIGHT_RAIL = 78f
private const val X_RIGHT_PHONE = 113f
/**
 * Scale factors where 1 is natural size; ARC_Y is negative because Compose's y axis grows
 * downward, so a negative offset moves content up.
 */
private const val CHIP_SMALL = 0.82f
private const val CHIP_POP = 1.10f
private const val DEVICE_POP = 1.045f
private const val ARC_Y = -14f

/**
 * Shared green for the online dot, the pulse ring and the check badge.
 */
private val OK_GREEN = Color(0xFF34C759)

// The CrossDevicePage screen: sets up the page's state, starts the lifecycle-bound effects,
// and shows the paste-help, rename and remove dialogs.
@Composable
fun CrossDevicePage(
    onBack: () -> Unit,
    onOpenAirDrop: () -> Unit = {},
    onOpenInbox: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once, when the page enters composition; a null id becomes an empty string, and every
    // isSelf test compares against that value.
    val selfId = remember { DeviceRegistry.selfId().orEmpty() }

    // Kept as MutableState objects rather than delegated vars so they can be handed to
    // refreshLoop, refreshList and the list content, which write them directly.
    val devicesState = remember { mutableStateOf(listOf<XDevice>()) }
    // Starts true so the list shows its loading label until the first fetch finishes.
    val loadingState = remember { mutableStateOf(true) }
    val hintState = remember { mutableStateOf("") }
    val showPasteHelpState = remember { mutableStateOf(false) }
    // Seeded from the stored preference only once; later changes come through the holder passed to
    // the paste section.
    val pasteOnState = remember { mutableStateOf(CrossDevicePastePref.enabled(ctx)) }

    // An empty string means no row is expanded; a row is expanded only when this equals its
    // deviceId.
    val expandedIdState = remember { mutableStateOf("") }
    // A non-null target opens the rename dialog; setting it back to null closes the dialog.
    val renamingState = remember { mutableStateOf<XDevice?>(null) }
    val removingState = remember { mutableStateOf<XDevice?>(null) }
    // Reading these delegates here subscribes the page to them, so the dialogs below appear and
    // disappear on recomposition.
    var showPasteHelp by showPasteHelpState
    var expandedId by expandedIdState
    var renaming by renamingState
    var removing by removingState

    // Remembered so the animation state survives recomposition; the same instance drives
    // HeroAnimView and is passed to refreshLoop.
    val hero = remember { HeroAnim() }
    // collectAsState with no initial value works on a StateFlow, so the pending count starts at
    // the flow's current value and recomposes the page on each change.
    val pendingFiles = FileTransfer.pending.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload the device list each time the page is resumed.
    LaunchedEffect(lifecycleOwner) {
        // repeatOnLifecycle cancels the block when the page drops below RESUMED and starts it
        // again on the next resume, so the refresh loop runs only while the page is in front;
        // keying on the owner restarts the effect if the owner changes.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            refreshLoop(ctx, hero, loadingState, hintState, devicesState)
        }
    }

    // Follow the expanded device while the page is resumed.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Each emission replaces the local value with the first saved id, or with an empty
            // string when the saved set is empty, so at most one row is expanded.
            DeviceRegistry.expandedIds.collect { saved ->
                expandedId = saved.firstOrNull().orEmpty()
            }
        }
    }

    // The content receives the holders, not their values, so taps inside it (toggle a row, open a
    // dialog, flip paste mode) write straight back into this page's state.
    PageScaffold("跨设备粘贴", onBack) {
        CrossDevicePageContent(
            expandedIdState, hero, ctx, onOpenInbox, pendingFiles, showPasteHelpState, pasteOnState,
            onOpenAirDrop, devicesState, selfId, renamingState, removingState, loadingState, hintState,
        )
    }

    // Confirming and dismissing both only reset the flag; this dialog changes no other state.
    if (showPasteHelp) {
        val cardBG = DS.cardBG
        AlertDialog(
            onDismissRequest = { showPasteHelp = false },
            confirmButton = {
                TextButton(onClick = { showPasteHelp = false }) {
                    AppleLabel(
                        "知道了",
                        color = DS.accent,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = DSFont.body,
                    )
                }
            },
            title = {
                AppleLabel(
                    "开启「跨设备粘贴」",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = DSFont.headline,
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(DS.gridUnit)) {
                    AppleLabel(
                        "打字时想粘贴另一台设备剪贴板，可在键盘底部切换「跨设备粘贴」模式。首次使用需开启无障碍与悬浮窗。",
                        color = DS.secondaryLabel,
                    )
                    AppleLabel(
                        "1 悬浮窗 — 已用于键盘的解码区展开反馈，开键盘时若缺失会自动申请\n" +
                        "2 无障碍 — 在「无障碍 → 下载的服务」中打开 SellaTro，用于点击粘贴\n" +
                        "3 切换模式 — 键盘上点「跨设备粘贴」标签，语音留在本机、点击骰子粘贴另一台设备记录",
                        color = DS.secondaryLabel,
                        fontSize = DSFont.caption,
                    )
                }
            },
            containerColor = cardBG,
        )
    }

    // ───────────── 重命名 ─────────────
    renaming?.let { target ->
        val name = target.name
        // The target is captured from let, so the launched rename uses the device that was open
        // even after the state is cleared. Clearing renaming before launch closes the dialog at
        // once, and the work runs on the page's composition scope, so it is cancelled if the page
        // leaves composition.
        RenameDialog(
            initial = name,
            onDismiss = { renaming = null },
            onSave = { newName ->
                renaming = null
                scope.launch { renameDevice(scope, ctx, target, newName, expandedIdState, selfId, devicesState, hintState) }
            },
        )
    }

    // ───────────── 移除 ─────────────
    removing?.let { d ->
        val isSelf = d.deviceId == selfId
        // Only the wording depends on isSelf. The confirm button clears removing before launching
        // removeDevice, while cancel and outside taps only clear it.
        val cardBG = DS.cardBG
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    scope.launch { removeDevice(ctx, d, scope, expandedIdState, selfId, devicesState, hintState) }
                }) {
                    AppleLabel(
                        "移除",
                        color = DS.accent,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = DSFont.body,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { removing = null }) {
                    AppleLabel("取消", color = DS.accent, fontSize = DSFont.body)
                }
            },
            title = {
                AppleLabel(
                    if (isSelf) "移除本机？" else "移除这台设备？",
                    fontWeight = FontWeight.SemiBold,
                    color = DS.label,
                )
            },
            text = {
                AppleLabel(
                    text = if (isSelf) "移除本机后，需要退出登录再重新登录才能重新加入。确定移除吗？"
                           else "移除后「${d.name}」不再出现在你的设备列表里。它需要重新登录一次才能再加回来。",
                    fontSize = DSFont.caption,
                    color = DS.secondaryLabel,
                )
            },
            containerColor = cardBG,
        )
    }
}

/** 已配对设备行：平台图标 + 名称 + 在线状态 + 行末 ⋯；点 ⋯ 后，改名/移除两枚圆钮从行末展开露出。 */
private val ACTIONS_W = 140.dp
/**
 * Control points (2/3,0) and (0,1) give a slow start followed by a steep rise, used with a 220 ms
 * tween for the action reveal.
 */
private val ROW_CURVE = CubicBezierEasing(2f / 3f, 0f, 0f, 1f)

/**
 * The row holds no state of its own: the parent decides expanded, a tap on the ⋯ button calls
 * onToggle, a tap anywhere else on the row body calls onCollapse, and the action area's width
 * animates between 0 and ACTIONS_W.
 */
@Composable
internal fun DeviceRow(
    d: XDevice, isSelf: Boolean, expanded: Boolean,
    onToggle: () -> Unit, onCollapse: () -> Unit,
    onRename: () -> Unit, onRemove: () -> Unit,
) {
    // 操作区宽度随 expanded 以 tween 缓动展开/收起
    val actionsW by animateDpAsState(if (expanded) ACTIONS_W else 0.dp, animationSpec = tween(220, easing = ROW_CURVE), label = "rowActions")
    // The content row takes weight(1f), so as the action area grows from 0 to 140dp the content
    // narrows by the same amount; halfway through, it has given up about 70dp.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // 行内容：展开时换底色，收起时透明
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (expanded) DS.chipBG else Color.Transparent)
                // 无 ripple；点行内空处＝收起
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCollapse() }
                .padding(start = DSSpace.lg, top = DSSpace.md, end = DSSpace.xs, bottom = DSSpace.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
        ) {
            // 平台图标：24dp 宽格内居中
            Box(Modifier.width(24.dp), contentAlignment = Alignment.Center) {
                // Only the exact string "macos" gets the laptop icon; every other platform,
                // including "ios", shows the phone icon.
                AppleIcon(if (d.platform == "macos") Icons.Outlined.Laptop else Icons.Outlined.PhoneAndroid, null, Modifier.size(DSIcon.inline), DS.label)
            }
            // The weight gives the name column all the width left between the 24dp icon cell and
            // the 40dp ⋯ button.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DSSpace.xs), horizontalAlignment = Alignment.Start) {
                // Because the name takes weight(1f), the 本机 tag keeps its full width and a long
                // name is ellipsized instead.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DSSpace.sm)) {
                    // 名称单行，超长省略
                    AppleLabel(d.name, Modifier.weight(1f), DS.label, DSFont.row, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // 「本机」标签
                    if (isSelf) AppleLabel("本机", Modifier.clip(RoundedCornerShape(50)).background(DS.chipBG).padding(horizontal = DSSpace.md, vertical = 3.dp), DS.secondaryLabel, DSFont.caption)
                }
                // 在线/离线：状态圆点 + 「平台 · 状态」单行
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
                    // A 7dp dot, green when online and tertiary grey when offline.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(if (d.online) OK_GREEN else DS.tertiaryLabel))
                    // The if expression forms the last operand, so the whole text reads, for
                    // example, "鸿蒙 · 离线" for harmony offline, or "linux · 在线" for an unmapped
                    // platform.
                    AppleLabel(platformLabel(d.platform) + " · " + if (d.online) "在线" else "离线", color = DS.secondaryLabel, font = DSFont.caption)
                }
            }
            // 更多（⋯）：切换展开
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { onToggle() }, contentAlignment = Alignment.Center) {
                // This clickable keeps the default ripple, clipped to the circle, unlike the row
                // body, which has no indication.
                AppleIcon(Icons.Filled.MoreVert, "更多操作", Modifier.size(DSIcon.lg), DS.tertiaryLabel)
            }
        }
        // 操作区：宽度随动画变化并裁剪，内部按钮行始终按完整宽度 ACTIONS_W 排布
        Box(Modifier.width(actionsW).clipToBounds(), contentAlignment = Alignment.TopStart) {
            // wrapContentWidth with unbounded lets the inner row measure at the full 140dp even
            // while the box is narrower, so the buttons never squeeze; clipToBounds hides the
            // rest. With the box at 70dp only the row's left 70dp shows, and since the buttons are
            // packed toward the end, they come into view as the box widens.
            Row(Modifier.wrapContentWidth(Alignment.Start, unbounded = true).width(ACTIONS_W).padding(end = DSSpace.lg), horizontalArrangement = Arrangement.spacedBy(DSSpace.md, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // Rename uses the neutral chip colour; remove uses the accent fill with a white
                // icon.
                RoundAction(Icons.Outlined.Edit, "改名", DS.chipBG, DS.label, onRename)
                RoundAction(Icons.Outlined.Delete, "移除", DS.accent, Color.White, onRemove)
            }
        }
    }
}

private val ACTION_D = 44.dp

// Circular icon button: filled with bg, icon tinted with tint.
@Composable private fun RoundAction(
  icon: ImageVector,
  label: String,
  bg: Color,
  tint: Color,
  onClick: () -> Unit,
) {
  // clickable comes after clip, so both the ripple and the touch target follow the circle rather
  // than the square.
  Box(
    Modifier
      .size(ACTION_D)
      .clip(CircleShape)
      .background(bg)
      .clickable { onClick() },
    contentAlignment = Alignment.Center,
  ) {
    // The label doubles as the icon's content description, so screen readers announce 改名 or 移除.
    AppleIcon(icon, label, Modifier.size(DSIcon.lg), tint)
  }
}

/**
 * The text state is seeded from initial once; because the caller composes this dialog only while a
 * rename target exists, closing it discards the state and the next opening starts from that
 * device's current name.
 */
@Composable
private fun RenameDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    val ctx = LocalContext.current
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DS.cardBG,
        title = {
            Text("修改设备名称")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(DSSpace.md),
                horizontalAlignment = Alignment.Start,
            ) {
                AppleLabel(
                    text = "改一个自己认得出来的名字，同账号的其它设备也会看到。",
                    style = DSFont.caption,
                    color = DS.secondaryLabel,
                )
                // Each edit is cut to NAME_MAX before it is stored, so the field never holds more
                // than 64 characters.
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.take(NAME_MAX) },
                    placeholder = { Text("例如：小米 14") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val v = value.trim()
                if (v.isEmpty()) {
                    // A name of only spaces trims to empty, shows this toast and leaves the dialog
                    // open.
                    Toast.makeText(ctx, "设备名不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    // The saved value is trimmed, so " Pixel " is passed on as "Pixel".
                    onSave(v)
                }
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * Matching is exact and case-sensitive; any other value, such as "Android" or "linux", is shown as
 * given.
 */
private fun platformLabel(p: String): String =
    when (p) {
        "android" -> "安卓"
        "ios" -> "iOS"
        "macos" -> "Mac"
        "harmony" -> "鸿蒙"
        else -> p
    }

// Hero animation: phone, laptop and phone with the rails, the pulse ring,
// the check badge and the flying text/file payload, plus a phase caption.
@Composable
internal fun HeroAnimView(h: HeroAnim) {
    // Device scales and text and file alphas are read here as arguments during composition, while
    // the pulse, check and payload values are read inside graphicsLayer blocks.
    val line = DS.secondaryLabel
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = DSSpace.md)
            .clearAndSetSemantics { },   // decorative loop — hide from TalkBack
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every child is centred on the 170dp stage, so each translationX is an offset from the
        // stage centre; clipping cuts off anything moved or scaled past the stage edges.
        Box(
            Modifier.fillMaxWidth().height(STAGE_H).clipToBounds(),
            contentAlignment = Alignment.Center,
        ) {
            // devices: phone, laptop, phone
            Row(horizontalArrangement = Arrangement.spacedBy(DEV_GAP), verticalAlignment = Alignment.CenterVertically) {
                // The right phone always gets a file alpha of 0, so only the left phone and the
                // laptop ever show the file glyph.
                Phone(line, h.leftScale.value, h.leftText.value, h.leftFile.value)
                Laptop(line, h.monScale.value, h.monText.value, h.monFile.value)
                Phone(line, h.rightScale.value, h.rightText.value, 0f)
            }
            // left rail
            Rail("‹‹", -78f, h.leftRail.value, h.leftRailScale.value)
            // right rail
            Rail("››", 78f, h.rightRail.value, h.rightRailScale.value)

            // pulse ring
            Box(
                Modifier.size(46.dp).graphicsLayer { translationX = h.pulseX.value.dp.toPx(); alpha = h.pulseAlpha.value; scaleX = h.pulseScale.value; scaleY = h.pulseScale.value }
                    .border(2.dp, OK_GREEN, CircleShape)
            )
            // The check badge reads its own x, alpha and scale, separate from the pulse ring, so
            // the two can be timed apart at different positions.
            Box(
                Modifier.size(24.dp).graphicsLayer { translationX = h.checkX.value.dp.toPx(); alpha = h.checkAlpha.value; scaleX = h.checkScale.value; scaleY = h.checkScale.value }
                    .clip(CircleShape).background(OK_GREEN),
                contentAlignment = Alignment.Center,
            ) { AppleLabel("✓", color = Color.White, fontSize = 15.sp, weight = FontWeight.Bold) }
            // flight payload — text chip (three lines) and file glyph share position and scale
            Column(
                Modifier.size(36.dp, 25.dp).graphicsLayer { translationX = h.chipX.value.dp.toPx(); translationY = h.chipY.value.dp.toPx(); alpha = h.chipAlpha.value; scaleX = h.chipScale.value; scaleY = h.chipScale.value }
                    .clip(RoundedCornerShape(6.dp)).background(DS.accent).padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(3.4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                // Two full bars and a shorter third one form the text chip.
                Bar(24.dp, 2.5.dp, Color.White); Bar(24.dp, 2.5.dp, Color.White); Bar(15.dp, 2.5.dp, Color.White)
            }
            // The file glyph uses the same x, y and scale as the text chip and differs only in
            // alpha, so changing payload type is a fade in place.
            Box(
                Modifier.graphicsLayer { translationX = h.chipX.value.dp.toPx(); translationY = h.chipY.value.dp.toPx(); alpha = h.fileAlpha.value; scaleX = h.chipScale.value; scaleY = h.chipScale.value },
                contentAlignment = Alignment.TopStart,
            ) { FileGlyph(34.dp, 24.dp, 14.dp, 5.dp, 5.dp, DS.label) }
        }
        // caption
        AppleLabel(h.phase, modifier = Modifier.alpha(h.phaseAlpha.value), color = DS.secondaryLabel, fontSize = DSFont.caption, weight = FontWeight.Medium)
    }
}

/**
 * The device row measures 96 + 32 + 126 + 32 + 96 = 382dp before scaling; the stage clips anything
 * wider than itself.
 */
private val STAGE_H = 170.dp
private val DEV_GAP = 32.dp

@Composable
private fun Bar(w: Dp, h: Dp, color: Color) {
    // The corner radius is half the height, so the ends are fully round; a 2.5dp bar gets a 1.25dp
    // radius.
    Box(
        Modifier
            .size(width = w, height = h)
            .clip(shape = RoundedCornerShape(h / 2))
            .background(color = color),
    )
}

// A file icon: a small tab on top of a body whose top-start corner stays square.
@Composable
private fun FileGlyph(w: Dp, bodyH: Dp, tabW: Dp, tabH: Dp, radius: Dp, color: Color) {
    // Tab and body stack with no gap and start-aligned, so the tab sits on the body's square
    // top-start corner and the two read as one shape.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            Modifier
                .size(width = tabW, height = tabH)
                .clip(RoundedCornerShape(topStart = 3.dp, topEnd = 3.dp))
                .background(color),
        )
        Box(
            Modifier
                .size(width = w, height = bodyH)
                .clip(
                    RoundedCornerShape(
                        topStart = 0.dp,
                        topEnd = radius,
                        bottomEnd = radius,
                        bottomStart = radius,
                    ),
                )
                .background(color),
        )
    }
}

/**
 * Text bars and file glyph are centred in the same box, so the caller crossfades between them
 * through the two alphas; dy shifts both together.
 */
@Composable
private fun ScreenContent(
    line: Color,
    textAlpha: Float,
    fileAlpha: Float,
    barWidth: Dp,
    tailWidth: Dp,
    fileScale: Float,
    dy: Dp,
) {
    Box(
        modifier = Modifier.offset(y = dy),
        contentAlignment = Alignment.Center,
    ) {
        // Screen content: three text bars.
        Column(
            modifier = Modifier.alpha(textAlpha),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Bar(barWidth, 2.5.dp, line)
            Bar(barWidth, 2.5.dp, line)
            Bar(tailWidth, 2.5.dp, line)
        }
        // File glyph, faded and scaled together.
        Box(
            modifier = Modifier.graphicsLayer {
                // The layer scales about the glyph's centre and does not change its layout size.
                alpha = fileAlpha
                scaleX = fileScale
                scaleY = fileScale
            },
            contentAlignment = Alignment.TopStart,
        ) {
            FileGlyph(24.dp, 17.dp, 10.dp, 4.dp, 4.dp, DS.label)
        }
    }
}

private val LINE_W    = 1.dp
private val PHONE_W   = 96.dp
/**
 * At 96dp wide the height is about 166dp, 4dp less than the stage; a scale of 1.045 would draw it
 * at about 173dp, and the stage clips the excess.
 */
private val PHONE_H   = PHONE_W * (318.0 / 184.0).toFloat()   // 166.dp

// Phone mockup: a scaled, framed card holding the screen content and a bar at the bottom.
@Composable
private fun Phone(line: Color, scale: Float, textAlpha: Float, fileAlpha: Float) {
    // The scale is applied before clip and border, so the frame, rounded corners and outline scale
    // together, while the 96×166dp layout size stays fixed and the neighbours do not move.
    Box(
        modifier = Modifier
            .size(PHONE_W, PHONE_H)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .clip(RoundedCornerShape(12.dp))
            .background(DS.cardBG)
            .border(LINE_W, line, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The positional 23dp and 14dp are the full and tail bar widths; the content is lifted 5dp
        // to clear the bottom bar.
        ScreenContent(
            line = line, textAlpha = textAlpha, fileAlpha = fileAlpha,
            23.dp,
            14.dp,
            fileScale = 0.82f, dy = -5.dp,
        )
        // Bar pinned to the bottom center of the frame
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // An 18dp line, LINE_W thick, held 6dp above the frame's bottom edge.
            Bar(w = 18.dp, h = LINE_W, color = line)
        }
    }
}

private val LAPTOP_LIP_W = 126.dp

// Laptop illustration: a scaled column with a screen panel, a base and a lip bar.
@Composable
private fun Laptop(line: Color, scale: Float, textAlpha: Float, fileAlpha: Float) {
    // The column is as wide as the lip, so the 112dp screen and 124dp base centre over it; the
    // scale applies to the whole laptop.
    Column(
        modifier = Modifier.width(LAPTOP_LIP_W).graphicsLayer { scaleX = scale; scaleY = scale },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(112.dp, 68.dp).clip(RoundedCornerShape(10.dp))
                .background(DS.cardBG).border(LINE_W, line, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) { ScreenContent(line, textAlpha, fileAlpha, 42.dp, 26.dp, 1.15f, 0.dp) }
        Box(
            modifier = Modifier.size(124.dp, 9.dp)
                .clip(RoundedCornerShape(topStart = 1.dp, topEnd = 1.dp, bottomStart = 6.dp, bottomEnd = 6.dp))
                .background(DS.cardBG).border(LINE_W, line, RoundedCornerShape(topStart = 1.dp, topEnd = 1.dp, bottomStart = 6.dp, bottomEnd = 6.dp)),
            contentAlignment = Alignment.Center
        ) { Bar(24.dp, LINE_W, DS.tertiaryLabel) }
        // The 3dp lip spans the full column width, below the base.
        Bar(LAPTOP_LIP_W, 3.dp, line)
    }
}

// A dimmed direction label with an accent copy on top whose alpha and scale
// show how active the rail is; the whole box is shifted horizontally by x dp.
@Composable
private fun Rail(direction: String, x: Float, activeAlpha: Float, scale: Float) {
    // The translation happens at draw time, so it moves the rail without affecting layout; since
    // the stage centres its children, x = -78 draws the rail 78dp left of centre.
    Box(Modifier.size(30.dp).graphicsLayer { translationX = x.dp.toPx() }, contentAlignment = Alignment.Center) {
        // The dim copy at 0.28 alpha is always visible; the accent copy is drawn on top, so an
        // activeAlpha of 0 shows only the dim arrows.
        AppleLabel(direction, Modifier.alpha(0.28f), DS.tertiaryLabel, 20.sp, weight = FontWeight.Medium)
        AppleLabel(direction, Modifier.graphicsLayer { alpha = activeAlpha; scaleX = scale; scaleY = scale }, DS.accent, 20.sp, weight = FontWeight.Bold)
    }
}

/** 收起展开行，重新拉取设备列表；失败时把原因写进提示。 */
internal suspend fun refreshList(
    scope: CoroutineScope, expandedId: MutableState<String>, ctx: Context, selfId: String,
    devices: MutableState<List<XDevice>>, hint: MutableState<String>,
) {
    // Collapsing first means no row stays expanded across a change in the list.
    expandedId.value = ""
    // The token is read and listDevices runs on the IO dispatcher. On success the whole list is
    // replaced and the hint cleared; on failure the previous list stays on screen and the hint
    // shows the exception message, or the fallback text when the message is null.
    runCatching { withContext(Dispatchers.IO) { listDevices(AccountStore.token(ctx)) } }
        .onSuccess { devices.value = it; hint.value = "" }
        .onFailure { hint.value = it.message ?: "设备列表暂时取不到，请检查网络后重试。" }
}

/** 有文件待接收时的入口条。 */
@Composable
internal fun PendingBanner(count: Int, onClick: () -> Unit) = SettingsSection {
    // The count is interpolated as given, so 3 shows "有 3 个文件待接收".
    NestedListRow(Icons.Outlined.Inbox, "有 $count 个文件待接收", onClick = onClick) { DSChevron() }
}

/**
 * Thin wrapper that passes the same holders to the paste section, so toggles there update this
 * page's state.
 */
@Composable
internal fun ColumnScope.PasteHelpContent(ctx: Context, showPasteHelp: MutableState<Boolean>, pasteOn: MutableState<Boolean>) =
    CrossDevicePasteSection(ctx, showPasteHelp, pasteOn)

/** 隔空传送与消息箱入口。 */
@Composable
internal fun ColumnScope.ActionsContent(onOpenAirDrop: () -> Unit, onOpenInbox: () -> Unit, pendingFiles: State<Int>, ctx: Context) {
    NestedListRow(Icons.Outlined.Send, "隔空传送", onClick = onOpenAirDrop) { DSChevron() }
    DSDivider(52.dp)
    NestedListRow(Icons.Outlined.Inbox, "消息箱", onClick = onOpenInbox) {
        // The count appears only when it is above zero; at zero the row shows just the chevron.
        if (pendingFiles.value > 0) AppleLabel("${pendingFiles.value}", color = DS.secondaryLabel)
        DSChevron()
    }
}

/** 我的设备：加载中 / 空 / 设备行（本机排第一）。 */
@Composable
internal fun ColumnScope.DeviceListContent(
    devices: MutableState<List<XDevice>>, selfId: String, expandedId: MutableState<String>,
    renaming: MutableState<XDevice?>, removing: MutableState<XDevice?>, loading: MutableState<Boolean>,
) {
    // Sorting descending on a Boolean puts true first, and the sort is stable, so [A, self, B]
    // becomes [self, A, B] with the other devices kept in server order.
    val list = devices.value.sortedByDescending { it.deviceId == selfId }
    when {
        // The loading label shows only while nothing is cached; during a later refresh the old
        // rows stay visible, and an empty result after loading shows 暂无设备.
        loading.value && list.isEmpty() -> AppleLabel("加载中…", Modifier.padding(DSSpace.lg), DS.secondaryLabel)
        list.isEmpty() -> AppleLabel("暂无设备", Modifier.padding(DSSpace.lg), DS.secondaryLabel)
        else -> list.forEachIndexed { i, d ->
            if (i > 0) DSDivider(DSSpace.lg)
            // Tapping ⋯ on the expanded row collapses it; tapping ⋯ on another row moves the
            // expansion there, so only one row is open at a time.
            DeviceRow(
                d, d.deviceId == selfId, expandedId.value == d.deviceId,
                onToggle = { expandedId.value = if (expandedId.value == d.deviceId) "" else d.deviceId },
                onCollapse = { expandedId.value = "" },
                onRename = { renaming.value = d },
                onRemove = { removing.value = d },
            )
        }
    }
}
