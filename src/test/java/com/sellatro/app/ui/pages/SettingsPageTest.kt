package com.sellatro.app.ui.pages

import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.sellatro.app.store.Experiments
import com.sellatro.app.ui.theme.AppleUiLanguage
import com.sellatro.app.ui.theme.VoiceFlowTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The experiments page is built from PageScaffold, SettingsSection and AppleSwitch rows. */
@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    private fun showExperimentsPage(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AppleUiLanguage.set(activity, "zh-Hans")
        activity.setContent { VoiceFlowTheme { ExperimentsPage(onBack = {}) } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(Experiments.stripModalParticles(activity))
        val after = nodes(activity).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        assertEquals(ToggleableState.Off, after.config[SemanticsProperties.ToggleableState])
    }
}
