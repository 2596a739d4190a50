package com.sellatro.app.store

import android.content.Context
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreSettingsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun acceptedVersion(v: Int) =
        ctx.getSharedPreferences("voiceflow_consent", Context.MODE_PRIVATE).edit()
            .putInt("privacy.acceptedVersion", v).commit()

    @Test
    fun acceptingThePolicyTurnsOnCloudSyncOnlyForOldConsentersWhoNeverChose() {
        acceptedVersion(2)
        assertFalse(MemorySyncPref.enabled(ctx))
        PrivacyPolicyConsent.markAccepted(ctx)
        assertTrue(PrivacyPolicyConsent.isAccepted(ctx))
        assertTrue(MemorySyncPref.enabled(ctx))
        assertTrue(TrainingConsent.isEnabled(ctx))
        assertTrue(DictReportPref.enabled(ctx))
        // Dictionary sync follows the memory switch until the user sets it on its own.
        assertTrue(DictSyncPref.enabled(ctx))
        DictSyncPref.setEnabled(ctx, false)
        assertFalse(DictSyncPref.enabled(ctx))
    }

    @Test
    fun aNewUserAcceptingThePolicyKeepsCloudSyncOff() {
        PrivacyPolicyConsent.markAccepted(ctx)
        assertFalse(MemorySyncPref.isSet(ctx))
        assertFalse(MemorySyncPref.enabled(ctx))
        assertFalse(DictSyncPref.enabled(ctx))
        assertFalse(TrainingConsent.isEnabled(ctx))
    }

    @Test
    fun hotkeyRecordedFromAKeyEventMetaStateIsReadBack() {
        val hk = HardVoiceHotkeyPref.Hotkey(KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON, KeyEvent.KEYCODE_F5)
        HardVoiceHotkeyPref.set(ctx, hk)
        assertEquals(HardVoiceHotkeyPref.Hotkey(KeyEvent.KEYCODE_F5, true, false, false, false), HardVoiceHotkeyPref.get(ctx))
        // A lone modifier is saved with meta state 0.
        HardVoiceHotkeyPref.set(ctx, HardVoiceHotkeyPref.Hotkey(0, KeyEvent.KEYCODE_SHIFT_LEFT))
        assertEquals(HardVoiceHotkeyPref.Hotkey(KeyEvent.KEYCODE_SHIFT_LEFT, false, false, false, false), HardVoiceHotkeyPref.get(ctx))
    }

    @Test
    fun settingsWrittenThroughTheContextExtensionLandInTheSharedFile() {
        FuzzyPref.set(ctx, emptySet())
        assertEquals(emptySet<String>(), FuzzyPref.get(ctx))
        HoldToTalkPref.setEnabled(ctx, true)
        assertTrue(prefs(ctx).getBoolean("kb.holdToTalk", false))
    }
}
