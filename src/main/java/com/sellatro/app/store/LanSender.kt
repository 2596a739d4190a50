/*
 * Sends a file straight to another device on the local network and finds that device first through
 * NSD browsing. browse discovers `_voiceflow._tcp` services, resolves them one at a time and turns
 * each into a LanPeer. findPeer and findPairCode build on browse. sendResumable loops over
 * trySend, which looks up the peer, gets a ticket from the server, asks the peer for a resume
 * offset and then calls send. send pushes the bytes over a Link, and an interrupted transfer is
 * retried after a 3-second pause. Link is the socket wrapper shared by uploads, resume queries and
 * pair queries, and it keeps unread bytes between waitResponse calls.
 */
package com.sellatro.app.store

import android.content.Context
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import org.json.JSONException

/** 局域网直发：NSD 发现对端后通过 socket 上传文件（协议细节在 LanSendPlan、LanPairPlan）。*/
object LanSender {

    private const val TAG = "LanSender"

    /** 查配对码用的后台线程池：每发现一台对端就派一个查询，互不阻塞。*/
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "lan-send").apply { isDaemon = true }
    }

    /** NSD 多播浏览 `_voiceflow._tcp`，每发现一台就解析地址，`onPeer` 返回 true 即提前收工。*/
    fun browse(ctx: Context, timeoutMs: Long, onPeer: (LanPeer) -> Boolean) {
        // Without an NSD service the method returns at once and onPeer is never called.
        val nm = ctx.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return
        // The latch is released early only when onPeer returns true or discovery fails to start.
        // Otherwise browse waits the full timeout.
        val done = CountDownLatch(1)
        // Guarantees a single countDown, and tells late resolve callbacks to stop reporting peers
        // and starting new resolves.
        val finished = AtomicBoolean(false)
        // 串行 resolve 队列：NsdManager 一次只允许一个 resolve 在飞，连发会报 FAILURE_ALREADY_ACTIVE
        val announceLock = Any()
        // queue, seen and resolving are shared with NSD callback threads, so every access goes
        // through announceLock.
        val queue = ArrayDeque<NsdServiceInfo>()
        // Keyed by serviceName, so a service reported again during the same browse is not queued a
        // second time.
        val seen = HashSet<String>()
        var resolving = false
        // lateinit breaks a cycle: the listener calls resolveNext, and resolveNext builds the
        // listener. It is assigned before discovery starts.
        lateinit var resolveNext: () -> Unit

        fun browseFinish() {
            if (finished.compareAndSet(false, true)) done.countDown()
        }

        // Each resolve gets its own listener that captures the queued record, so a failed resolve
        // can requeue exactly that record.
        val resolveListener = { retry: NsdServiceInfo ->
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                    // resolving must be cleared before resolveNext runs, or the queue would stay
                    // blocked.
                    synchronized(announceLock) { resolving = false }
                    // ALREADY_ACTIVE：仍要容错 — 放回队尾再试一次
                    if (code == NsdManager.FAILURE_ALREADY_ACTIVE && !finished.get()) {
                        // Only ALREADY_ACTIVE is requeued, and only while browsing continues.
                        // Other failure codes drop the service, and since its name stays in seen,
                        // it is not queued again. The 80 ms sleep blocks the callback thread.
                        synchronized(announceLock) { queue.addLast(retry) }
                        Thread.sleep(80)
                    }
                    // Called on every path so the next queued service gets resolved.
                    resolveNext()
                }

                override fun onServiceResolved(info: NsdServiceInfo) {
                    synchronized(announceLock) { resolving = false }
                    // Services without an id, host or positive port give null and are skipped.
                    val peer = peerOf(info)
                    if (peer != null && !finished.get()) {
                        // If onPeer throws, that counts as false, so browsing continues.
                        val hit = runCatching { onPeer(peer) }.getOrDefault(false)
                        if (hit) browseFinish()
                    }
                    resolveNext()
                }
            }
        }

        // 从队列里取下一个 resolve — 保证任意时刻最多一个进行中
        resolveNext = {
            val next = synchronized(announceLock) {
                // Check and claim happen under one lock, so two concurrent callers cannot both
                // start a resolve. The result is null while a resolve is in flight, after browsing
                // finished, or when the queue is empty.
                if (resolving || finished.get()) null
                else queue.removeFirstOrNull()?.also { resolving = true }
            }
            if (next != null) {
                // If resolveService throws, only the flag is reset. The remaining queue moves on
                // at the next onServiceFound.
                runCatching { nm.resolveService(next, resolveListener(next)) }
                    .onFailure { synchronized(announceLock) { resolving = false } }
            }
        }

        val discovery = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "discovery start failed code=$errorCode")
                // A failed start releases the latch, so browse does not sit out the timeout.
                browseFinish()
            }
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                synchronized(announceLock) {
                    // This return leaves onServiceFound itself, because synchronized is inline. A
                    // duplicate therefore triggers no resolve.
                    if (!seen.add(info.serviceName)) return  // 同一服务多次报告，只排一次
                    queue.addLast(info)
                }
                resolveNext()
            }

            override fun onServiceLost(info: NsdServiceInfo) {}
        }

        // If discoverServices throws, browse skips the wait and returns immediately.
        val started = runCatching { nm.discoverServices("_voiceflow._tcp", NsdManager.PROTOCOL_DNS_SD, discovery) }.isSuccess
        // The await result is ignored: a timeout and an early hit are handled the same way.
        if (started) done.await(timeoutMs, TimeUnit.MILLISECONDS)
        // Set before stopping, so peers resolved from here on are dropped and no new resolve
        // starts.
        finished.set(true)
        // Only a discovery that actually started is stopped.
        if (started) runCatching { nm.stopServiceDiscovery(discovery) }
    }

    private fun peerOf(info: NsdServiceInfo): LanPeer? {
        // If reading the attributes fails, that counts as an empty TXT record, which leads to null
        // because the id is missing.
        val attrs = runCatching { info.attributes }.getOrNull() ?: emptyMap()
        val id = attrs["id"]?.let { String(it, Charsets.UTF_8) }.orEmpty()
        if (id.isEmpty()) return null
        // From API 34 the first IPv4 address is preferred, with the first address of any family as
        // the fallback. Older versions use the single deprecated host.
        val host = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            info.hostAddresses.firstOrNull { it is Inet4Address } ?: info.hostAddresses.firstOrNull()
        } else {
            @Suppress("DEPRECATION") info.host
        }
        val port = info.port
        if (host == null || port <= 0) return null
        // The TXT "v" value may be absent, and null is then passed to peerVersion.
        return LanPeer(id = id, host = host, port = port, version = LanSendPlan.peerVersion(attrs["v"]?.let { String(it, Charsets.UTF_8) }))
    }

    /** 找预期目标最多 3 秒。*/
    fun findPeer(ctx: Context, deviceId: String): LanPeer? {
        // Written from an NSD callback thread and read only after browse has returned.
        var hit: LanPeer? = null
        // Returning true ends the browse as soon as the id matches. With no match, this takes the
        // full 3 s and gives null.
        browse(ctx, 3_000) { p ->
            if (p.id == deviceId) {
                hit = p
                true
            } else false
        }
        Log.i(TAG, hit?.let { "peer found v${it.version}" } ?: "peer not found")
        return hit
    }

    /** 扫描局域网，向每台对端核对配对数字，返回对上的配对码。*/
    fun findPairCode(ctx: Context, digits: String): String? {
        // If there is no own id, the empty string excludes nothing, because peerOf already rejects
        // peers with an empty id.
        val selfId = DeviceRegistry.selfId().orEmpty()
        // Completed by the first matching code, or with null once browsing is over and no query is
        // left in flight. Later complete calls have no effect.
        val result = CompletableFuture<String?>()
        // pending counts queries in flight. browsing keeps a worker that brings pending to zero
        // from answering null while more peers may still appear. asked is used only in the log.
        val pending = AtomicInteger(0)
        val browsing = AtomicBoolean(true)
        val asked = AtomicInteger(0)
        browse(ctx, 3_000) { p ->
            if (p.id != selfId && !result.isDone) {
                // Incremented before execute, so pending cannot reach zero before the task is
                // scheduled.
                pending.incrementAndGet()
                asked.incrementAndGet()
                pool.execute {
                    // A thrown query and a non-matching query both give null here.
                    val code = runCatching { queryPair(p, selfId, digits) }.getOrNull()
                    if (code != null) {
                        result.complete(code)
                    } else if (pending.decrementAndGet() == 0 && !browsing.get()) {
                        // Only the last failing query after browsing has ended completes with
                        // null.
                        result.complete(null)
                    }
                }
            }
            // Any completed result, whether a match or not, stops the browse early.
            result.isDone
        }
        browsing.set(false)
        // Covers the race where the last worker found pending at 0 while browsing was still true.
        // Example: one peer, query fails at 2.9 s, browse ends at 3 s, and this line completes
        // null.
        if (pending.get() == 0) result.complete(null)
        // 还有查询在飞：等最后一个完成，最多 8 秒
        val hit = runCatching { result.get(8, TimeUnit.SECONDS) }.getOrNull()
        // A timeout of result.get also ends as null and is logged as not matched.
        Log.i(TAG, if (hit != null) "pair digits matched" else "pair digits not matched (asked ${asked.get()})")
        return hit
    }

    /** 向服务端申请局域网发送门票。*/
    @Throws(ApiException::class, JSONException::class)
    fun ticket(ctx: Context, toDeviceId: String): String {
        val fromId = DeviceRegistry.selfId() ?: throw ApiException("no_device", "取不到本机设备标识")
        // The body carries this device and the target device. Errors from AuthClient propagate to
        // the caller.
        val o = AuthClient.post("/v1/transfers/lan-ticket", LanSendPlan.ticketBody(fromId, toDeviceId), AccountStore.token(ctx))
        // A missing or empty ticket field becomes a bad_body ApiException.
        return o.optString("ticket").ifEmpty { throw ApiException("bad_body", "服务端返回异常") }
    }

    /** 用配对码向服务端换取发送门票（`/lan-ticket`）。*/
    @Throws(ApiException::class, JSONException::class)
    internal fun pairTicket(ctx: Context, code: String): LanPairPlan.Resolution {
        val fromId = DeviceRegistry.selfId() ?: throw ApiException("no_device", "取不到本机设备标识")
        // Same endpoint as ticket. Only the body differs: it is built from the pair code instead
        // of a target device id.
        val o = AuthClient.post("/v1/transfers/lan-ticket", LanPairPlan.ticketBody(fromId, code), AccountStore.token(ctx))
        // When the response cannot be turned into a Resolution, the result is a bad_body error.
        return LanPairPlan.resolution(o) ?: throw ApiException("bad_body", "服务端返回异常")
    }

    /** 申请配对码（POST `/lan-pair`）。*/
    @Throws(ApiException::class, JSONException::class)
    fun pairCode(ctx: Context): Pair<String, Long> {
        val selfId = DeviceRegistry.selfId() ?: throw ApiException("no_device", "取不到本机设备标识")
        val o = AuthClient.post("/v1/transfers/lan-pair", LanPairPlan.pairBody(selfId), AccountStore.token(ctx))
        // LanPairPlan.code gives null for an unusable body, which becomes bad_body.
        return LanPairPlan.code(o) ?: throw ApiException("bad_body", "服务端返回异常")
    }

    /** 配对发送失败的提示文字。*/
    fun pairMessage(e: Throwable): String =
        if (e is ApiException && e.serverCode == "LAN_PAIR_INVALID") "二维码已过期，请让对方刷新后重扫"
        else FileTransfer.errorText(e, "发送失败")

    /** 问对端已收到多少字节（断点续传），出错按 0 算。*/
    fun queryResume(peer: LanPeer, from: String, transferId: String, size: Long): Long = runCatching {
        // Any failure (connect, write, parse or timeout) yields 0, so the upload starts from the
        // beginning. A timeout shows up here as status 0, which resumeOffset receives together
        // with size.
        Link(peer).use { link ->
            link.out.write(LanSendPlan.resumeQueryHead(from, transferId))
            link.out.flush()
            val (status, body) = link.waitResponse(5_000)
            LanSendPlan.resumeOffset(status, body, size)
        }
    }.getOrDefault(0L)

    /** 向对端核对配对数字，对上时返回其配对码，否则 null。*/
    fun queryPair(peer: LanPeer, from: String, digits: String): String? = runCatching {
        // Opens a fresh connection for each query. Any failure yields null, which findPairCode
        // treats as no match.
        Link(peer).use { link ->
            link.out.write(LanPairPlan.pairQueryHead(from, digits))
            link.out.flush()
            val (status, body) = link.waitResponse(5_000)
            LanPairPlan.pairCodeOf(status, body)
        }
    }.getOrNull()

    /** 打开指定 URI 并定位到偏移处的输入流。*/
    @Throws(IOException::class)
    private fun openAt(ctx: Context, uri: Uri, offset: Long): InputStream {
        // Fast path: seek the file channel directly when the URI opens as a file descriptor. If
        // that fails, close it and fall back to skipping through a stream.
        if (offset > 0) {
            val pfd = runCatching { ctx.contentResolver.openFileDescriptor(uri, "r") }.getOrNull()
            if (pfd != null) {
                // Closing this stream also closes pfd.
                val channel = ParcelFileDescriptor.AutoCloseInputStream(pfd)
                if (runCatching { channel.channel.position(offset) }.isSuccess) return channel
                runCatching { channel.close() }
            }
        }
        val s = ctx.contentResolver.openInputStream(uri) ?: throw IOException("文件读取不了")
        var left = offset
        while (left > 0) {
            // skip may return 0 before EOF. A single read then tells a stall from the end.
            // Example: left=10, skip returns 0, read gets one byte, left becomes 9.
            val n = s.skip(left)
            if (n <= 0) {
                if (s.read() < 0) {
                    s.close()
                    // The content now holds fewer bytes than offset.
                    throw IOException("文件变短了")
                }
                left -= 1
                continue
            }
            left -= n
        }
        return s
    }

    /**
     * 往对端上传文件：发请求头后调 [onWaiting]，收到 100 再从 [offset] 起推送数据，
     * [onProgress] 收累计字节数（百分比变化时才报）。失败抛 [LanSendPlan.Failure] 或 IOException。
     */
    @Throws(LanSendPlan.Failure::class, IOException::class)
    fun send(
        ctx: Context,
        peer: LanPeer,
        from: String,
        ticket: String,
        file: PickedFile,
        transferId: String?,
        offset: Long,
        handle: TransferHandle,
        onWaiting: () -> Unit,
        onProgress: (Long) -> Unit,
    ) {
        // The loop sends at most total bytes, even if the content has since grown.
        val total = file.size
        Link(peer).use { link ->
            handle.closer = link  // 取消时中断在途上传
            if (handle.cancelled) throw IOException("cancelled")
            link.out.write(LanSendPlan.uploadHead(from, file.name, ticket, total, transferId, offset))
            link.out.flush()
            onWaiting()
            // Waits up to 65 s for the peer's first status.
            val first = link.waitResponse(65_000)
            if (handle.cancelled) throw IOException("cancelled")
            // Anything other than 100, including 0 for a timeout or EOF, is turned into a failure
            // with 0 bytes sent.
            if (first.first != 100) throw LanSendPlan.failureAfter(first.first, first.second, 0)
            // Progress starts at the resume point instead of at 0.
            onProgress(offset)
            var sent = offset
            // The clock starts after the 100, so waiting for the peer is not counted in the speed.
            val t0 = System.currentTimeMillis()
            openAt(ctx, file.uri, offset).use { input ->
                val buf = ByteArray(1024 * 1024)
                // Starting from the current percent means a chunk is reported only when the
                // whole-number percent changes.
                var reported = LanSendPlan.percent(sent, total)
                try {
                    // 对端提前应答或断开就停止推送
                    while (sent < total && !link.answeredOrClosed()) {
                        // Checked once per chunk, so a cancel takes effect within one 1 MiB write.
                        if (handle.cancelled) throw IOException("cancelled")
                        // Example: total 2.5 MiB from offset 0 gives chunks of 1 MiB, 1 MiB and
                        // 0.5 MiB.
                        val want = minOf(buf.size.toLong(), total - sent).toInt()
                        // 读满：read() 可能短读，少于要求但不是 EOF
                        var n = 0
                        while (n < want) {
                            val got = input.read(buf, n, want - n)
                            if (got < 0) break
                            n += got
                        }
                        if (n == 0) break
                        link.out.write(buf, 0, n)
                        sent += n
                        val pct = LanSendPlan.percent(sent, total)
                        if (pct != reported) {
                            reported = pct
                            onProgress(sent)
                        }
                    }
                    link.out.flush()
                } catch (e: IOException) {
                    // 非取消的写失败：仍去读对端的应答，由应答决定结果
                    if (handle.cancelled) throw e
                    // The exception is swallowed, and sent keeps the bytes written so far for
                    // failureAfter.
                    Log.i(TAG, "send interrupted")
                }
            }

            // Bytes left over after the 100 stay in the Link buffer and are parsed as part of this
            // response.
            val last = link.waitResponse(30_000)
            if (handle.cancelled) throw IOException("cancelled")
            if (last.first != 200) {
                Log.i(TAG, "send failed ${last.first}")
                // sent is passed along so failureAfter can take the progress into account.
                throw LanSendPlan.failureAfter(last.first, last.second, sent)
            }
            if (sent != total) throw LanSendPlan.Failure.Failed(0)
            // The speed covers only this attempt's bytes (total − offset).
            val dt = System.currentTimeMillis() - t0
            Log.i(
                TAG,
                "sent size=${FileTransfer.sizeBucket(total)}${if (offset > 0) " resumed" else ""} in ${dt}ms ${LanSendPlan.speedText(total - offset, dt)}"
            )
        }
        // Reached only on normal completion, after use has closed the Link.
        handle.closer = null
    }

    /**
     * 局域网发送一个文件：中断后自动重连并从断点续传（最多 40 次）。
     * [pairCode] 非空时用扫码配对换门票。
     */
    fun sendResumable(
        ctx: Context,
        file: PickedFile,
        target: String,
        pairCode: String?,
        cache: LanPeerCache,
        transferId: String,
        onNewTransferId: (String) -> Unit,
        handle: TransferHandle,
        onPhase: (LanPhase, Int) -> Unit,
        onProgress: (Long) -> Unit,
    ): LanOutcome {
        // Mutable, so the renew callback can switch a 409 retry to a new id.
        var tid = transferId
        var retries = 0
        while (true) {
            // reconnecting is true on every attempt after the first. It changes how trySend
            // reports a missing peer and ticket errors.
            when (val t = trySend(
                ctx, file, target, pairCode, cache, tid, { tid = it; onNewTransferId(it) }, reconnecting = retries > 0, handle,
                onPhase, onProgress
            )) {
                is Try.Done -> return t.outcome
                Try.Interrupted -> Unit
            }
            // 40 retries allow up to 41 attempts in total.
            retries++
            if (handle.cancelled) return LanOutcome.Canceled
            if (retries > 40) return LanOutcome.Refused("传输中断，点发送可从断点继续")
            Log.i(TAG, "interrupted, reconnect #$retries")
            // The UI receives the retry number with the RECONNECTING phase.
            onPhase(LanPhase.RECONNECTING, retries)
            // 等 3 秒再试，从断点续跑
            val until = System.currentTimeMillis() + 3_000
            // Sleeping in 100 ms slices notices a cancel within about 100 ms.
            while (System.currentTimeMillis() < until) {
                if (handle.cancelled) return LanOutcome.Canceled
                Thread.sleep(100)
            }
            // Forces trySend to browse again, so an address or port that changed is picked up.
            cache.looked = false
        }
    }

    /**
     * Done ends sendResumable with its outcome. Interrupted asks the loop for another attempt.
     */
    private sealed class Try {
        data class Done(val outcome: LanOutcome) : Try()
        object Interrupted : Try()
    }

    private fun trySend(
        ctx: Context,
        file: PickedFile,
        target: String,
        pairCode: String?,
        cache: LanPeerCache,
        transferId: String,
        renew: (String) -> Unit,
        reconnecting: Boolean,
        handle: TransferHandle,
        onPhase: (LanPhase, Int) -> Unit,
        onProgress: (Long) -> Unit,
    ): Try {
        // Without an own device id, the relay is used straight away.
        val fromId = DeviceRegistry.selfId() ?: return Try.Done(LanOutcome.Fallback)
        // The peer is looked up only while cache.looked is false. The first attempt may reuse a
        // lookup the caller already did.
        if (!cache.looked) {
            if (!reconnecting) onPhase(LanPhase.FINDING, 0) // 重连时不再显示查找阶段
            cache.peer = findPeer(ctx, target)
            cache.looked = true
        }
        if (handle.cancelled) return Try.Done(LanOutcome.Canceled)
        // On the first attempt a missing peer means relay. During reconnects the loop keeps
        // trying.
        val peer = cache.peer ?: return if (reconnecting) Try.Interrupted else Try.Done(LanOutcome.Fallback)

        // A fresh ticket is requested on every attempt.
        val ticket = try {
            if (pairCode != null) pairTicket(ctx, pairCode).ticket else ticket(ctx, target)
        } catch (e: Exception) {
            // A ticket failure during a cancel is reported as a cancel, not as an error.
            if (handle.cancelled) return Try.Done(LanOutcome.Canceled)
            // 配对发送出错不退回中继，直接提示
            if (pairCode != null) return Try.Done(LanOutcome.Refused(pairMessage(e)))
            // During reconnects a ticket failure is retried instead of falling back.
            if (reconnecting) return Try.Interrupted
            Log.i(TAG, "ticket failed, fall back to relay")
            return Try.Done(LanOutcome.Fallback)
        }

        // Decides both whether transferId is sent and whether interruptions are retried.
        val resumable = LanSendPlan.supportsResume(peer.version)
        // 对端支持续传时先问已收到多少
        val offset = if (resumable) queryResume(peer, fromId, transferId, file.size) else 0L
        // max(…, 1) avoids dividing by zero for an empty file.
        if (offset > 0) Log.i(TAG, "resume from ${offset * 100 / max(file.size, 1L)}%")
        try {
            // Each progress callback also sets the SENDING phase. The id is sent only to peers
            // that can resume.
            send(ctx, peer, fromId, ticket, file, if (resumable) transferId else null, offset, handle, {
                onPhase(LanPhase.WAITING, 0)
            }, {
                onPhase(LanPhase.SENDING, 0)
                onProgress(it)
            })
        } catch (f: LanSendPlan.Failure) {
            return when (f) {
                LanSendPlan.Failure.Declined -> Try.Done(LanOutcome.Refused("对方已拒收"))
                LanSendPlan.Failure.PeerTimeout -> Try.Done(LanOutcome.Refused("对方未响应"))
                is LanSendPlan.Failure.NoSpace -> Try.Done(LanOutcome.Refused(LanSendPlan.noSpaceMessage(f.free)))
                LanSendPlan.Failure.PeerTooOld ->
                    Try.Done(LanOutcome.Refused("对方的流声版本只能收 4GB 以内的文件，请对方升级"))
                // Without resume support, an interruption falls back to the relay on the first
                // attempt.
                LanSendPlan.Failure.Interrupted ->
                    if (resumable) Try.Interrupted else fallback(cache, reconnecting)
                is LanSendPlan.Failure.Failed ->
                    // 409 冲突：换新的 transferId 重来
                    if (f.status == 409) {
                        // The new random id flows back through renew to sendResumable and the
                        // caller. The retry waits 3 s and counts toward the 40.
                        renew(UUID.randomUUID().toString())
                        Try.Interrupted
                    } else {
                        fallback(cache, reconnecting)
                    }
            }
        } catch (e: Exception) {
            // Covers IOExceptions, including the one thrown on cancel, and connect failures from
            // Link.
            if (handle.cancelled) return Try.Done(LanOutcome.Canceled)
            // 支持续传的对端断线后重连续传，否则退回中继
            return if (resumable) Try.Interrupted else fallback(cache, reconnecting)
        }
        // Reached only after send returned, which means a 200 and every byte written.
        return Try.Done(LanOutcome.Sent)
    }

    /**
     * During reconnects this never falls back to the relay. On the first attempt it clears the
     * peer while looked stays true, so later trySend calls with this cache go straight to
     * Fallback.
     */
    private fun fallback(cache: LanPeerCache, reconnecting: Boolean): Try {
        if (reconnecting) return Try.Interrupted
        cache.peer = null
        return Try.Done(LanOutcome.Fallback)
    }

    /** 带超时连接 + 读取应答的 socket。连接失败抛 [LanSendPlan.Failure.Failed]。*/
    private class Link(peer: LanPeer) : Closeable {
        /**
         * The connection is made during construction, so creating a Link blocks for up to 3 s and
         * throws Failed(0) instead of returning a socket that is not connected.
         */
        val socket = Socket().apply {
            try {
                tcpNoDelay = true
                connect(InetSocketAddress(peer.host, peer.port), 3_000)
            } catch (e: IOException) {
                runCatching { close() }
                throw LanSendPlan.Failure.Failed(0)
            }
        }
        /**
         * Each access asks the socket for its output stream.
         */
        val out get() = socket.getOutputStream()
        /**
         * Holds bytes already read but not yet consumed, and keeps whatever followed a 100 for the
         * next waitResponse.
         */
        private val buffer = ByteArrayOutputStream()
        /**
         * Once the end of the stream is seen, later reads are skipped.
         */
        private var eof = false

        /** 对端是否已提前应答或断开；查不了时按已应答算。*/
        fun answeredOrClosed(): Boolean = buffer.size() > 0 || eof || runCatching { socket.getInputStream().available() > 0 }.getOrDefault(true)

        /**
         * Reads until the buffered bytes parse as a response. A 100 returns at once. Any other
         * status also collects up to 1 s of body. Timeout or EOF before a complete head gives
         * status 0.
         */
        @Throws(IOException::class)
        fun waitResponse(timeoutMs: Int): Pair<Int, ByteArray> {
            // One deadline covers the whole head, however many reads it takes.
            val deadline = System.currentTimeMillis() + timeoutMs
            val input = socket.getInputStream()
            val chunk = ByteArray(16 * 1024)
            while (true) {
                // Parsing runs before every read, so leftover bytes from an earlier 100 can
                // already hold the next response.
                LanSendPlan.parseResponse(buffer.toByteArray())?.let { (status, rest) ->
                    buffer.reset()
                    // 100 之后的剩余字节留在缓冲里；其他状态再读最多 1 秒的响应体
                    if (status == 100) {
                        buffer.write(rest)
                        return 100 to ByteArray(0)
                    }
                    val out = ByteArrayOutputStream().apply { write(rest) }
                    val bodyDeadline = System.currentTimeMillis() + 1_000
                    while (!eof && System.currentTimeMillis() < bodyDeadline) {
                        // At least 1 ms, because a soTimeout of 0 would mean waiting forever.
                        socket.soTimeout = max(1, (bodyDeadline - System.currentTimeMillis()).toInt())
                        val n = try {
                            input.read(chunk)
                        } catch (_: SocketTimeoutException) {
                            break
                        } catch (_: IOException) {
                            -1
                        }
                        if (n < 0) {
                            eof = true
                            break
                        }
                        out.write(chunk, 0, n)
                    }
                    // The body is whatever arrived within 1 s or before EOF. It has no length
                    // framing.
                    return status to out.toByteArray()
                }
                val left = deadline - System.currentTimeMillis()
                // EOF or a passed deadline without a complete head is reported as status 0.
                if (eof || left <= 0) return 0 to ByteArray(0)
                // The read timeout is limited to the time left, so a read cannot run past the
                // deadline.
                socket.soTimeout = left.toInt()
                val n = try {
                    input.read(chunk)
                } catch (_: SocketTimeoutException) {
                    return 0 to ByteArray(0)
                } catch (_: IOException) {
                    -1
                }
                // A read error counts the same as EOF.
                if (n < 0) eof = true else buffer.write(chunk, 0, n)
            }
        }

        override fun close() {
            // Also reached through handle.closer from a cancelling thread, and errors are ignored.
            runCatching { socket.close() }
        }
    }
}
