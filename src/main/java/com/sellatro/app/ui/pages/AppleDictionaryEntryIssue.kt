/*
 * Names three kinds of problem a dictionary entry can be flagged with.
 */
package com.sellatro.app.ui.pages

enum class AppleDictionaryEntryIssue {
    EMPTY,
    TOO_LONG,
    SELF_TRIGGER,
}
