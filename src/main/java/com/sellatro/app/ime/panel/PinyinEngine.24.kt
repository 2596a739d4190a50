package com.sellatro.app.ime.panel

import android.util.Log

object PinyinEngine {

    /** 全碼詞庫是否已載入完。*/
    @Volatile
    private var fullLoaded = false
    @Volatile
    private var residential: ResidentialLayer? = null
    @Volatile
    internal var residentialOff = false
    private val data = PinyinData()
    @Volatile
    private var residentialExtra: Map<String, List<String>> = emptyMap() // 補充小區名表
    @Volatile
    private var brandWords: Set<String> = emptySet()   // 品牌詞集

    private fun loadResidentialExtra(src: AssetSource) {
        val m = HashMap<String, MutableList<String>>()
        runCatching {
            src.open("pinyin_residential_extra.tsv").bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    if (line.isBlank() || line.startsWith("#")) return@forEach
                    val f = line.split('\t')
                    if (f.size < 2) return@forEach
                    val w = f[0].trim()
                    // Spaced syllables are joined, so "a b" becomes "ab".
                    val py = f[1].trim().split(' ').filter { it.isNotEmpty() }.joinToString("")
                    // Names shorter than three characters, or with anything outside the two CJK
                    // ranges, are skipped.
                    if (w.length < 3 || w.any { !(it in '\u4e00'..'\u9fff' || it in '\u3400'..'\u4dbf') }) {
                        return@forEach
                    }
                    if (py.isEmpty() || py.any { it !in 'a'..'z' }) return@forEach
                    m.getOrPut(PinyinData.lettersToDigits(py)) { ArrayList(1) }.let {
                        if (w !in it) it.add(w)
                    }
                }
            }
        }.onFailure { Log.w("PinyinEngine", "补充小区名表读不了", it) }
        // The map is published once after reading; if reading fails, rows read so far are kept.
        residentialExtra = m
    }

    // 按數字碼查小區名：手補表在前，OSM 結果去重後接在後面；字面拼碼時只留讀得通的
    private fun residentialAt(key: String, t9: Boolean): List<String> {
        if (residentialOff || key.length < 4) return emptyList()
        val seq = if (t9) key else PinyinData.lettersToDigits(key)
        // The mapping must keep one digit per letter and yield only 2–9, otherwise there is no
        // lookup.
        if (seq.length != key.length || seq.any { it !in '2'..'9' }) return emptyList()
        val extra = residentialExtra[seq].orEmpty()
        val osm = residential?.lookup(seq).orEmpty()
        var hits = if (extra.isEmpty()) osm else extra + osm.filter { it !in extra } // 手補放前，OSM 去重接後
        if (!t9) hits = hits.filter { readsAs(it, 0, key, 0) }
        return hits
    }

    /** 字面拼碼時小區名要照字母拼得完整才收。*/
    private fun readsAs(word: String, wi: Int, key: String, ki: Int): Boolean {
        if (wi == word.length) return ki == key.length
        val rs = data.charReadings[word[wi]]
        // A character with no known reading is accepted if at least one key letter remains for
        // each remaining character; the rest is not checked.
        if (rs.isNullOrEmpty()) return key.length - ki >= word.length - wi
        for (r in rs) if (key.startsWith(r, ki) && readsAs(word, wi + 1, key, ki + r.length)) return true
        return false
    }

    /** 把小區名併進候選列表：首位是弱候選、前段又沒有同字數的有頻對手時，首個小區名頂到首位；
     *  其餘小區名排在前段之後（前 8 位內已有的不動）。*/
    private fun withResidential(
        out: List<PyCandidate>, key: String, t9: Boolean
    ): List<PyCandidate> {
        // Before the full lexicon is loaded, the list is returned unchanged.
        if (out.isEmpty() || !fullLoaded) return out
        val res = residentialAt(key, t9)
        if (res.isEmpty()) return out
        val lst = out.toMutableList()
        var at = minOf(8, lst.size)
        val headContrast = lst[0].let { a ->
            if (t9) t9HeadMarked(a.text, key)
            else selectedOnCode(key, a.text) ||
                data.personalByPy[key]?.contains(a.text) == true ||
                data.domainByPy[key]?.any { it.text == a.text } == true
        }
        val headScored = if (t9) {
            data.t9Fast[key].orEmpty().any { it.word == lst[0].text } ||
                data.t9ChatPin[key].orEmpty().any { it.first == lst[0].text } ||
                fullCodeLexiconWords(key).contains(lst[0].text)
        } else data.words[key]?.contains(lst[0].text) == true
        val headWeak = lst[0].let { it.text.length >= 2 && it.emojiTrigger == null && !it.phrase &&
            !it.cloud && !it.en && !headContrast && !headScored &&
            freqOf(it.text) <= 0 && !data.hotFreq.containsKey(it.text) &&
            it.text != res[0] }
        // 同碼同字數另一個有詞頻的詞已在前段就不搶首位
        val resTop = res[0]
        val resRival = lst.take(at).any {
            it.text != resTop && it.text.length == resTop.length &&
            it.consume >= key.length && (freqOf(it.text) > 0 || data.hotFreq.containsKey(it.text)) }
        if (headWeak && !resRival) {
            val hd = lst.indexOfFirst { it.text == resTop }
            // If the name is not among the candidates yet, it is made new, consuming the whole
            // key.
            val r0 = if (hd >= 0) lst.removeAt(hd) else PyCandidate(resTop, key.length)
            // The list grew by one, so the front-section bound is recomputed.
            lst.add(0, r0); at = minOf(8, lst.size)
        }
        for (w in res) {
            val i = lst.indexOfFirst { it.text == w }
            if (i >= 0 && i < at) continue
            val c = if (i >= 0) lst.removeAt(i) else PyCandidate(w, key.length)
            // Each name missing from the front section goes in right after it, and `at` grows so
            // later names keep their order in `res`.
            lst.add(minOf(at, lst.size), c)
            at++
        }
        return lst
    }

    /** 單元測試用。 */
    internal fun isBrandWordForTest(w: String): Boolean = w in brandWords

}
