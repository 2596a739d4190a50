package com.sellatro.app.ime.panel

/** 单个候选项及其携带的展示/行为标记。 */
data class PyCandidate(val text: String, val consume: Int, val pred: Boolean = false,
                       val emojiTrigger: String? = null, val corrected: Boolean = false,
                       val phrase: Boolean = false, val numUpper: Boolean = false,
                       val en: Boolean = false, val cloud: Boolean = false,
                       val cloudOk: Boolean = false, val assoc: Boolean = false,
                       val smartInsert: String? = null, val smartTrigger: String? = null)
