package com.sellatro.app.ime.panel

import java.util.Locale

object PinyinEngine {

    internal var data = PinyinData()

    // 按「编码→词」记录选取 —— 只在那一编码的命中里生效；同词别码不牵连。
    // CodeSel 自带单调 seq(每次 recordSelection 递增) —— 同一毫秒选两次也分得清先后。
    private val selectionFreq = HashMap<String, Int>()
    private val codeSel = HashMap<String, HashMap<String, CodeSel>>()
    private var lastSelTime = 0L   // 墙钟毫秒，保证严格递增
    private var selSeq = 0L

    // 把缓冲区切成音节，只留字表里有读音的，去重
    fun readingsOf(buffer: String): List<String> {
        if (buffer.isEmpty()) return emptyList()
        val s = buffer.lowercase(Locale.ROOT)
        return segment(s).filter { data.chars.containsKey(it) }.distinct()
    }

    fun recordSelection(word: String, code: String = "") {
        if (word.isEmpty()) return
        selectionFreq[word] = (selectionFreq[word] ?: 0) + 1
        // 空 code 只记频，不记那一编码的选取
        if (code.isNotEmpty()) {
            synchronized(codeSel) {
                val r = codeSel.getOrPut(code) { HashMap(2) }.getOrPut(word) { CodeSel() }
                r.count++
                lastSelTime = maxOf(System.currentTimeMillis(), lastSelTime + 1)
                r.time = lastSelTime
                selSeq++
                r.seq = selSeq
                r.fresh = true
                // 全小写拼音码：清掉同码下其他造词记录
                if (code.all { it in 'a'..'z' })
                    // Only lowercase pinyin codes prune here, so at most one composed word
                    // survives per pinyin code; digit codes keep every composed entry.
                    codeSel[code]?.entries?.removeAll { it.key != word && it.value.composed }
            }
        }
        synchronized(cache) { cache.clear() }   // 改学词频 → 旧候选顺序失效
    }

    internal fun selectionCount(word: String): Int = selectionFreq[word] ?: 0

    fun cloudGuarded(text: String, code: String, t9: Boolean): Boolean {
        if (selectedOnCode(code, text)) return true
        return if (t9) text in (data.t9ChatPin[code]?.map { it.first } ?: emptyList()) ||
            (data.personalByDigits[code]?.contains(text) == true) || data.t9Learned[code]?.first == text
        else (data.personalByPy[code]?.contains(text) == true || ctxPick(code) == text)
    }

    fun placeHeadIsSolid(text: String, code: String, t9: Boolean): Boolean {
        if (selectedOnCode(code, text)) return true
        val solid = if (t9) (data.personalByDigits[code]?.contains(text) == true ||
            data.domainByDigits[code]?.any { it.text == text } == true ||
            data.t9Learned[code]?.first == text)
        else (data.personalByPy[code]?.contains(text) == true || data.domainByPy[code]?.any { it.text == text } == true)
        // 无个人/领域证据时，退回看词频
        return solid || (data.wordFreq[text] ?: 0) >= 300
    }

    // 26 键：整串须是全小写、能切成 ≥2 个真音节且切分能拼回原串
    fun placeSpellable26(key: String): Boolean {
        if (key.length < 5 || key.length >= 31) return false
        if (!key.all { it in 'a'..'z' }) return false
        val segs = segment(key)
        // Rejoining the segments catches input that segment drops or alters.
        if (segs.size < 2 || segs.joinToString("") != key || !segs.all { data.syllables.contains(it) }) return false
        return true
    }

    // 造词学习：2~6 个汉字，编码须是纯 T9 数字或纯小写拼音；记一次选取并标为造词
    fun learnComposedWord(word: String, code: String): Boolean {
        if (word.length < 2 || word.length >= 7 ||
            !word.all { it in '\u4E00'..'\u9FFF' || it in '\u3400'..'\u4DBF' }) return false
        val t9 = code.isNotEmpty() && code.all { it in '2'..'9' }
        val eng = code.isNotEmpty() && code.all { it in 'a'..'z' }
        if (!t9 && !eng) return false
        recordSelection(word, code)
        synchronized(codeSel) {
            codeSel[code]?.get(word)?.composed = true
        }
        return true
    }

    // 该编码最近一次选取若是造词，则把它放到首位
    private fun withComposed26(ranked: List<PyCandidate>, full: String): List<PyCandidate> {
        val w = synchronized(codeSel) {
            // The latest pick is found by seq, not time, and it counts only if it was composed; an
            // ordinary later pick hides it.
            codeSel[full]?.entries?.maxByOrNull { it.value.seq }?.takeIf { it.value.composed }?.key
        }
        if (w == null) return ranked
        if (ranked.firstOrNull()?.text == w) return ranked
        val i = ranked.indexOfFirst { it.text == w }
        val out = ArrayList<PyCandidate>(ranked.size + 1)
        // If ranking lacks the composed word, it is added as a candidate that consumes the whole
        // code.
        out.add(if (i >= 0) ranked[i] else PyCandidate(w, full.length))
        ranked.forEachIndexed { index, c -> if (index != i) out.add(c) }
        return out
    }

    // 按上文 + 编码查上次在此语境下选的词
    private fun ctxPick(code: String): String? {
        val prev = learningContextKey()
        return synchronized(ctxCodeLast) { ctxCodeLast["$prev\u0001$code"] }
    }

    // 语境选词若能吃满整串，则提到首位
    private fun withCtxPick26(ranked: List<PyCandidate>, full: String): List<PyCandidate> {
        val w = ctxPick(full) ?: return ranked
        val i = ranked.indexOfFirst { it.text == w }
        // i > 0 skips a word already on top or absent, and the pick must cover the full code.
        if (i > 0 && ranked[i].consume >= full.length) {
            val out = ArrayList<PyCandidate>(ranked.size)
            out.add(ranked[i])
            ranked.forEachIndexed { index, c -> if (index != i) out.add(c) }
            return out
        }
        return ranked
    }
}
