package com.sellatro.app.ui.pages

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.PrivacyPolicyConsent
import com.sellatro.app.store.TrainingConsent
import com.sellatro.app.ui.theme.AppleUiLanguage
import com.sellatro.app.ui.theme.VoiceFlowTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Settings pages built from the shared widgets: the experiments page (PageScaffold, SettingsSection,
 * AppleSwitch rows) and the privacy settings (ToggleRow) under the English UI language.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    private fun show(language: String, page: @Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AppleUiLanguage.set(activity, language)
        activity.setContent { VoiceFlowTheme { page() } }
        settle()
        return activity
    }

    // Runs the main looper so the first layout and pending frame callbacks complete.
    private fun settle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    private fun showExperimentsPage() = show("zh-Hans") { ExperimentsPage(onBack = {}) }

    private fun nodes(activity: ComponentActivity): List<SemanticsNode> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val root = ((content.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
            .semanticsOwner.unmergedRootSemanticsNode
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        return walk(root)
    }

    private fun texts(nodes: List<SemanticsNode>) =
        nodes.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun pageShowsTitleSectionAndRowLabels() {
        val shown = texts(nodes(showExperimentsPage()))
        // Title bar and section header both read 实验功能; the footer and a row label follow.
        assertEquals(2, shown.count { it == "实验功能" })
        assertTrue("先行体验的新能力，可能调整或下线。" in shown)
        assertTrue("去除语气词" in shown)
        assertTrue("Opus 压缩上行" in shown)
    }

    @Test
    fun tappingARowSwitchWritesThePreference() {
        val activity = showExperimentsPage()
        assertTrue(Experiments.stripModalParticles(activity))
        // The first switch on the page is the 去除语气词 row, on by default.
        val switch = nodes(activity).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        assertEquals(ToggleableState.On, switch.config[SemanticsProperties.ToggleableState])
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        assertFalse(Experiments.stripModalParticles(activity))
    }

    @Test
    fun englishUiShowsToggleRowsTranslatedAndTheirSwitchWritesConsent() {
        // Settings are reached only after the privacy-policy gate has been accepted.
        PrivacyPolicyConsent.markAccepted(RuntimeEnvironment.getApplication())
        val activity = show("en") { ApplePrivacySettings(onBack = {}) }
        val all = nodes(activity)
        val shown = texts(all)
        // Titles come from assets/apple-ui-en.json, descriptions from the settings table.
        assertTrue("Help Improve the Keyboard" in shown)
        assertTrue("Public Dictionary Improvement" in shown)
        assertTrue(shown.any { it.startsWith("When enabled, newly added dictionary words") })
        assertFalse(TrainingConsent.isEnabled(activity))
        val first = all.first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        first.config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(TrainingConsent.isEnabled(activity))
    }
}
