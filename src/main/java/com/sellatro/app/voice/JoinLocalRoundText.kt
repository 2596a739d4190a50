package com.sellatro.app.voice

/**
 * Segments join with no separator; results "ab" and "cd" give "abcd".
 */
internal suspend fun VoiceController.joinLocalRoundText(round: VoiceController.LocalVoiceSession): String =
  // Join the per-segment results in order, blocking on each future in turn.
  round.snapshot().joinToString("") { it.get() }
