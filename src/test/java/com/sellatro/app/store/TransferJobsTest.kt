/*
 * Exercises file transfer both by relay through the in-process stub server and directly over the
 * LAN on loopback. One process plays both devices by rewriting ANDROID_ID and reinitialising
 * DeviceFingerprint, so every call after beDevice acts as that device. The LAN test reads the NSD
 * advertisement from Robolectric's shadow and pairs using the receiver's code round-tripped
 * through its QR string. It then sends on a worker thread while the test thread accepts the
 * incoming request. The polling helpers bound each wait at 15 seconds.
 */
package com.sellatro.app.store

import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import java.io.File
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** Relay and LAN file transfer against the in-process stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TransferJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var s: StubSession

    @Before
    fun setUp() {
        s = StubSession(ctx)
        s.signIn("fay@example.com")
    }

    @After
    fun tearDown() = s.close()

    /** This process acts as the device with ANDROID_ID [id]. */
    private fun beDevice(id: String) {
        // Reinitialising DeviceFingerprint after the write makes the following calls use the new
        // id.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, id)
        DeviceFingerprint.init(ctx)
    }

    private fun picked(name: String, bytes: ByteArray, mime: String): PickedFile {
        // Random file names keep the files from separate calls in one test apart.
        val f = File(ctx.cacheDir, "pick-" + UUID.randomUUID()).apply { writeBytes(bytes) }
        return PickedFile(Uri.fromFile(f), name, bytes.size.toLong(), mime)
    }

    private fun <T : Any> waitFor(what: () -> T?): T {
        val until = System.currentTimeMillis() + 15_000
        // Returns the first non-null value, polling every 20 ms.
        while (System.currentTimeMillis() < until) { what()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test
    fun relayUploadListDownloadDeleteBetweenTwoDevices() {
        beDevice("phone-b")
        // phone-b registers first, so phone-a's registration returns a list holding both devices.
        DeviceRegistry.ensureRegistered(ctx)
        beDevice("phone-a")
        val devices = DeviceRegistry.ensureRegistered(ctx)!!
        assertEquals(setOf("phone-a", "phone-b"), devices.map { it.deviceId }.toSet())

        val bytes = Random(7).nextBytes(200_000)
        // Uploads 200,000 random bytes addressed to phone-b, with a callback that does nothing.
        val id = FileTransfer.upload(ctx, picked("报告 v2.pdf", bytes, "application/pdf"), "phone-b", TransferHandle()) {}

        assertTrue(FileTransfer.list(ctx).isEmpty())   // nothing is waiting for the sender
        beDevice("phone-b")
        val waiting = FileTransfer.list(ctx).single()
        assertEquals(id, waiting.id)
        assertEquals("报告 v2.pdf", waiting.filename)
        assertEquals("phone-a", waiting.fromDeviceId)
        val dest = File(ctx.cacheDir, "got.pdf")
        FileTransfer.download(ctx, waiting, dest, TransferHandle()) {}
        assertArrayEquals(bytes, dest.readBytes())

        FileTransfer.delete(ctx, id)
        assertTrue(FileTransfer.list(ctx).isEmpty())
        // After deletion the relay no longer has the file, and the download fails with http_404.
        val gone = assertThrows(ApiException::class.java) { FileTransfer.download(ctx, waiting, dest, TransferHandle()) {} }
        assertEquals("http_404", gone.code)
    }

    @Test
    fun lanPairByQrCodeAndSendOnLoopback() {
        beDevice("tablet-lan")
        LanReceiver.start(ctx)
        try {
            // What the receiver advertised over NSD.
            val nsd = Shadow.extract<ShadowNsdManager>(ctx.getSystemService(NsdManager::class.java))
            // The shadow finds a registration by a service info carrying the receiver's advertised
            // name and type.
            val key = NsdServiceInfo().apply { serviceName = DeviceRegistry.localName(ctx); serviceType = LanReceiver.SERVICE_TYPE }
            val adv = waitFor { nsd.getRegistrationListener(key)?.let { nsd.getRegisteredServiceInfo(it) } }
            // The advertised id and version attributes arrive as bytes, and the address is
            // loopback because both ends run in this process.
            val peer = LanPeer(String(adv.attributes["id"]!!), InetAddress.getLoopbackAddress(), adv.port,
                LanSendPlan.peerVersion(String(adv.attributes["v"]!!)))

            // The receiver shows a QR code; the sender scans it.
            val (code, _) = LanSender.pairCode(ctx)
            // Round-tripping the code through its QR string checks that scanning yields the same
            // pair code.
            val scanned = LanPairPlan.pairCode(LanPairPlan.qrString(code))!!

            // The payload is three MiB plus 17 bytes of random data, a size that is not a whole
            // number of MiB.
            val bytes = Random(3).nextBytes(3 * 1024 * 1024 + 17)
            // Presetting the cache with the peer and marking it looked up hands the sender this
            // peer directly.
            val cache = LanPeerCache().apply { this.peer = peer; looked = true }
            // The send blocks until the receiver accepts, so it runs on its own thread while this
            // thread answers the confirmation.
            val sending = Executors.newSingleThreadExecutor().submit<LanOutcome> {
                LanSender.sendResumable(ctx, picked("clip.mp4", bytes, "video/mp4"), peer.id, scanned, cache,
                    UUID.randomUUID().toString(), {}, TransferHandle(), { _, _ -> }, {})
            }
            val ask = waitFor { LanReceiver.pendingConfirm.value }
            assertEquals("clip.mp4", ask.filename)
            assertEquals(bytes.size.toLong(), ask.length)
            LanReceiver.accept(ask.id)

            // Waits at most 30 seconds for the sender's outcome.
            assertSame(LanOutcome.Sent, sending.get(30, TimeUnit.SECONDS))
            val got = waitFor { LanReceiver.received.value }
            assertEquals("lan", got.route)
            assertArrayEquals(bytes, TransferHistory.stashFile(ctx, got)!!.readBytes())
        } finally {
            LanReceiver.stop(ctx)
            // Clears the received record so the next test starts without it.
            LanReceiver.consumeReceived()
        }
    }
}
