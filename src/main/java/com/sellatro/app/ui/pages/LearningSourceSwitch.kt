/*
 * Shows a switch for one learning source, and toggling it enables or forgets that source in
 * PersonalRankTrainer. It then reloads the enabled sources, the trained step count and the
 * evidence sizes into the caller's shared Compose state holders. Each step runs on Dispatchers.IO
 * in order inside one launched coroutine, so every reload sees the toggle's write.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.ui.theme.DS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LearningSourceSwitch(
    private val source: LearningSource,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private var learningSources: MutableState<Set<LearningSource>>,
    private var rankSteps: MutableIntState,
    private var rankOn: MutableState<Boolean>,
    private var evidence: MutableState<Map<String, Int>>,
) {
    @Composable
    fun Content() {
        // The lambda is remembered against scope, ctx and source only, so it is rebuilt when any
        // of those three change.
        val onChange: (Boolean) -> Unit = remember(scope, ctx, source) { { on ->
            scope.launch {
                withContext(Dispatchers.IO) { if (on) PersonalRankTrainer.enableSource(ctx, source) else PersonalRankTrainer.forgetSource(ctx, source) }
                // The set is reread after the write, so the switch reflects the stored state
                // rather than the value the user asked for.
                learningSources.value =
                    withContext(Dispatchers.IO) { enabledLearningSources(ctx) }
                rankSteps.intValue =
                    withContext(Dispatchers.IO) { rankModelTrainedSteps(ctx) }
                evidence.value = withContext(Dispatchers.IO) {
                    // rankOn is read when this block runs; when it is false, evidence is cleared
                    // to an empty map instead of being rebuilt.
                    if (rankOn.value) {
                        PersonalRankTrainer.buildEvidence(ctx).sizes()
                    } else {
                        emptyMap()
                    }
                }
            }
        } }
        // checked comes from learningSources, so the switch moves only after the coroutine has
        // stored the reloaded set.
        AppleSwitch(
            checked = learningSources.value.contains(source),
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = DS.accent,
                checkedBorderColor = DS.accent,
            ),
        )
    }
}
