/*
 * Tracks consecutive single-character picks that each consume part of one key string. When the
 * chain has used the whole string, it yields the joined word together with its keys. The state is
 * held in picks, startKey and consumed, and each pick must go through onPick.
 */
package com.sellatro.app.ime.panel

/**
 * 逐字选字造词跟踪：连续选取的汉字候选依次消化同一键串，整串吃完后产出 (词, 键串)。
 */
internal class ComposeTracker {
  private val picks = ArrayList<String>(4)
  private var startKey = ""
  private var consumed = 0

  fun reset() {
    picks.clear()
    startKey = ""
    consumed = 0
  }

  /**
   * 记录一次选字。整串消化完、至少两次选字、键串合法（T9 为 2–9，否则 a–z）且词长 2–6 时
   * 返回 (word, key)，否则 null。不合格的候选或 [headLocked] 时断链。
   */
  fun onPick(cand: PyCandidate, buffer: String, t9: Boolean, headLocked: Boolean): Pair<String, String>? {
    // 仅普通纯汉字候选参与：云端/短语/纠错/预测/彩蛋/英文/数字大写均断链。
    val eligible = !headLocked && !cand.cloud && !cand.phrase && !cand.corrected && !cand.pred &&
      cand.emojiTrigger == null && !cand.en && !cand.numUpper && cand.text.isNotEmpty() &&
      cand.text.all { it.code in 0x4E00..0x9FFF || it.code in 0x3400..0x4DBF } && buffer.isNotEmpty()
    if (!eligible) { reset(); return null }

    // 当前缓冲须等于起始键串的剩余部分，否则开新链。
    if (picks.isEmpty() || startKey.length < consumed || startKey.substring(consumed) != buffer) {
      reset(); startKey = buffer
    }

    picks.add(cand.text)
    // Consume is clamped to the range 0 to the buffer length, and 0 counts as the whole buffer,
    // which ends the chain.
    consumed += minOf(maxOf(cand.consume, 0), buffer.length).let { if (it == 0) buffer.length else it }
    if (consumed < startKey.length) return null  // 链未吃完，还在拆同一串

    val word = picks.joinToString("")
    val keys = startKey; val n = picks.size
    reset()
    val digits = if (t9) keys.all { it.code in 50..57 } else keys.all { it.code in 97..122 }
    if (n < 2 || !digits || word.length !in 2..6) return null
    return word to keys
  }
}
