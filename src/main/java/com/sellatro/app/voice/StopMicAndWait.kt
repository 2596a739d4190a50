/*
 * Calls stopMic on the IO dispatcher and returns its Boolean result to the caller.
 */
package com.sellatro.app.voice

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceController.stopMicAndWait(stopMic: () -> Boolean): Boolean = withContext(Dispatchers.IO) { stopMic() }
