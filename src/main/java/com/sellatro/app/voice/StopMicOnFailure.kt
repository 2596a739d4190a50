/*
 * Invokes stopMic on the IO dispatcher, keeping the stop off the caller's thread, and returns its
 * result.
 */
package com.sellatro.app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceController.stopMicOnFailure(stopMic: () -> Boolean): Boolean = withContext(Dispatchers.IO) { stopMic() }
