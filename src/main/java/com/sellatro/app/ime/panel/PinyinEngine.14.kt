package com.sellatro.app.ime.panel

import android.util.Log

object PinyinEngine {
  @Volatile private var fullLoaded: Boolean = false
  @Volatile private var lastLmStat: LmRerankStat? = null
  @Volatile private var lmSource: T9LmSource? = null
  @Volatile private var ngram: T9NgramModel? = null
  @Volatile private var t9SentLmOff: Boolean = false
  @Volatile private var t9SentLmHotOff: Boolean = false
  internal var data: PinyinData = PinyinData()
  private var contextWord: String = ""
  @Volatile private var t9NgramOn: Boolean = true
  @Volatile private var inputSession: InputSession = InputSession.UNKNOWN
  @Volatile private var t9SentLmDpW: Double = 0.5
  @Volatile private var t9SentLmUnion: Int = 2
  private var contextWordFocus: String = ""

  @Volatile internal var d14SentLmOff: Boolean = false
  @Volatile internal var k26SentPoolOff: Boolean = false
  @Volatile internal var k26SwapOff: Boolean = false
  @Volatile internal var d14NgOn: Boolean = true
  @Volatile internal var k26NgOn: Boolean = true

  // 全句 LM 重排的调试捕获钩子: 码串、上下文、候选句、DP 分、LM 分。
  @Volatile internal var t9SentLmCapture: ((String, String, List<String>, DoubleArray, DoubleArray) -> Unit)? = null

  @Volatile internal var sentPoolCapture: ((String, String, List<String>, DoubleArray, DoubleArray, IntArray, DoubleArray) -> Unit)? = null

  /** 最近一次全句 LM 重排的统计: 码长、缺分数、补算用时、是否成功。 */
  class LmRerankStat(val digits: Int, val missing: Int, val waitMs: Double, val ok: Boolean)

  internal fun t9SentenceNbest(seq: String, n: Int, factory: Boolean = false): List<T9SentenceAlt> {
    if (!fullLoaded || seq.length < 4 || seq.any { it !in '2'..'9' }) return emptyList()
    // 工厂路径只在码长 ≥ 9 且 n-gram 可用时解码。
    if (factory && (seq.length < 9 || ngram == null || !t9NgramOn)) return emptyList()
    val r = t9SentenceDecode(seq, dpPrev(), noNg = factory) ?: return emptyList()
    return r.states.take(n).map { T9SentenceAlt(it.text, it.score) }
  }

  /** 整码词: 该码的快表里有这个词, 且它恰好拼出整个码。 */
  private fun t9IsWholeCodeWord(seq: String, text: String): Boolean =
    data.t9Fast[seq]?.any { it.word == text } == true && spellsExactly(text, seq)

  // 在 DP n-best (含工厂路径) 里找这段文字并返回它的拼音; 找不到 → null。
  fun t9SpellingFor(digits: String, text: String): String? {
    // Trailing apostrophes are dropped before the digit check.
    val seq = digits.trimEnd('\'')
    if (!fullLoaded || seq.any { it !in '2'..'9' }) return null  // 只接受纯数字键码
    val prev = dpPrev()
    for (factory in listOf(false, true)) {
      // The factory pass needs at least 9 digits, the same limit t9SentenceNbest applies.
      if (factory && seq.length < 9) break
      val r = t9SentenceDecode(seq, prev, noNg = factory) ?: continue
      r.states.firstOrNull { it.text == text }?.let { return dpSpelling(seq, it) }
    }
    return null
  }

