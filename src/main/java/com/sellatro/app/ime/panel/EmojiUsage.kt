package com.sellatro.app.ime.panel

/**
 * A single emoji's usage record.
 *
 *  - [emoji]:  the actual codepoint string
 *  - [count]:  number of recorded uses
 *  - [last]:   timestamp of the most recent use
 */
data class EmojiUsage(val trigger: String, val emoji: String, val count: Int, val last: Long)
