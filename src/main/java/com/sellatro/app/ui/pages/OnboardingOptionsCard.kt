/*
 * Renders a rounded card with three onboarding checkbox rows, split by dividers. Each row is bound
 * to a MutableState owned by the caller and backed by a stored preference. The caller supplies the
 * starting values. A tap persists the opposite of the current state, then rereads the store, so
 * the checkbox shows what the store reports.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.CrossDevicePastePref
import com.sellatro.app.store.DictReportPref
import com.sellatro.app.store.Experiments
import com.sellatro.app.ui.theme.DS

@Composable
fun AnimatedVisibilityScope.OnboardingOptionsCard(
    ctx: Context,
    crossDevice: MutableState<Boolean>,
    livePreview: MutableState<Boolean>,
    improveOn: MutableState<Boolean>,
) {
    // The card is full width, with the design-system card background and 22dp rounded corners, and
    // rows stack left-aligned from the top.
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(
                DS.cardBG,
                RoundedCornerShape(22.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = {
            // Each toggle writes the flipped preference, then reloads the stored value into the state.
            OnbCheckRow(
                "跨设备粘贴",
                "手机和电脑互相粘贴",
                crossDevice.value,
                {
                    CrossDevicePastePref.setEnabled(ctx, crossDevice.value.not())
                    // Reading back instead of assigning the flipped value keeps the state matched
                    // to the store: if true is not persisted, the box stays unchecked.
                    crossDevice.value = CrossDevicePastePref.enabled(ctx)
                }
            )

            OnbRowDivider()

            OnbCheckRow(
                "实时预览",
                "说话时先看到原文",
                livePreview.value,
                {
                    // Live preview is stored through Experiments, not a dedicated preference
                    // object, but it follows the same write-then-read order.
                    Experiments.setVoiceLivePreview(ctx, livePreview.value.not())
                    livePreview.value = Experiments.voiceLivePreview(ctx)
                }
            )

            OnbRowDivider()

            OnbCheckRow(
                "帮助改进",
                "匿名分享常选词，不含前后文",
                improveOn.value,
                {
                    DictReportPref.setEnabled(ctx, improveOn.value.not())
                    improveOn.value = DictReportPref.enabled(ctx)
                }
            )
        }
    )
}
