/*
 * Wraps the pinyin engine's known-word lookup as a plain string predicate.
 */
package com.sellatro.app.voice

import com.sellatro.app.ime.panel.PinyinEngine

internal class AsrKnownWordFilter(private val engine: PinyinEngine) : (String) -> Boolean {
    override fun invoke(word: String): Boolean = engine.isKnownWord(word)
}
