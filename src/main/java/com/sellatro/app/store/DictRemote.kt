package com.sellatro.app.store

/**
 * 云上词典：账号 words/rules 快照 + 逻辑删除标记。
 */
data class DictRemote(
    val words: List<DictEntry> = emptyList(),
    val rules: List<ReplaceRule> = emptyList(),
    /** 被逻辑删除的词条 word → deletedAt。 */
    val wordTombstones: Map<String, String> = emptyMap(),
    /** 被逻辑删除的规则 from → deletedAt。 */
    val ruleTombstones: Map<String, String> = emptyMap(),
)
