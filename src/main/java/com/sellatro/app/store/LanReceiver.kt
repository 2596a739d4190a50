/*
 * Receives files from other devices over the local network. start opens a server socket on a free
 * port and advertises it over DNS-SD with this device's id, and an accept thread hands each
 * connection to a pooled handler. Each handler lets LanConnection.serve run the transfer, passing
 * callbacks that check the sender's ticket with the account server, queue a user confirmation,
 * report free space and progress, and resume partial files. Confirmations are shown one at a time
 * through pendingConfirm and answered by accept or decline. Finished files are stashed in transfer
 * history and published through received until consumeReceived clears it.
 */
package com.sellatro.app.store

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object LanReceiver {
    private const val TAG = "LanReceiver"
    /**
     * How long awaitConfirm waits for accept or decline before it answers TIMEOUT.
     */
    private const val CONFIRM_TIMEOUT_MS = 60_000L
    /**
     * How long verify waits for the server; after that the request is cancelled and the verdict is
     * UNAVAILABLE.
     */
    private const val VERIFY_TIMEOUT_MS = 10_000L

    const val SERVICE_TYPE = "_voiceflow._tcp"

    private var server: ServerSocket? = null
    private var nsdListener: NsdManager.RegistrationListener? = null
    /**
     * One thread runs both start and stop in submission order, so server and nsdListener are only
     * read and written there.
     */
    private val control = Executors.newSingleThreadExecutor { Thread(it, "lan-recv-ctl").apply { isDaemon = true } }
    private val conns = Executors.newCachedThreadPool { Thread(it, "lan-recv-conn").apply { isDaemon = true } }
    private val verifier = Executors.newCachedThreadPool { Thread(it, "lan-recv-verify").apply { isDaemon = true } }

    @Volatile private var resumeStoreRef: LanResumeStore? = null
    /**
     * Double-checked lazy creation: the volatile field lets connection threads see the published
     * store, and the first caller's cacheDir fixes the directory.
     */
    private fun resumeStore(ctx: Context): LanResumeStore =
        resumeStoreRef ?: synchronized(this) {
            resumeStoreRef ?: LanResumeStore(File(ctx.cacheDir, "lan_partial")).also { resumeStoreRef = it }
        }

    /**
     * Maps each used nonce to the time in milliseconds until which it is remembered; it is only
     * touched inside the synchronized consumeNonce.
     */
    private val usedNonces = HashMap<String, Long>()

    private val batch = LanBatchMemory()

    private val receivedFlow = MutableStateFlow<TransferRecord?>(null)
    val received: StateFlow<TransferRecord?> = receivedFlow
    fun consumeReceived() { receivedFlow.value = null }

    /**
     * Pairs a request with the future that its connection thread blocks on until a decision
     * arrives.
     */
    private class PendingConfirm(val req: IncomingRequest) {
        val result = CompletableFuture<LanConnection.Confirm>()
    }
    private val confirmLock = Any()
    private val confirmQueue = ArrayDeque<PendingConfirm>()
    private val pendingFlow = MutableStateFlow<IncomingRequest?>(null)
    val pendingConfirm: StateFlow<IncomingRequest?> = pendingFlow

    private val progressFlow = MutableStateFlow<ReceiveProgress?>(null)
    val progress: StateFlow<ReceiveProgress?> = progressFlow

    /**
     * Only the head of the queue can be answered, which is the request currently shown in
     * pendingConfirm; an id that is still waiting behind it is ignored.
     */
    fun accept(id: String) {
        val head = synchronized(confirmLock) { confirmQueue.firstOrNull() }
        if (head?.req?.id == id) head.result.complete(LanConnection.Confirm.ACCEPT)
    }

    fun decline(id: String) {
        val head = synchronized(confirmLock) { confirmQueue.firstOrNull() }
        if (head?.req?.id == id) head.result.complete(LanConnection.Confirm.DECLINE)
    }

    /**
     * Only the first queued request is shown. Later ones stay hidden until earlier ones finish,
     * and each one's 60-second wait starts when it is queued. If A and B arrive together, A is
     * shown first and B appears once A is decided or times out. A timeout or an interrupted wait
     * both become TIMEOUT.
     */
    private fun awaitConfirm(req: IncomingRequest): LanConnection.Confirm {
        val pc = PendingConfirm(req)
        synchronized(confirmLock) {
            val show = confirmQueue.isEmpty()
            confirmQueue.addLast(pc)
            if (show) pendingFlow.value = req
        }
        val decision = try {
            pc.result[CONFIRM_TIMEOUT_MS, TimeUnit.MILLISECONDS]
        } catch (e: Exception) {
            LanConnection.Confirm.TIMEOUT
        }
        // Removing the finished entry and showing the next one under one lock keeps the queue head
        // and pendingFlow in step.
        synchronized(confirmLock) {
            confirmQueue.remove(pc)
            pendingFlow.value = confirmQueue.firstOrNull()?.req
        }
        return decision
    }

    /**
     * Uses the name from the cross-device list when it is non-empty, and falls back to
     * DeviceRegistry when the lookup fails or finds nothing.
     */
    private fun peerName(ctx: Context, from: String): String {
        val token = AccountStore.token(ctx)
        return runCatching { CrossDeviceApi.list(token).firstOrNull { it.deviceId == from }?.name }
            .getOrNull()?.takeIf { it.isNotEmpty() } ?: DeviceRegistry.deviceName(ctx, from)
    }

    fun start(ctx: Context) {
        val app = ctx.applicationContext
        control.execute {
            // A second start does nothing while a server is open; there is also no listening
            // without a self id and a login.
            if (server != null) return@execute
            val self = DeviceRegistry.selfId() ?: return@execute
            if (!AccountStore.isLoggedIn(app)) return@execute

            // Clears stale partial transfers. Failures here are ignored so that listening still
            // starts.
            runCatching { resumeStore(app).sweep(System.currentTimeMillis()) }

            // Port 0 lets the system pick a free port, which is then advertised through DNS-SD.
            val ss = runCatching { ServerSocket(0) }.getOrElse {
                Log.w(TAG, "listen failed: ${it.javaClass.simpleName}"); return@execute
            }
            server = ss
            // accept blocks, so it gets its own thread instead of tying up the control thread.
            Thread({ acceptLoop(app, ss, self) }, "lan-recv-accept").apply {
                isDaemon = true; start()
            }

            val ns = NsdServiceInfo().apply {
                serviceName = DeviceRegistry.localName(app)
                serviceType = SERVICE_TYPE
                port = ss.localPort
                setAttribute("id", self)
                setAttribute("v", "2")
            }
            val l = object : NsdManager.RegistrationListener {
                override fun onServiceRegistered(info: NsdServiceInfo) { Log.i(TAG, "nsd registered") }
                override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {
                    Log.w(TAG, "nsd register failed code=$code")
                }
                override fun onServiceUnregistered(info: NsdServiceInfo) {}
                override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
            }
            // The listener is kept only when the call does not throw, so that stop has a listener
            // to unregister.
            runCatching { nsd(app)?.registerService(ns, NsdManager.PROTOCOL_DNS_SD, l) }
                .onSuccess { nsdListener = l }
                .onFailure { Log.w(TAG, "nsd register error: ${it.javaClass.simpleName}") }
            Log.i(TAG, "listening port=${ss.localPort}")
        }
    }

    fun stop(ctx: Context) {
        val app = ctx.applicationContext
        control.execute {
            val l = nsdListener
            if (l != null) runCatching { nsd(app)?.unregisterService(l) }
            nsdListener = null
            // Closing the socket makes the blocked accept fail, which ends acceptLoop.
            server?.let { runCatching { it.close() } }
            server = null
        }
    }

    private fun nsd(ctx: Context): NsdManager? =
        ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager

    private fun acceptLoop(ctx: Context, ss: ServerSocket, self: String) {
        while (!ss.isClosed) {
            // A failed accept, including the one caused by close, ends the loop.
            val sock = runCatching { ss.accept() }.getOrNull() ?: break
            conns.execute { handle(ctx, sock, self) }
        }
    }

    private fun handle(ctx: Context, sock: Socket, self: String) {
        // A random name keeps concurrent connections from writing into the same temp file.
        val tmp = File(ctx.cacheDir, "lan_${UUID.randomUUID()}.part")
        val store = resumeStore(ctx)
        // onResumed may replace this with the resumed transfer id, so progress and confirmation
        // then use the resumed id.
        var reqId = UUID.randomUUID().toString()
        var peer = ""
        var cross: String? = null
        // use closes the socket on success and on failure; got is null whenever serve throws.
        val got = sock.use { s ->
            runCatching {
                // The 30-second read timeout makes a stalled sender fail instead of holding a pool
                // thread indefinitely.
                s.soTimeout = 30_000
                LanConnection.serve(
                    s.getInputStream(), s.getOutputStream(), tmp,
                    verify = { ticket, from ->
                        val (verdict, crossPeer) = verify(ctx, self, ticket, from)
                        cross = crossPeer; verdict
                    },
                    confirm = { from, filename, size ->
                        peer = cross ?: peerName(ctx, from)
                        val req = IncomingRequest(reqId, from, peer, filename, size, cross != null)
                        batch.confirm(
                            from,
                            nowMs = { System.currentTimeMillis() },
                            ask = { awaitConfirm(req) },
                        )
                    },
                    available = {
                        runCatching { tmp.parentFile?.usableSpace }.getOrNull()?.takeIf { it > 0 }
                    },
                    onProgress = { done, total -> progressFlow.value = ReceiveProgress(reqId, done, total) },
                    resumeStore = store,
                    pair = { LanPairDigits.answer(it) },
                    recordId = { reqId },
                    onResumed = { rid, req ->
                        reqId = rid
                        peer = cross ?: peerName(ctx, req.from)
                        Log.i(TAG, "resume from ${req.offset * 100 / max(req.total, 1L)}%")
                    },
                )
            }.getOrElse {
                // On failure the temp file is deleted, so nothing partial is left under the random
                // name.
                Log.w(TAG, "connection error: ${it.javaClass.simpleName}")
                tmp.delete()
                null
            }
        }
        if (got == null) {
            // Only clear the progress if it still belongs to this connection.
            if (progressFlow.value?.id == reqId) progressFlow.value = null
            return
        }
        // On success, progress is cleared unconditionally.
        progressFlow.value = null

        batch.received(got.from, System.currentTimeMillis())
        record(ctx, got, peer)
        // The resume entry is dropped only after the file has been recorded.
        got.transferId?.let { store.remove(it) }
    }

    /**
     * Runs on the verifier pool so that the wait can be bounded. A 400 or 403 from the server
     * means REJECTED, any other ApiException means UNAVAILABLE, and a timeout or other failure
     * surfaces from the future as UNAVAILABLE. A cross-device peer name is returned only with OK.
     */
    private fun verify(ctx: Context, self: String, ticket: String, from: String): Pair<LanConnection.Verdict, String?> {
        val f = verifier.submit(Callable {
            try {
                val body = JSONObject().put("deviceId", self).put("ticket", ticket)
                val o = AuthClient.post("/v1/transfers/lan-ticket/verify", body, AccountStore.token(ctx))
                val v = verdictOf(o, from, ::consumeNonce)
                v to (if (v == LanConnection.Verdict.OK) LanPairPlan.crossPeer(o) else null)
            } catch (e: ApiException) {
                val rejected = e.code == "http_400" || e.code == "http_403"
                (if (rejected) LanConnection.Verdict.REJECTED else LanConnection.Verdict.UNAVAILABLE) to null
            }
        })
        return try { f[VERIFY_TIMEOUT_MS, TimeUnit.MILLISECONDS] }
        catch (e: Exception) { f.cancel(true); LanConnection.Verdict.UNAVAILABLE to null }
    }

    /**
     * OK requires ok true, a fromDeviceId equal to the connecting from, and a first-time nonce.
     * Because of short-circuiting, the nonce is spent only when the first two checks pass. For
     * example, if fromDeviceId is "b" but from is "a", the result is REJECTED and the nonce stays
     * unused.
     */
    internal fun verdictOf(
        o: JSONObject, from: String, consume: (String, Long) -> Boolean
    ): LanConnection.Verdict =
        if (o.optBoolean("ok", false) && o.optString("fromDeviceId") == from &&
            consume(o.optString("nonce"), o.optLong("expiresAt", 0))
        ) LanConnection.Verdict.OK
        else LanConnection.Verdict.REJECTED

    // A nonce is remembered until it expires, and for at least ten minutes.
    @Synchronized
    internal fun consumeNonce(nonce: String, expiresAt: Long, now: Long = System.currentTimeMillis()): Boolean {
        // Expired entries are purged first, so the map only holds live nonces.
        usedNonces.entries.removeAll { it.value <= now }
        if (nonce.isEmpty() || usedNonces.containsKey(nonce)) return false
        // For example, with expiresAt five minutes ahead, the nonce is kept until now plus 600,000
        // ms; with expiresAt an hour ahead, it is kept until that hour is up.
        usedNonces[nonce] = max(expiresAt, now + 600_000)
        return true
    }

    private fun record(ctx: Context, got: LanConnection.Received, name: String) {
        // "Photo.JPG" gives "jpg"; a name with no dot gives "", which leaves mime to
        // normalizeMime.
        val ext = got.filename.substringAfterLast('.', "").lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        val id = UUID.randomUUID().toString()
        val pt = PendingTransfer(
            id = id, fromDeviceId = got.from, filename = got.filename, size = got.size,
            mime = FileTransfer.normalizeMime(mime), createdAt = "",
        )
        // If stashing fails, nothing is published to received.
        if (!TransferHistory.stashUnsaved(ctx, pt, got.file, name, "lan")) return
        // The record is looked up by the freshly generated id among received entries; if it is not
        // found, received is set to null.
        receivedFlow.value =
            TransferHistory.all(ctx).find { it.id == id && it.direction == "recv" }
    }
}
