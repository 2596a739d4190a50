package com.sellatro.app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceController.finishRecording(sid: Int, stopMic: () -> Boolean) {
  // Stop the microphone on the IO dispatcher.
  val stopped = withContext(Dispatchers.IO) { stopMic() }
  // The session was cancelled or replaced while the microphone was stopping; leave it alone.
  if (sid != sessionId) return
  // The clip is finished and cleared before branching, so every outcome below sees it gone.
  clip?.finish()
  clip = null

  // The microphone did not stop in time; fail this session.
  if (!stopped) {
    finishFailedSession(sid, "MIC_STOP_TIMEOUT", "麦克风结束超时")
    return
  }

  // A matching local session finishes locally and never consults the ASR client.
  offlineSession?.takeIf { it.sid == sid }?.let {
    finishLocalSession(it)
    return
  }

  val client = asr
  if (rescuePending || client == null) {
    finishFailedSession(sid, "STREAM_CLOSED", "本句等待完整音频恢复")
    return
  }

  // Capture this ASR generation's replay thread and the pending backlog size before waiting for
  // the replay to drain.
  val drainThread = replayThread
  // Summed under audioLock so the total matches the backlog at one moment.
  val pendingBytes = synchronized(audioLock) { backlog.sumOf { it.size.toLong() } }
  val drained = awaitReplayDrain(drainThread, pendingBytes)
  // Re-checked after the wait because the session or client may have changed meanwhile.
  if (sid != sessionId || client !== asr) return
  if (drained) {
    finishReplayClient(sid, client)
  } else {
    finishFailedSession(sid, "REPLAY_DRAIN_TIMEOUT", "完整音频改用后补识别")
  }
}
