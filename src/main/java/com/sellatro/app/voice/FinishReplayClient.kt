package com.sellatro.app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceController.finishReplayClient(sid: Int, client: RelayAsrClient?) {
  // Only finish the client if it still belongs to the current session; a newer ASR must not be
  // ended by a stale one.
  withContext(Dispatchers.IO) {
    // Identity comparison, so only this exact client instance is ever finished.
    if (sid == sessionId && client === asr) client?.finish()
  }
}