  fun withT9SentLm(
      digits: String,
      list: List<PyCandidate>,
      stale: () -> Boolean = { false },
  ): List<PyCandidate> {
    val src = lmSource ?: return list
    if (t9SentLmOff || !fullLoaded || list.isEmpty() || digits.length < 4) return list
    if (digits.any { it !in '2'..'9' }) return list  // 只处理纯数字键码
    val top = list[0]
    val t = top.text
    // 句高: 至少 3 个字, 且全是汉字。
    if (t.length < 3 || t.any { it.code < 0x4E00 || it.code >= 0xA000 }) return list
    // 纠错 / 词组 / 云 / 英文 / 数字大写 / 联想 / 智能插入候选不做全句重排。
    if (top.corrected || top.phrase || top.cloud || top.en || top.numUpper || top.assoc ||
        top.smartInsert != null) return list
    // 个人词、领域词、住宅词、在该码上选过的整词: 全句 LM 不推翻。
    if (data.personalByDigits[digits]?.contains(t) == true ||
        data.domainByDigits[digits]?.any { it.text == t } == true) return list
    if (residentialAt(digits, t9 = true).contains(t)) return list
    if (top.consume >= digits.length && selectedOnCode(digits, t)) return list
    // top1 覆盖整码且是整码词或热词时不重排。
    if (top.consume >= digits.length && t9IsWholeCodeWord(digits, t)) return list
    if (top.consume >= digits.length && !t9SentLmHotOff &&
        data.hotFreq.containsKey(t) && spellsExactly(t, digits)) return list
    val nb = t9SentenceNbest(digits, 10)
    if (nb.isEmpty()) return list
    // top1 与 DP 首选不同时, 8 码以下不重排。
    if (t != nb[0].text && digits.length < 8) return list
    val group = nb.map { it.text }.toMutableList()
    val dp = nb.map { it.score }.toMutableList()
    val dpMin = dp.min()
    // 并入工厂路径的候选, DP 分按当前最低分计。
    for (x in t9SentenceNbest(digits, t9SentLmUnion, factory = true)) {
      // Factory-only sentences get the current lowest DP score, so the DP term never favors them
      // over a DP candidate.
      if (group.none { it == x.text }) { group.add(x.text); dp.add(dpMin) }
    }
    val ctx = lmCtx()
    var v = group.map { src.getL(ctx, it) }
    val miss = v.count { it == null }
    var waitMs = 0.0
    if (miss > 0) {  // 缺分 → 同步补算; 输入已过期则放弃
      // The fill is synchronous, so stale input is checked first and the list is returned
      // unchanged.
      if (stale()) return list
      val tt = System.nanoTime()
      val ok = src.fillL(ctx, group)
      waitMs = (System.nanoTime() - tt) / 1e6
      Log.i("VF_LM", "t9sent fill 码长%d 候选%d 缺%d 用时%.1fms ok=%s".format(digits.length, group.size, miss, waitMs, ok))
      v = group.map { src.getL(ctx, it) }
      // Any failed fill or score still missing leaves the order untouched and records the attempt
      // as unsuccessful.
      if (!ok || v.any { it == null }) {
        lastLmStat = LmRerankStat(digits.length, miss, waitMs, false); return list
      }
    }
    lastLmStat = LmRerankStat(digits.length, miss, waitMs, true)
    // Every score is non-null here, because the missing case either refilled all of them or
    // returned.
    val l = DoubleArray(group.size) { v[it]!! }
    t9SentLmCapture?.invoke(digits, ctx, group, dp.toDoubleArray(), l)
    val w = t9SentLmDpW
    // 综合分 = LM 分 + DP 分 × 权重, 取最高者。
    val best = group.indices.maxByOrNull { l[it] + dp[it] * w } ?: return list
    // Returns the same list instance when the LM agrees with the current top candidate.
    if (group[best] == t) return list
    val i = list.indexOfFirst { it.text == group[best] }
    // If the winner is not already in the list, a new candidate is built that consumes the whole
    // code.
    val pick = if (i >= 0) list[i] else PyCandidate(group[best], digits.length)
    // The winner goes first and its old entry is skipped, so nothing is duplicated; the extra slot
    // covers a newly built candidate.
    return ArrayList<PyCandidate>(list.size + 1).apply {
      add(pick); list.forEachIndexed { idx, c -> if (idx != i) add(c) }
    }
  }

  // 上下文词只在焦点未变时有效。
  private fun ngPrev(): String =
    contextWord.takeIf { inputSession.focusToken.isNotEmpty() && inputSession.focusToken == contextWordFocus } ?: ""
}
