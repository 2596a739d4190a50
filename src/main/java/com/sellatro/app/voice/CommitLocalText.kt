package com.sellatro.app.voice

import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore

/**
 * Add [record] to the local dictation store, unless [sid] is no longer the current session or the
 * session was cancelled.
 */
internal suspend fun VoiceController.commitLocalText(sid: Int, record: DictationRecord) {
  // Checked before the store write, so a stale or cancelled session never adds a record.
  if (sid != sessionId || sessionCancelled) return
  DictationRecordStore.addLocal(appCtx, record)
}
