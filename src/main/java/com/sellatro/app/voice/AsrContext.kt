/*
 * Recognition request context; every field has a default, so callers set only what applies, and
 * language hints default to zh and en.
 */
package com.sellatro.app.voice

data class AsrContext(
    val task: String = "dictate",
    val bundleName: String = "",
    val contextBefore: String = "",
    val contextAfter: String = "",
    val selectedText: String = "",
    val hotwords: List<String> = emptyList(),
    val recentTexts: List<String> = emptyList(),
    val sceneMode: String = "chat",
    val langHints: List<String> = listOf("zh", "en"),
)
