/*
 * Builds the skin picker page, with a row of series tabs above a two-column grid of preview cards.
 * The selected tab picks which skins are shown: the built-in legacy list for classic4, or the
 * HARMONY_SKINS entries whose series matches the tab key for any other tab. Each card compares its
 * skin tier with the Pro and Ultra entitlements to decide whether tapping it applies the skin
 * through SkinPref or goes to the trial path. The trial path only writes a note that appears under
 * the tabs. Card previews stack a background colour, an optional cover image and a mini keyboard
 * drawn from the skin's preview colours.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.HARMONY_SKINS
import com.sellatro.app.ime.SkinMeta
import com.sellatro.app.ime.SkinPref
import com.sellatro.app.ime.SkinPreview
import com.sellatro.app.ime.SkinTier
import com.sellatro.app.ime.skinCardResId
import com.sellatro.app.store.Entitlement
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

// 旧 4 套经典皮肤，归入 classic4 系列，全部免费
private val LEGACY_CARDS = listOf(
    legacyCard("system", "跟随系统", 0xFFDDDFE4, 0xFFFFFFFF, 0xFF1C1C1E, 0xFF1C1C1E),
    legacyCard("chimo",  "赤墨",    0xFFDDDFE4, 0xFFFFFFFF, 0xFF1C1C1E, 0xFFD3373C),
    legacyCard("ink",    "墨黑",    0xFF0C0F1C, 0xFF1E2334, 0xFFFFFFFF, 0xFF4B6BFF),
    legacyCard("indigo", "靛蓝",    0xFF1A1E3A, 0xFF2A2F55, 0xFFFFFFFF, 0xFF6C7BFF),
)

@Composable
fun SkinCenterPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // These remember calls have no keys, so both entitlements are read only when the page first
    // composes. A purchase made while the page stays in composition does not change which cards
    // are usable.
    val unlocked = remember { Entitlement.isPro(ctx) }
    val ultra = remember { Entitlement.isUltra(ctx) }
    // Seeded from the saved mode and updated right after SkinPref.set in onPick, so the selected
    // border moves on the same tap without reading the preference again.
    var current by remember { mutableStateOf(SkinPref.mode(ctx)) }
    var note by remember { mutableStateOf("") }

    // Each key must equal a SkinMeta.series value for its tab to show skins; a key with no
    // matching skin just yields an empty grid. The first pair is the initial tab.
    val series = listOf(
        "classic4" to "经典",
        "business" to "商务",
        "art" to "艺术",
        "cute" to "萌宠",
        "box" to "盲盒",
        "basic" to "基础",
    )
    // 当前选中系列 key：classic4 / business / art / cute / box / basic
    var tab by remember { mutableStateOf(series.first().first) }

    PageScaffold("皮肤", onBack) {
        Column(Modifier.fillMaxSize()) {
            // 系列切换 pill
            Row(
                Modifier.fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
                horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
            ) {
                // Tapping a pill changes tab, which re-keys the shown list below and rebuilds the
                // grid contents.
                series.forEach { (key, label) ->
                    val on = key == tab
                    Box(
                        Modifier.clip(RoundedCornerShape(50))
                            .background(if (on) DS.accent else Color.Transparent)
                            .clickable { tab = key }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(
                            label,
                            color = if (on) Color.White else DS.secondaryLabel,
                            fontSize = DSFont.row,
                            fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
            // note starts empty and only onTrial sets it; nothing here clears it, so the message
            // stays visible after switching tabs.
            if (note.isNotEmpty()) {
                Text(
                    note,
                    color = DS.secondaryLabel,
                    fontSize = DSFont.caption,
                    modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.xs),
                )
            }
            // 当前 tab 对应的皮肤集合
            val shown = remember(tab) {
                // classic4 skips HARMONY_SKINS and uses the local legacy list, whose entries are
                // all built as FREE.
                if (tab == "classic4") LEGACY_CARDS
                else HARMONY_SKINS.filter { it.series == tab }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(DSSpace.lg),
                verticalArrangement = Arrangement.spacedBy(DSSpace.md),
                horizontalArrangement = Arrangement.spacedBy(DSSpace.md),
            ) {
                // Items are keyed by mode, so two skins with the same mode in one series would
                // break the lazy grid's unique key rule.
                items(shown, key = { it.mode }) { skin ->
                    // 免费皮肤直接可用；Pro 皮肤需 Pro 或 Ultra，Ultra 皮肤需 Ultra
                    val usable = when (skin.tier) {
                        // Ultra covers Pro skins too. For example, a Pro-tier skin with unlocked
                        // false and ultra true gives usable true.
                        SkinTier.PRO -> unlocked || ultra
                        SkinTier.ULTRA -> ultra
                        else -> true
                    }
                    val trialLeftMs = 0L
                    // 试用入口：用户有 Pro/Ultra 且当前皮肤不可用时显出
                    val canTrial = (unlocked || ultra) && !usable
                    SkinCard(
                        skin = skin,
                        selected = skin.mode == current,
                        usable = usable,
                        trialLeftMs = trialLeftMs,
                        canTrial = canTrial,
                        onPick = {
                            SkinPref.set(ctx, skin.mode)
                            current = skin.mode
                        },
                        onTrial = {
                            // 试用暂未接入，只给出提示
                            note = "试用功能暂未开放"
                        },
                    )
                }
            }
        }
    }
}

/**
 * Renders one preview card with a name row and a status badge. It does not decide access itself;
 * it relies on the usable and canTrial flags computed by the caller.
 */
