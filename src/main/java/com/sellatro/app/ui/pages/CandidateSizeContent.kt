/*
 * Renders a candidate text size setting with a header and live preview, a five-stop slider and
 * level labels. The level lives in a caller-owned MutableIntState, so dragging resizes the preview
 * and recolours the labels at once, while CandFontPref.setLevel stores it only when a drag
 * finishes.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sellatro.app.store.CandFontPref
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlin.math.roundToInt

internal class CandidateSizeContent(private val ctx: Context, private val candLevel: MutableIntState) {
    /**
     * Declared as a ColumnScope extension operator, so a caller inside a Column invokes an
     * instance like a composable function.
     */
    @Composable operator fun ColumnScope.invoke() { Column(Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("候选字大小",
                            color = DS.label, fontSize = DSFont.row)
                        // The weighted empty Box pushes the preview text to the right edge.
                        Box(Modifier.weight(1f))
                        // The preview size is looked up in CandFontPref.SIZES by the current level
                        // index.
                        Text("你好 世界", color = DS.label,
                            fontSize = CandFontPref.SIZES[candLevel.intValue].sp)
                    }
                    // With steps = 3 over 0..4 the slider has five stops; a drag value of 2.6
                    // rounds to 3, and coerceIn keeps the index within 0 to 4.
                    Slider(value = candLevel.intValue.toFloat(),
                        onValueChange = { candLevel.intValue = it.roundToInt().coerceIn(0, 4) },
                        valueRange = 0f..4f, steps = 3,
                        // persist the level only once the drag ends
                        onValueChangeFinished = { CandFontPref.setLevel(ctx, candLevel.intValue) },
                        colors = keyEffectSlider())
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top) {
                        // The label whose index equals the level is drawn in the accent colour
                        // with medium weight, and the rest stay secondary.
                        CandFontPref.LABELS.forEachIndexed { i, label ->
                            val sel = i == candLevel.intValue
                            Text(label, color = if (sel) DS.accent else DS.secondaryLabel,
                                fontSize = DSFont.caption,
                                fontWeight = if (sel) FontWeight.Medium else FontWeight.Normal)
                        }
                    }
                } }
}
