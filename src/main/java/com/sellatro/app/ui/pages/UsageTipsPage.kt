/*
 * Shows the catalog's usage tips as a list and, when one is tapped, swaps the list for a looping
 * video of that tip. UsageTipsPage keeps the selected tip in remembered state. A row's click sets
 * that state, and the player's back action clears it, which brings the list back. UsageTipPlayer
 * feeds the tip's bundled video to a MediaPlayer once the TextureView's surface exists. If any
 * setup step throws, it shows a text notice instead, and it releases the player when it leaves
 * composition.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.theme.DSSpace
import androidx.compose.ui.platform.LocalContext
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.DisposableEffect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircleFilled
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.Gesture
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.sellatro.app.store.UsageTip
import com.sellatro.app.store.UsageTipCatalog
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/**
 * Read once when the file loads; the rows and the last-row divider check both use this same list.
 */
private val USAGE_TIPS = UsageTipCatalog.all

/**
 * Matches ids by exact string; any id not listed here, such as a newly added catalog entry, gets
 * the Devices icon.
 */
private fun getIcon(tip: UsageTip): ImageVector = when (tip.id) {
    "hold-to-talk" -> Icons.Outlined.Mic
    "gesture-delete" -> Icons.Outlined.Backspace
    "swipe-typing" -> Icons.Outlined.Gesture
    "quick-input" -> Icons.Outlined.EditNote
    "quick-symbols" -> Icons.Outlined.AutoAwesome
    "layout-switch" -> Icons.Outlined.Apps
    "keyboard-height" -> Icons.Outlined.SwapVert
    "dictionary-names" -> Icons.Outlined.MenuBook
    "fold-keyboard" -> Icons.Outlined.ExpandLess
    else -> Icons.Outlined.Devices
}

@Composable
fun UsageTipsPage(onBack: () -> Unit) {
    // Null means the list is shown; plain remember keeps it across recomposition but not across a
    // configuration change.
    var selectedTip by remember { mutableStateOf<UsageTip?>(null) }
    // Copied into a local val so the null check can smart-cast, which a delegated var does not
    // allow.
    val tip = selectedTip
    // While a tip is selected, its player replaces the list.
    if (tip != null) {
        UsageTipPlayer(tip = tip, onBack = { selectedTip = null })
        // Returning here keeps the list scaffold from composing alongside the player.
        return
    }
    PageScaffold(title = "使用技巧", onBack = onBack) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            item {
                SettingsSection(
                    title = "每条视频只讲一个功能，看完就会用。",
                    note = "视频已内置，可离线观看。演示为鸿蒙 / Mac 界面，安卓操作以本页说明为准。",
                ) {
                    // Each row's click lambda is remembered per tip, so TipRow receives the same
                    // callback across recompositions.
                    USAGE_TIPS.forEachIndexed { i, t ->
                        val play = remember(t) { { selectedTip = t } }
                        TipRow(tip = t, onPlay = play)
                        // Dividers go only between rows: with one tip, lastIndex is 0 and none is
                        // drawn. The start inset is 16 + 22 + 12 = 50dp.
                        if (i < USAGE_TIPS.lastIndex) DSDivider(16.dp + 22.dp + 12.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun TipRow(tip: UsageTip, onPlay: () -> Unit) {
    NestedListRow(
        leadingIcon = getIcon(tip),
        title = tip.title,
        subtitle = tip.desc,
        onClick = onPlay,
        trailing = {
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Seconds are zero-padded, so a durS of 75 shows as "1:15" and 5 shows as "0:05".
                AppleLabel(
                    String.format("%d:%02d", tip.durS / 60, tip.durS % 60),
                    color = DS.secondaryLabel,
                    fontSize = DSFont.caption,
                )
                // Left without a description because the row as a whole is the click target.
                AppleIcon(
                    Icons.Filled.PlayCircleFilled,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = DS.secondaryLabel,
                )
            }
        },
    )
}

/** 播放一条技巧视频（assets 内 [UsageTip.assetPath]）；读不到视频时只显示说明。 */
@Composable
private fun UsageTipPlayer(tip: UsageTip, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Created without a data source; it is only configured once a surface becomes available.
    val player = remember { android.media.MediaPlayer() }
    // Set from the surface callback on any exception; flipping it removes the video view and shows
    // the notice.
    var failed by remember { mutableStateOf(false) }
    // Runs when the player leaves composition, for example after back clears the selection.
    DisposableEffect(tip.id) { onDispose { player.release() } }
    PageScaffold(tip.title, onBack) {
        if (!failed) {
            androidx.compose.ui.viewinterop.AndroidView(
                factory = { c ->
                    android.view.TextureView(c).apply {
                        surfaceTextureListener = object : android.view.TextureView.SurfaceTextureListener {
                            private var surface: android.view.Surface? = null
                            // Order matters: the data source, then the surface and looping, then a
                            // synchronous prepare before start. openFd throws for assets stored
                            // compressed, which lands in onFailure.
                            override fun onSurfaceTextureAvailable(st: android.graphics.SurfaceTexture, w: Int, h: Int) {
                                runCatching {
                                    ctx.assets.openFd(tip.assetPath).use { player.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                                    // The Surface is kept in a field so the destroy callback can
                                    // release it.
                                    player.setSurface(android.view.Surface(st).also { surface = it })
                                    player.isLooping = true
                                    player.prepare()
                                    player.start()
                                }.onFailure { failed = true }
                            }
                            override fun onSurfaceTextureSizeChanged(st: android.graphics.SurfaceTexture, w: Int, h: Int) {}
                            // Detaches the player before releasing the Surface; runCatching covers
                            // a player that was already released. Returning true lets the
                            // TextureView release the SurfaceTexture itself.
                            override fun onSurfaceTextureDestroyed(st: android.graphics.SurfaceTexture): Boolean {
                                runCatching { player.setSurface(null) }
                                surface?.release()
                                surface = null
                                return true
                            }
                            override fun onSurfaceTextureUpdated(st: android.graphics.SurfaceTexture) {}
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f),
            )
        } else {
            // Shown in place of the video whenever setup failed.
            AppleLabel("视频暂不可用", Modifier.padding(DSSpace.page), DS.secondaryLabel, DSFont.caption)
        }
        // The description appears under either the video or the notice.
        AppleLabel(tip.desc, Modifier.padding(DSSpace.page), DS.label, DSFont.row)
    }
}