@Composable
private fun SkinCard(
    skin: SkinMeta,
    selected: Boolean,
    usable: Boolean,
    trialLeftMs: Long,
    canTrial: Boolean,
    onPick: () -> Unit,
    onTrial: () -> Unit,
) {
    val ctx = LocalContext.current
    // 按 mode 查封面图资源 id，没有时为 null
    val imgId = androidx.compose.runtime.remember(skin.mode) { skinCardResId(ctx, skin.mode) }
    Column(
        Modifier.clip(RoundedCornerShape(12.dp))
            .background(DS.cardBG)
            .then(if (selected) Modifier.border(2.dp, DS.accent, RoundedCornerShape(12.dp)) else Modifier)
            .clickable { if (usable) onPick() else if (canTrial) onTrial() }
            .padding(DSSpace.sm),
    ) {
        // 封面缩略：背景色 + 资源图（若有）+ 迷你键盘色块
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.35f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(skin.preview.bg)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (imgId != null) {
                // The image is drawn before MiniKeyboard inside the same Box, so the keyboard
                // blocks sit on top. Crop fills the 1.35:1 frame and trims any overflow.
                val painter = androidx.compose.ui.res.painterResource(imgId)
                androidx.compose.foundation.Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                )
            }
            // 迷你键盘色块叠在封面之上
            MiniKeyboard(skin)
        }
        Row(
            Modifier.fillMaxWidth().padding(top = DSSpace.xs),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                skin.name,
                color = DS.label, fontSize = DSFont.row,
                fontWeight = FontWeight.Medium,
            )
            // The first matching condition wins: trial, then selected, then Ultra, then Pro. For
            // example, a selected Pro skin shows 使用中 rather than Pro, and an unselected free skin
            // gets an empty badge, which the check below hides.
            val badge = when {
                trialLeftMs > 0L -> "试用中"
                selected -> "使用中"
                skin.tier == SkinTier.ULTRA -> "Ultra"
                skin.tier == SkinTier.PRO -> "Pro"
                else -> ""
            }
            if (badge.isNotEmpty()) {
                // Only the trial and in-use badges take the accent colour; tier labels stay in the
                // secondary colour.
                val c = when {
                    trialLeftMs > 0L -> DS.accent
                    selected -> DS.accent
                    else -> DS.secondaryLabel
                }
                Text(
                    badge,
                    color = c,
                    fontSize = DSFont.caption,
                )
            }
        }
        // The same condition routes a tap to onTrial in the click handler, so the hint shows
        // exactly when tapping leads to the trial path.
        if (!usable && canTrial) {
            Text(
                "点一下免费试用",
                color = DS.accent,
                fontSize = DSFont.caption,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

@Composable
private fun MiniKeyboard(skin: SkinMeta) {
    // Each of the three rows has weight 1, so each row gets an equal third of the padded height
    // after the 3dp gaps.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // 前两行各 6 个等宽键色块
        repeat(2) { _ ->
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Six equal weights split the row width evenly after five 2dp gaps.
                repeat(6) {
                    Box(Modifier.weight(1f).fillMaxSize()
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(skin.preview.key)))
                }
            }
        }
        // 末行：两侧小键 + 中间强调色的宽空格键
        Row(
            Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Box(Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(2.dp))
                .background(Color(skin.preview.key)))
            // The weights total 1 + 3 + 1 = 5, so the accent-coloured bar takes three fifths of
            // the row width left after the two 2dp gaps.
            Box(Modifier.weight(3f).fillMaxSize().clip(RoundedCornerShape(2.dp))
                .background(Color(skin.preview.accent)))
            Box(Modifier.weight(1f).fillMaxSize().clip(RoundedCornerShape(2.dp))
                .background(Color(skin.preview.key)))
        }
    }
}

/**
 * The four colour longs are passed to SkinPreview in the order bg, key, text, accent. Every legacy
 * entry is placed in the classic4 series with the FREE tier.
 */
private fun legacyCard(mode: String, name: String, bg: Long, key: Long, text: Long, accent: Long) =
    SkinMeta(mode, name, "classic4", SkinTier.FREE, SkinPreview(bg, key, text, accent))
