/*
 * Shows a single settings row whose switch controls voice-based learning, mirrored in the caller's
 * voiceLearn flag. On a toggle, the handler updates the flag immediately and then launches a
 * coroutine on Dispatchers.IO in the supplied scope. That coroutine either enables or forgets the
 * VOICE learning source in PersonalRankTrainer. The switch therefore changes before the stored
 * data does, and the trainer calls never run on the composing thread.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.store.PersonalRankTrainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The scope passed in bounds the background work; if that scope is cancelled, later launches from
 * the handler do not run.
 */
internal class VoiceLearnSettingsSection(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val voiceLearn: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C290@13189L688,290@13128L749:MenuPages.kt#tchmzt")
        // The body is skipped only when changed masked with 0x11 equals 16 and the composer is
        // skipping. For example, changed = 0x10 skips, while changed = 0x01 runs the body.
        if ((changed and 0x11) != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -1275206043,
                    changed,
                    -1,
                    "com.sellatro.app.ui.pages.DictionaryBackupPage.<anonymous>.<anonymous>.<anonymous> (MenuPages.kt:290)"
                )
            }
            PageScaffoldKt.SettingsRow(
                "\u7528\u8bed\u97f3\u5386\u53f2\u4f18\u5316\u5019\u9009",
                "\u53ea\u5728\u672c\u673a\u5b66\u4e60\u8bf4\u8fc7\u7684\u8bcd\u548c\u642d\u914d",
                null,
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    -768132259,
                    true,
                    { switchComposer: Composer, switchChanged: Int ->
                        ComposerKt.sourceInformation(
                            switchComposer,
                            "C293@13307L480,301@13822L14,291@13211L648:MenuPages.kt#tchmzt"
                        )
                        if ((switchChanged and 0x3) != 2 || !switchComposer.skipping) {
                            if (ComposerKt.isTraceInProgress()) {
                                ComposerKt.traceEventStart(
                                    -768132259,
                                    switchChanged,
                                    -1,
                                    "com.sellatro.app.ui.pages.DictionaryBackupPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuPages.kt:291)"
                                )
                            }
                            // Reading voiceLearn.value subscribes the switch, so a write from the
                            // handler recomposes it with the new checked value.
                            val checked = voiceLearn.value
                            switchComposer.startReplaceGroup(1131842088)
                            ComposerKt.sourceInformation(switchComposer, "CC(remember):MenuPages.kt#9igjgp")
                            // The handler captures both scope and ctx, so it is rebuilt when
                            // either instance differs from the last composition. The two checks
                            // use a non-short-circuit or, so both are always recorded.
                            val invalid = switchComposer.changedInstance(scope) or switchComposer.changedInstance(ctx)
                            val remembered = switchComposer.rememberedValue()
                            val value = if (invalid || remembered === Composer.Empty) {
                                // The flag is written first, on the calling thread, so the switch
                                // updates without waiting for the IO work.
                                val created: (Boolean) -> Unit = { on ->
                                    voiceLearn.value = on
                                    scope.launch(Dispatchers.IO) {
                                        val source = LearningSource.VOICE
                                        // on = true calls enableSource for VOICE and on = false
                                        // calls forgetSource. Each toggle launches its own
                                        // coroutine, and the code neither orders nor cancels
                                        // earlier launches.
                                        if (on) {
                                            PersonalRankTrainer.enableSource(ctx, source)
                                        } else {
                                            PersonalRankTrainer.forgetSource(ctx, source)
                                        }
                                    }
                                }
                                switchComposer.updateRememberedValue(created)
                                created
                            } else {
                                remembered
                            }
                            // The cast restores the function type from the untyped slot, which
                            // only ever holds the lambda built above.
                            @Suppress("UNCHECKED_CAST")
                            val onCheckedChange = value as (Boolean) -> Unit
                            switchComposer.endReplaceGroup()
                            // Shows checked from voiceLearn and reports toggles to the remembered
                            // handler; its colors come from accentSwitch.
                            AppleControlsKt.AppleSwitch(
                                checked,
                                onCheckedChange,
                                null,
                                false,
                                SettingsWidgetsKt.accentSwitch(switchComposer, 0),
                                null,
                                switchComposer,
                                0,
                                44
                            )
                            if (ComposerKt.isTraceInProgress()) {
                                ComposerKt.traceEventEnd()
                            }
                        } else {
                            // When skipped, the switch from the previous composition stays in
                            // place.
                            switchComposer.skipToGroupEnd()
                        }
                    },
                    composer,
                    54
                ),
                composer,
                24630,
                12
            )
            // Ends the trace started for this row, if tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // When nothing changed, the row is left exactly as it was last composed.
            composer.skipToGroupEnd()
        }
    }
}
