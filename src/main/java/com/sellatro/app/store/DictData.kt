/*
 * Immutable bundle of four lists, each defaulting to empty, so DictData() builds an empty value.
 */
package com.sellatro.app.store

data class DictData(
    val words: List<DictEntry> = emptyList(),
    val rules: List<ReplaceRule> = emptyList(),
    val pending: List<PendingTerm> = emptyList(),
    val contacts: List<String> = emptyList(),
)
