/*
 * Checks how accepting the privacy policy sets the cloud and training switches, depending on
 * whether an older consent is on record. It also checks that settings written through the context
 * extension land in the shared preferences file. A previous consent is faked by writing an
 * accepted version straight into the consent preferences.
 */
package com.sellatro.app.store

import android.content.Context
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

    /**
     * Writes an accepted policy version directly, the way it would be stored for a user who
     * consented to an earlier version.
     */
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
        // A new user has no stored memory-sync choice, and every cloud and training switch stays
        // off.
        assertFalse(MemorySyncPref.isSet(ctx))
        assertFalse(MemorySyncPref.enabled(ctx))
        assertFalse(DictSyncPref.enabled(ctx))
        assertFalse(TrainingConsent.isEnabled(ctx))
    }

    @Test
    fun settingsWrittenThroughTheContextExtensionLandInTheSharedFile() {
        FuzzyPref.set(ctx, emptySet())
        assertEquals(emptySet<String>(), FuzzyPref.get(ctx))
        HoldToTalkPref.setEnabled(ctx, true)
        // Reading the raw key through prefs shows where the setter writes.
        assertTrue(prefs(ctx).getBoolean("kb.holdToTalk", false))
    }
}
