/*
 * Renders an onboarding showcase step inside a parent column: a scrollable area with a two-line
 * title and three demo cards, then a spacer and a next button. All three cards receive the one
 * tick from rememberOnbTick. The button passes the focus manager, keyboard controller, step and
 * hint states to onboardingPageGo, which carries out the page change.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

@Composable
internal fun ColumnScope.ShowcaseStepContent(
    focus: FocusManager,
    softwareKeyboard: SoftwareKeyboardController?,
    step: MutableIntState,
    hint: MutableState<String>,
) {
    // Created once here and passed to every card below, so all three read the same value on each
    // recomposition.
    val tick = rememberOnbTick(ONB_SHOW_LOOP, false)
    Column(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            Modifier.padding(top = DSSpace.lg, bottom = DSSpace.sm),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppleLabel("说出你的想法，", color = DS.label, fontSize = DSFont.pageTitle, fontWeight = FontWeight.Bold)
            // The second title line uses a fixed grey instead of DS.label, which sets it apart
            // from the first line.
            AppleLabel("别再打字", color = Color(0xFFA3A7A1), fontSize = DSFont.pageTitle, fontWeight = FontWeight.Bold)
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row width evenly between the two cards.
            OnbDictCard(tick, Modifier.weight(1f))
            OnbEditCard(tick, Modifier.weight(1f))
        }
        OnbTranslateCard(tick)
    }
    Spacer(Modifier.height(DSSpace.md))
    // Keyed on focus, keyboard and step only; hint is captured when the lambda is created
    val onNext = remember(focus, softwareKeyboard, step) {
        { onboardingPageGo(focus, softwareKeyboard, step, hint, 5) }
    }
    // The remembered lambda keeps the same onClick instance across recompositions while its keys
    // stay unchanged.
    OnbInkButton("下一步", onClick = onNext)
}
