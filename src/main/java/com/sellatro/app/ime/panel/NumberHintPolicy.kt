/*
 * Decides whether a typed key grows the current numeric run and whether that run, at the end of
 * the host text, may be replaced. extend returns the grown run or null. canReplace refuses
 * whenever the run would cut into a longer number.
 */
package com.sellatro.app.ime.panel

object NumberHintPolicy {
    fun extend(
        run: String,
        ch: String,
        preceding: Char?,
        nineGrid: Boolean,
        numberPage: Boolean,
        hadComposing: Boolean,
    ): String? {
        if (hadComposing) return null
        if (ch.length != 1) return null
        val digit = ch[0] in '0'..'9'
        val decimal = ch == "."
        if (!digit && !decimal) return null
        // 九宫格仅在数字页延续；其他键盘不以小数点开头
        if (nineGrid) {
            if (!numberPage) return null
        } else if (decimal && run.isEmpty()) return null
        return run + ch
    }

    fun canReplace(hostTail: String, run: String): Boolean {
        if (run.isEmpty() || !hostTail.endsWith(run)) return false
        // The run must be the whole tail or follow a non-digit, non-dot character. With run "12",
        // the tail "a12" passes but "3.12" fails.
        return hostTail.length == run.length ||
            (hostTail[hostTail.length - run.length - 1] !in '0'..'9' &&
                hostTail[hostTail.length - run.length - 1] != '.')
    }
}
