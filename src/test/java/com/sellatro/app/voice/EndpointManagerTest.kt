package com.sellatro.app.voice

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EndpointManagerTest {
    private val primary = "http://localhost:18080"
    private val backup = "http://localhost:18081"
    private var clock = 1_000_000L

    @Before
    fun setUp() {
        System.setProperty(EndpointManager.BASES_PROPERTY, "$primary,$backup")
        EndpointManager.now = { clock }
        EndpointManager.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        System.clearProperty(EndpointManager.BASES_PROPERTY)
    }

    @Test
    fun twoConnectFailuresSwitchToBackupAndAProbeOfPrimaryBringsItBack() {
        EndpointManager.noteConnectFailure(primary)
        assertEquals(primary, EndpointManager.pickRequestBase())
        EndpointManager.noteConnectFailure(primary)
        assertTrue(EndpointManager.onBackup())
        assertEquals(backup, EndpointManager.pickRequestBase())

        clock += 60_000L
        assertEquals(primary, EndpointManager.pickRequestBase())
        // Only one probe a minute.
        assertEquals(backup, EndpointManager.pickRequestBase())
        EndpointManager.noteSuccess(primary)
        assertFalse(EndpointManager.onBackup())
        assertEquals(primary, EndpointManager.pickRequestBase())
    }

    @Test
    fun aConnectOkBetweenFailuresBreaksTheStreak() {
        EndpointManager.noteConnectFailure(primary)
        EndpointManager.noteConnectOk(primary)
        EndpointManager.noteConnectFailure(primary)
        assertFalse(EndpointManager.onBackup())
    }

    @Test
    fun threeStreamsThatNeverStartSwitchToBackup() {
        repeat(2) { EndpointManager.noteServiceFailure(primary) }
        assertFalse(EndpointManager.onBackup())
        EndpointManager.noteServiceFailure(primary)
        assertTrue(EndpointManager.onBackup())
    }

    @Test
    fun threeSlowSetupsAboveTheBaselineSwitchToBackup() {
        repeat(5) { EndpointManager.noteSuccess(primary, 300L) }
        repeat(2) { EndpointManager.noteSuccess(primary, 5_000L) }
        assertFalse(EndpointManager.onBackup())
        EndpointManager.noteSuccess(primary, 5_000L)
        assertTrue(EndpointManager.onBackup())
    }

    @Test
    fun wsBaseOfMapsHttpToWs() {
        assertEquals("ws://localhost:18080", EndpointManager.wsBaseOf("http://localhost:18080"))
        assertEquals("wss://relay.example", EndpointManager.wsBaseOf("https://relay.example"))
    }
}
