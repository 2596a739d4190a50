package com.sellatro.app.voice

/**
 * Per-session context for transcription and rewriting.
 *   - bundleName/contextBefore/contextAfter/selectedText: input context (may be empty)
 *   - dictionaryHints: user's glossary terms
 *   - correctionRules: user "wrong -> right" replacement rules
 *   - targetLang: translation target ("" = plain dictation)
 *   - polishFormat / zhVariant / enVariant: how the final text is cleaned up
 *   - dialect / dialectOutput: spoken dialect and the form of the output
 */
data class RewriteContext(
    val bundleName: String = "",
    val contextBefore: String = "",
    val contextAfter: String = "",
    val selectedText: String = "",
    val dictionaryHints: List<String> = emptyList(),
    val correctionRules: List<Pair<String, String>> = emptyList(),  // from (wrong) -> to (right)
    val targetLang: String = "",
    val polishFormat: String = "newline",
    val zhVariant: String = "zh-CN",
    val enVariant: String = "en-US",
    val dialect: String = "auto",
    val dialectOutput: String = "mandarin",
)
