/*
 * Lists the outcomes a finished clipboard delete gesture can report.
 */
package com.sellatro.app.ime.panel

enum class ClipboardDeleteAction {
    NONE,
    TAP,
    CLEAR,
    RESTORE,
}
