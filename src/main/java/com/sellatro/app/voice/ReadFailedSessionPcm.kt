package com.sellatro.app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null when there is no buffer or seal() yields nothing to read.
 */
internal suspend fun VoiceController.readFailedSessionPcm(source: PcmRecoveryBuffer?): ByteArray? =
  withContext(Dispatchers.IO) {
    // Seal the recovery buffer and read back the audio it holds, if any.
    val unfinished = source?.seal() ?: return@withContext null
    unfinished.readBytes()
  }
