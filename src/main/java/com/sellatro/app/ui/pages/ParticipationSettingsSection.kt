/*
 * Builds a column of three settings rows, each a fixed label with a switch, separated by dividers,
 * and ties each switch to one of three MutableState<Boolean> flags owned by the caller. When a
 * switch is toggled, its handler first writes the new value into the matching flag, which drives
 * the switch's checked value on the next recomposition. It then stores the value through
 * ParticipationPref, DictReportPref or TrainingConsent, using the stored Context. The class is
 * itself the content function: the caller invokes it with a ColumnScope, a Composer and change
 * bits, so the rows land inside whatever column the caller opened.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaKt
import com.sellatro.app.store.DictReportPref
import com.sellatro.app.store.ParticipationPref
import com.sellatro.app.store.TrainingConsent
import com.sellatro.app.ui.components.ComponentsKt
import com.sellatro.app.ui.theme.DSSpace

/**
 * The flags are shared with the caller: this class reads them during composition and writes them
 * only inside the switch handlers, so the caller sees each toggle without a separate callback.
 */
internal class ParticipationSettingsSection(
    private val ctx: Context,
    private val federated: MutableState<Boolean>,
    private val dictReportOn: MutableState<Boolean>,
    private val trainingOn: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit {
    /**
     * Emits the three rows in a fixed order; columnScope is never used, so the layout comes from
     * the caller's column and from SettingsRow itself.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // Records source-position data for Compose tooling; it does not change what is drawn.
        ComposerKt.sourceInformation(
            composer,
            "C307@14009L287,307@13956L340,314@14313L21,327@14872L267,315@14351L788,334@15156L21,347@15737L264,335@15194L807:MenuPages.kt#tchmzt"
        )
        // The body runs unless the masked bits equal 16 and the composer reports skipping. For
        // example, changed = 0x10 gives 0x10 and 0x11 = 16, so with skipping true control goes to
        // skipToGroupEnd and the previous rows are kept; changed = 0x01 gives 1 and forces the
        // body to run.
        if ((changed and 0x11) != 16 || !composer.skipping) {
            // Tracing runs only while a trace is active, and each traceEventStart here is matched
            // by the traceEventEnd at the end of this branch.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(
                    -286960164,
                    changed,
                    -1,
                    "com.sellatro.app.ui.pages.DictionaryBackupPage.<anonymous>.<anonymous>.<anonymous> (MenuPages.kt:307)"
                )
            }
            // The first row is bound to federated and ParticipationPref; its two null arguments
            // leave those SettingsRow slots empty. The switch is passed as a remembered composable
            // lambda, so the same lambda instance survives recompositions of this row.
            PageScaffoldKt.SettingsRow(
                "\u5171\u4eab\u6392\u5e8f\u6a21\u578b\u66f4\u65b0",
                "\u4e0d\u542b\u804a\u5929\u6b63\u6587",
                null,
                null,
                ComposableLambdaKt.rememberComposableLambda(
                    1679641812,
                    true,
                    { switchComposer: Composer, switchChanged: Int ->
                        ComposerKt.sourceInformation(
                            switchComposer,
                            "C310@14126L80,311@14241L14,308@14031L247:MenuPages.kt#tchmzt"
                        )
                        // Uses the same skip rule as the outer body but with mask 0x3:
                        // switchChanged = 2 while the composer is skipping reuses the previous
                        // switch.
                        if ((switchChanged and 0x3) != 2 || !switchComposer.skipping) {
                            if (ComposerKt.isTraceInProgress()) {
                                ComposerKt.traceEventStart(
                                    1679641812,
                                    switchChanged,
                                    -1,
                                    "com.sellatro.app.ui.pages.DictionaryBackupPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuPages.kt:308)"
                                )
                            }
                            // Reading federated.value during composition subscribes this lambda to
                            // the flag, so a later write recomposes just this switch.
                            val checked = federated.value
                            // The replace group brackets the remember logic and must be closed by
                            // endReplaceGroup before AppleSwitch is emitted, otherwise the
                            // composer's groups would be unbalanced.
                            switchComposer.startReplaceGroup(1131867896)
                            ComposerKt.sourceInformation(switchComposer, "CC(remember):MenuPages.kt#9igjgp")
                            // The cached handler is rebuilt only when ctx is a different instance
                            // from the last composition or nothing is cached yet. Otherwise the
                            // stored lambda is reused, so AppleSwitch receives the same callback
                            // object each time.
                            val invalid = switchComposer.changedInstance(ctx)
                            val remembered = switchComposer.rememberedValue()
                            val value = if (invalid || remembered === Composer.Empty) {
                                // The flag is written before storing the preference, so the switch
                                // shows the new value on the next frame. setEnabled runs directly
                                // on whatever thread invokes the handler.
                                val created: (Boolean) -> Unit = { on ->
                                    federated.value = on
                                    ParticipationPref.setEnabled(ctx, on)
                                }
                                switchComposer.updateRememberedValue(created)
                                created
                            } else {
                                remembered
                            }
                            // rememberedValue returns an untyped value, so the cast restores the
                            // function type; the slot only ever receives the lambda built in the
                            // block above.
                            @Suppress("UNCHECKED_CAST")
                            val onCheckedChange = value as (Boolean) -> Unit
                            switchComposer.endReplaceGroup()
                            // The checked value comes from the flag and toggles go to the
                            // remembered handler, so the switch moves only once federated.value
                            // has been written. Its colors come from accentSwitch, evaluated in
                            // the same composer.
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
                            // When skipped, the previously emitted switch is left exactly as it
                            // was.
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
            // Places a divider using the large spacing token from DSSpace; an identical divider
            // separates the second and third rows.
            ComponentsKt.DSDivider_kHDZbjc(DSSpace.INSTANCE.getLg_D9Ej5fM(), composer, 6, 0)
            // The second row is bound to dictReportOn and DictReportPref. Unlike the first row, it
            // fills the fourth slot with a shared singleton lambda instead of null, which is why
            // its flag arguments differ.
            PageScaffoldKt.SettingsRow(
                "\u5206\u4eab\u5e38\u9009\u8bcd",
                "\u4e0d\u542b\u524d\u540e\u6587",
                null,
                `ComposableSingletons$MenuPagesKt`.INSTANCE.`getLambda_3$app_webDebug`(),
                ComposableLambdaKt.rememberComposableLambda(
                    -374147267,
                    true,
                    { switchComposer: Composer, switchChanged: Int ->
                        ComposerKt.sourceInformation(
                            switchComposer,
                            "C330@14992L57,331@15084L14,328@14894L227:MenuPages.kt#tchmzt"
                        )
                        if ((switchChanged and 0x3) != 2 || !switchComposer.skipping) {
                            if (ComposerKt.isTraceInProgress()) {
                                ComposerKt.traceEventStart(
                                    -374147267,
                                    switchChanged,
                                    -1,
                                    "com.sellatro.app.ui.pages.DictionaryBackupPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuPages.kt:328)"
                                )
                            }
                            // Reading dictReportOn.value subscribes this switch to that flag
                            // alone.
                            val checked = dictReportOn.value
                            switchComposer.startReplaceGroup(1131895585)
                            ComposerKt.sourceInformation(switchComposer, "CC(remember):MenuPages.kt#9igjgp")
                            val invalid = switchComposer.changedInstance(ctx)
                            val remembered = switchComposer.rememberedValue()
                            // Follows the same rule as the first row: a new handler is built only
                            // when ctx changed or nothing is cached.
                            val value = if (invalid || remembered === Composer.Empty) {
                                val created: (Boolean) -> Unit = { on ->
                                    dictReportOn.value = on
                                    DictReportPref.setEnabled(ctx, on)
                                }
                                switchComposer.updateRememberedValue(created)
                                created
                            } else {
                                remembered
                            }
                            @Suppress("UNCHECKED_CAST")
                            val onCheckedChange = value as (Boolean) -> Unit
                            switchComposer.endReplaceGroup()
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
                            switchComposer.skipToGroupEnd()
                        }
                    },
                    composer,
                    54
                ),
                composer,
                27702,
                4
            )
            // This divider separates the second row from the third.
            ComponentsKt.DSDivider_kHDZbjc(DSSpace.INSTANCE.getLg_D9Ej5fM(), composer, 6, 0)
            // The third row is bound to trainingOn and TrainingConsent, and it also uses a shared
            // singleton lambda for its fourth slot.
            PageScaffoldKt.SettingsRow(
                "\u5e2e\u52a9\u6539\u8fdb\u8f93\u5165\u6cd5",
                "\u65b0\u52a0\u7684\u8bcd\u533f\u540d\u4e0a\u62a5\uff0c\u4e0d\u542b\u804a\u5929\u6b63\u6587",
                null,
                `ComposableSingletons$MenuPagesKt`.INSTANCE.`getLambda_4$app_webDebug`(),
                ComposableLambdaKt.rememberComposableLambda(
                    398894684,
                    true,
                    { switchComposer: Composer, switchChanged: Int ->
                        ComposerKt.sourceInformation(
                            switchComposer,
                            "C350@15855L56,351@15946L14,348@15759L224:MenuPages.kt#tchmzt"
                        )
                        if ((switchChanged and 0x3) != 2 || !switchComposer.skipping) {
                            if (ComposerKt.isTraceInProgress()) {
                                ComposerKt.traceEventStart(
                                    398894684,
                                    switchChanged,
                                    -1,
                                    "com.sellatro.app.ui.pages.DictionaryBackupPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MenuPages.kt:348)"
                                )
                            }
                            val checked = trainingOn.value
                            switchComposer.startReplaceGroup(1131923200)
                            ComposerKt.sourceInformation(switchComposer, "CC(remember):MenuPages.kt#9igjgp")
                            val invalid = switchComposer.changedInstance(ctx)
                            val remembered = switchComposer.rememberedValue()
                            val value = if (invalid || remembered === Composer.Empty) {
                                // Sets trainingOn and then calls TrainingConsent.setEnabled with
                                // the same value, so the on-screen state and the stored consent
                                // are written together on every toggle.
                                val created: (Boolean) -> Unit = { on ->
                                    trainingOn.value = on
                                    TrainingConsent.setEnabled(ctx, on)
                                }
                                switchComposer.updateRememberedValue(created)
                                created
                            } else {
                                remembered
                            }
                            @Suppress("UNCHECKED_CAST")
                            val onCheckedChange = value as (Boolean) -> Unit
                            switchComposer.endReplaceGroup()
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
                            switchComposer.skipToGroupEnd()
                        }
                    },
                    composer,
                    54
                ),
                composer,
                27702,
                4
            )
            // Closes the trace opened at the start of the body, but only while tracing is active.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // When nothing changed and skipping is allowed, all three rows from the last
            // composition stay in place.
            composer.skipToGroupEnd()
        }
    }
}
