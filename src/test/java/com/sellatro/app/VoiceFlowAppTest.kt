/*
 * Starts the application class from the manifest under Robolectric and checks which request bases
 * EndpointManager takes from a system property set before the class's tests run.
 */
package com.sellatro.app

import com.sellatro.app.voice.EndpointManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VoiceFlowAppTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun configureBases() {
            // Both bases must be set before the application starts; the first loses its trailing
            // slash, as primaryBase shows, and it is the one picked for requests.
            System.setProperty(EndpointManager.BASES_PROPERTY, "http://localhost:18080/,http://localhost:18081")
        }
    }

    @Test
    fun applicationFromManifestStartsAndPicksConfiguredBase() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VoiceFlowApp)
        // The app's own resources, packaged by aapt, are the ones loaded.
        assertEquals("流声", app.getString(R.string.app_name))
        assertEquals("http://localhost:18080", EndpointManager.primaryBase())
        assertEquals("http://localhost:18081", EndpointManager.backupBase())
        assertEquals("http://localhost:18080", EndpointManager.pickRequestBase())
    }
}
