/*
 * Streams microphone audio to a relay speech-recognition endpoint over a WebSocket and turns the
 * server's JSON events into callbacks on cb. connect() opens the socket, and onOpen sends a start
 * frame that declares pcm16 or opus. The "started" event then makes audioGate ready to send audio.
 * finish() asks the gate to send the finish action, which arms a terminal timeout that runs until
 * "finished" delivers the last text. Handlers, timers and public calls all synchronize on
 * audioGate, and the first terminal outcome sets closed so that later events are dropped.
 * Connection phases are also reported to EndpointManager as endpoint health.
 */
package com.sellatro.app.voice

import android.util.Log
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.TokenRenewal
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Relay `/v1/asr/stream` 云端流式识别。
 * 事件：started / partial / final / finished / error / audio_ack。
 */
class RelayAsrClient(
  private val cb: AsrCallbacks,
  private val token: String,
  private val baseUrl: String = EndpointManager.pickRequestBase(),
  private val opusEnabled: Boolean = false,
) {
  // pingInterval 20s 保活 WS；挂 TokenRenewal 拦截器。
  private val http = OkHttpClient.Builder()
    .addInterceptor(TokenRenewal.interceptor)
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(0, TimeUnit.MILLISECONDS)
    .pingInterval(20, TimeUnit.SECONDS)
    .build()

  /**
   * Set from the return of newWebSocket and set again in onOpen. It is cleared on close, so the
   * sink's sends return false afterwards.
   */
  private var ws: WebSocket? = null
  /**
   * Latest non-empty partial or final text. It is handed to onFinal and returned by bestText().
   */
  private var lastText = ""
  @Volatile private var started = false
  /**
   * Also blocks a second finish() call, and keeps noteEarlyCutIfAny from charging the endpoint for
   * a stream the user ended.
   */
  private var stopRequested = false   // 用户主动 finish 后置 true
  /**
   * One-way flag: once true, every handler returns before touching callbacks.
   */
  @Volatile private var closed = false
  // 收到 started 的时间，端点健康记账用。
  private var startedAt = 0L
  // 音频发送统一走 AudioSendGate，与状态判定共用同一把锁。
  private val audioGate: AudioSendGate = AudioSendGate(object : AudioSendSink {
    // Returns false when there is no socket or send refuses the frame, so the gate sees the packet
    // as undelivered.
    override fun sendAudio(packet: ByteArray): Boolean = ws?.send(packet.toByteString()) == true
    override fun sendFinish(): Boolean = ws?.send(JSONObject().put("action", "finish").toString()) == true
    // Called by the gate once finish is sent, so the terminal wait counts from finish, not from
    // start.
    override fun onFinishSent() {
      Log.i(TAG, "finish accepted capturedBytes=${audioGate.capturedBytes} acceptedBytes=${audioGate.acceptedBytes} packets=${audioGate.acceptedPackets}")
      armTerminalTimeout()
    }
    // Gate-side failures go through fail() and close like any other error.
    override fun onFailure(code: String) { fail(code, "音频传输未完成，请重试") }
  })
  /**
   * Each arm creates a fresh daemon Timer thread; cancel ends it.
   */
  private var startedTimer: Timer? = null
  private var terminalTimer: Timer? = null
  private var connectBeganAt = 0L   // connect() 发起时间，用于计算 setup 耗时
  // 端点健康记账所需的连接阶段状态。
  private var connectCalled = false
  private var opened = false
  /**
   * Caps service-failure reports at one per client.
   */
  private var serviceFailNoted = false
  private var finishedSeen = false
  private var serverErrorSeen = false
  /**
   * Guards onFinal so it fires at most once.
   */
  private var finalDelivered = false
  /**
   * Kept as the largest value seen across audio_ack events, so an out-of-order ack never lowers
   * them; they are only logged.
   */
  private var receivedAudioChunks = 0L
  private var receivedAudioMs = 0L

  /**
   * An empty token fails at once with NO_AUTH and opens no socket. The started timer is armed
   * before the handshake, so a stalled handshake also times out after 8 s.
   */
  fun connect(context: AsrContext) {
    synchronized(audioGate) {
      if (closed || connectCalled) return
      connectCalled = true
      if (token.isEmpty()) { fail("NO_AUTH", "请登录后使用云端听写"); return }
      connectBeganAt = System.currentTimeMillis()
      armStartedTimeout()   // 等待 started 事件超时
      // Listener callbacks take the same lock, so they wait until this call returns and ws is
      // assigned.
      ws = http.newWebSocket(
      AuthClient.addDeviceHeaders(
        Request.Builder().url("${EndpointManager.wsBaseOf(baseUrl)}/v1/asr/stream")
          .addHeader("Authorization", "Bearer $token")
      ).build(),
      object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          synchronized(audioGate) {
            // If close() won the race before the handshake finished, the socket that opened anyway
            // is shut.
            if (closed) {
              webSocket.close(1000, null)
              return
            }
            ws = webSocket
            opened = true
            EndpointManager.noteConnectOk(baseUrl)   // 握手成功即记连通
            armStartedTimeout()   // WS 已开：重新计时等待 started
            // 先发 start 文本帧，其中声明音频格式
            val encoder = if (opusEnabled && OpusStreamEncoder.available()) OpusStreamEncoder().takeIf { it.begin() } else null
            if (encoder != null) {
              audioGate.installCodec(object : AudioStreamCodec {
                override fun isActive() = encoder.isActive
                override fun encode(pcm: ByteArray) = encoder.encode(pcm)
                override fun flush() = encoder.flush()
                override fun end() { encoder.end() }
              })
            }
            if (!webSocket.send(startFrameOf(context, if (encoder != null) "opus" else "pcm16"))) {
              fail("START_SEND_FAILED", "语音连接准备失败，请重试")
            }
          }
        }
        override fun onMessage(webSocket: WebSocket, text: String) = handleEvent(text)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
          synchronized(audioGate) {
            if (closed) return
            // 0 means there is no HTTP response at all.
            val code = response?.code ?: 0
            Log.w(TAG, "ws failure code=$code", t)
            when {
              // 握手失败（有 HTTP 响应）→ 终态错误；主端点 401 时后台刷新 token。
              response != null -> {
                if (code == 401 && baseUrl == EndpointManager.primaryBase()) TokenRenewal.healAsync(token)
                // Handshake failures map through handshakeFailureCode, for example 403 →
                // UNAUTHORIZED and 500 → UPSTREAM_UNAVAILABLE. No health is recorded here.
                fail(handshakeFailureCode(code), "")
              }
              // 无 HTTP 响应：连接断开。
              else -> {
                noteFailureHealth()
                fail(if (started) "STREAM_FAIL" else "CONNECT_FAIL", t.message ?: "网络连接不佳")
              }
            }
          }
        }
        // Both onClosing and onClosed call handleRemoteClose. The second call returns early
        // because closed is already set.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          handleRemoteClose(code, reason)
          webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
          handleRemoteClose(code, reason)
        }
      })
    }
  }

  /** 按连接阶段记账：未连上记连接失败；连上但未 started 记服务失败；已 started 则看是否过早中断。*/
  private fun noteFailureHealth() {
    // Example: the socket never opened → connect failure; it opened but started never came →
    // service failure; it was started → early-cut check.
    if (!opened) EndpointManager.noteConnectFailure(baseUrl)
    else if (!started) noteServiceFailOnce()
    else noteEarlyCutIfAny()
  }

  private fun noteServiceFailOnce() {
    if (serviceFailNoted) return
    serviceFailNoted = true
    EndpointManager.noteServiceFailure(baseUrl)
  }

  private fun noteEarlyCutIfAny() {
    // started 后很快中断，且非用户主动结束、非服务端报错 → 记服务失败
    if (startedAt > 0 && !finishedSeen && !stopRequested && !serverErrorSeen &&
        System.currentTimeMillis() - startedAt < EARLY_CUT_MS) noteServiceFailOnce()
  }

  /**
   * Armed once in connect and again in onOpen, so the wait for started restarts at 8 s once the
   * socket opens.
   */
  private fun armStartedTimeout() {
    cancelStartedTimeout()
    startedTimer = Timer("asr-started-timeout", true).also { timer ->
      timer.schedule(object : TimerTask() {
        override fun run() = handleStartedTimeout()
      }, STARTED_WAIT_MS)
    }
  }

  internal fun handleStartedTimeout() {
    synchronized(audioGate) {
      // A timer that fires after started arrived, or after close, does nothing.
      if (started || closed) return
      noteFailureHealth()
      fail("STARTED_TIMEOUT", "语音服务准备超时，请重试")
    }
  }

  private fun cancelStartedTimeout() {
    startedTimer?.cancel()
    startedTimer = null
  }

  private fun armTerminalTimeout() {
    terminalTimer?.cancel()
    // 等待时长随已采集音频量增长
    val effectiveMs = (audioGate.capturedBytes / RescueLogic.BYTES_PER_MS + 20_000L).coerceIn(35_000L, 90_000L)
    terminalTimer = Timer("asr-terminal-timeout", true).also { timer ->
      timer.schedule(object : TimerTask() {
        override fun run() = handleTerminalTimeout()
      }, effectiveMs)
    }
  }

  internal fun handleTerminalTimeout() {
    synchronized(audioGate) {
      // Fires only if finished never arrived.
      if (!closed && !finishedSeen) fail("TERMINAL_TIMEOUT", "语音结果等待超时，请重试")
    }
  }

  internal fun handleRemoteClose(code: Int, reason: String) = synchronized(audioGate) {
    // After finished, a remote close is the normal end and is not an error.
    if (closed || finishedSeen) return@synchronized
    noteEarlyCutIfAny()
    fail("STREAM_CLOSED", "语音连接提前结束 ($code) $reason")
  }

  internal fun handleEvent(raw: String): Unit = synchronized(audioGate) {
    if (closed) return@synchronized
    // Malformed JSON and unknown event names are dropped silently.
    val ev = runCatching { JSONObject(raw) }.getOrNull() ?: return@synchronized
    when (ev.optString("event")) {
      "started" -> {
        if (started) return@synchronized   // 重复的 started 忽略
        started = true
        startedAt = System.currentTimeMillis()
        cancelStartedTimeout()
        // setup = connect() 发起到收到 started
        val setupMs = if (connectBeganAt > 0) startedAt - connectBeganAt else -1L
        EndpointManager.noteSuccess(baseUrl, setupMs)
        Log.i(TAG, "started provider=${ev.optString("provider")} model=${ev.optString("model")} recentTextCount=${ev.optInt("recentTextCount")} beforeChars=${ev.optInt("beforeChars")} sceneMode=${ev.optString("semanticSceneMode")} hotwordCount=${ev.optInt("hotwordCount")}")
        // Passes whether the server confirmed opus.
        audioGate.ready(ev.optString("audioFormat") == "opus")
        // ready() may end in a gate failure that closes the client, in which case onStarted is
        // skipped.
        if (!closed) cb.onStarted()
      }
      "partial", "final" -> ev.optString("text").takeIf { it.isNotEmpty() }?.let {
        lastText = it   // 供 bestText() 兜底
        cb.onPartial(AsrResult(it, false))
      }
      "finished" -> {
        // Set first so the terminal timeout and a remote close both stand down.
        finishedSeen = true
        if (!finalDelivered) {
          finalDelivered = true
          // Text is captured before closing, and onFinal runs only after resources are released.
          val text = lastText
          closeResources()
          cb.onFinal(AsrResult(text, true))
        }
      }
      "error" -> {
        serverErrorSeen = true
        // Falls back to ASR_ERROR when the event carries no code.
        fail(ev.optString("code", "ASR_ERROR"), ev.optString("message"))
      }
      "audio_ack" -> {
        receivedAudioChunks = maxOf(receivedAudioChunks, ev.optLong("receivedAudioChunkCount"))
        receivedAudioMs = maxOf(receivedAudioMs, ev.optLong("receivedAudioMs"))
        Log.i(TAG, "audio_ack index=${ev.optLong("chunkIndex")} receivedChunks=$receivedAudioChunks receivedAudioMs=$receivedAudioMs localAcceptedPackets=${audioGate.acceptedPackets}")
      }
    }
  }

  /**
   * Only the first terminal outcome reaches cb. Closing before the callback means a re-entrant
   * call from cb sees closed.
   */
  private fun fail(code: String, message: String) {
    if (closed) return
    closeResources()
    cb.onError(code, message)
  }

  private fun closeResources() {
    // Set first so that re-entrant paths triggered during cleanup return early.
    closed = true
    started = false
    cancelStartedTimeout()
    terminalTimer?.cancel(); terminalTimer = null
    audioGate.close()
    ws?.close(1000, null)
    ws = null
  }

  /**
   * Still readable after an error or close, returning the last text received.
   */
  fun bestText(): String = synchronized(audioGate) { lastText }

  fun sendAudio(pcm: ByteArray) = synchronized(audioGate) {
    if (!closed) audioGate.sendAudio(pcm)
  }

  /**
   * Only the first call reaches the gate.
   */
  fun finish() = synchronized(audioGate) {
    if (!closed && !stopRequested) {
      stopRequested = true
      audioGate.finish()
    }
  }

  /**
   * Closes without firing any callback.
   */
  fun close() = synchronized(audioGate) { closeResources() }

  companion object {
    private const val TAG = "RelayAsrClient"
    private const val STARTED_WAIT_MS = 8_000L

    /**
     * 401 and 403 become UNAUTHORIZED, 429 keeps its number, and every other status becomes
     * UPSTREAM_UNAVAILABLE.
     */
    internal fun handshakeFailureCode(httpCode: Int): String = when (httpCode) {
      401, 403 -> "UNAUTHORIZED"
      429 -> "HTTP_429"
      else -> "UPSTREAM_UNAVAILABLE"
    }

    private const val MAX_RECENT_TEXTS = 5
    private const val MAX_RECENT_CHARS = 400
    private const val MAX_CONTEXT_CHARS = 1_200

    /**
     * Context strings are cut to 1,200 chars. Recent texts are trimmed and cut to 400 chars each,
     * empty ones are dropped, and the last 5 are kept, so seven texts with one blank leave six, of
     * which the last five are sent. audioFormat is omitted for pcm16.
     */
    fun startFrameOf(c: AsrContext, audioFormat: String = "pcm16"): String {
      return JSONObject().apply {
        put("action", "start")
        put("sampleRate", 16000)
        if (audioFormat != "pcm16") put("audioFormat", audioFormat)
        put("langHints", JSONArray().apply { for (h in c.langHints) put(h) })
        put("context", JSONObject().apply {
          put("task", c.task)
          put("bundleName", c.bundleName)
          put("contextBefore", c.contextBefore.take(MAX_CONTEXT_CHARS))
          put("contextAfter", c.contextAfter.take(MAX_CONTEXT_CHARS))
          put("selectedText", c.selectedText.take(MAX_CONTEXT_CHARS))
          put("hotwords", JSONArray().apply { for (h in c.hotwords) put(h) })
          val recentTexts = c.recentTexts
            .map { it.trim().take(MAX_RECENT_CHARS) }
            .filter { it.isNotEmpty() }
            .takeLast(MAX_RECENT_TEXTS)
          if (recentTexts.isNotEmpty()) {
            put("recentTexts", JSONArray().apply { recentTexts.forEach { put(it) } })
          }
          if (c.sceneMode.isNotEmpty()) {
            put("semanticProfile", JSONObject().put("sceneMode", c.sceneMode))
          }
        })
      }.toString()
    }

    // started 后在此毫秒内中断视为端点过早断开。
    private const val EARLY_CUT_MS = 3_000L
  }
}
