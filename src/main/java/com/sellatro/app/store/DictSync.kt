/*
 * Works out how to merge a remote dictionary snapshot into the local word and rule lists. plan
 * returns the local keys to delete and the trimmed remote entries to import. It reads no state and
 * performs no writes, so the caller must apply the plan itself.
 */
package com.sellatro.app.store

/**
 * 词典同步合并：按远端逻辑删除标记算出本地该删的条目，并找出可从远端导入的条目。
 * 纯函数。
 */
object DictSync {
    /**
     * 删除：自 [syncedAt] 之后被远端逻辑删除、且本地仍存在的词条/规则。
     * 导入：远端非空、未在本地待删除、也不在本次删除列表中的条目（规则还须本地没有同名 from）。
     */
    fun plan(
        localWords: List<String>,
        localRuleFroms: List<String>,
        remote: DictRemote,
        syncedAt: String,
        pendingRemovedWords: Collection<String>,
        pendingRemovedRules: Collection<String>,
    ): DictSyncPlan {
        // Only tombstoned keys still present locally are kept; a tombstone for a word this device
        // never had is dropped.
        val removeWords = tombstonedSince(remote.wordTombstones, syncedAt).filter { localWords.contains(it) }
        val removeRules = tombstonedSince(remote.ruleTombstones, syncedAt).filter { localRuleFroms.contains(it) }
        val importWords = remote.words.mapNotNull { w ->
            val word = w.word.trim()
            // Unlike rules, words are not checked against localWords, so a word already stored
            // locally still shows up in importWords.
            if (word.isEmpty() || pendingRemovedWords.contains(word) ||
                removeWords.contains(word)) null else w.copy(word = word)
        }
        val importRules = remote.rules.mapNotNull { r ->
            val from = r.from.trim()
            // The rule's to value must be non-empty but is not trimmed, so a to of "  " still
            // passes.
            if (from.isEmpty() || r.to.isEmpty() || localRuleFroms.contains(from) ||
                pendingRemovedRules.contains(from) || removeRules.contains(from)) null
            else r.copy(from = from)
        }
        return DictSyncPlan(removeWords, removeRules, importWords, importRules)
    }

    /** 删除时间晚于 [syncedAt] 的键；从未同步过（空）则一个也不算。 */
    private fun tombstonedSince(tombstones: Map<String, String>, syncedAt: String): List<String> {
        if (syncedAt.isEmpty()) return emptyList()
        // deletedAt and syncedAt are compared as plain strings, and the test is strict, so a
        // tombstone stamped exactly at syncedAt is not counted.
        return tombstones.filterValues { it > syncedAt }.keys.toList()
    }
}
