/*
 * Waits on the IO dispatcher for the replay thread to end, up to a timeout derived from
 * pendingBytes.
 */
package com.sellatro.app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceController.awaitReplayDrain(drainThread: Thread?, pendingBytes: Long): Boolean =
  withContext(Dispatchers.IO) {
    drainThread?.join(RescueLogic.finishDrainTimeoutMs(pendingBytes))
    // A null thread counts as drained; a thread still alive means the join timed out.
    drainThread == null || !drainThread.isAlive
  }
