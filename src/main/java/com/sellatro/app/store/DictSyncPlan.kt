/*
 * Carries the result of DictSync.plan: keys to remove locally, with rules keyed by from, and
 * trimmed remote entries to add.
 */
package com.sellatro.app.store

data class DictSyncPlan(
    /** 本地存在、且自上次同步后被远端逻辑删除的词条 word——删掉。 */
    val removeWords: List<String> = emptyList(),
    val removeRules: List<String> = emptyList(),
    /** 远端有、且未被删除的词条——导入本地。 */
    val importWords: List<DictEntry> = emptyList(),
    val importRules: List<ReplaceRule> = emptyList(),
) {
    /**
     * True when all four lists are empty, so the caller has nothing to apply.
     */
    val isEmpty: Boolean
        get() = removeWords.isEmpty() && removeRules.isEmpty() && importWords.isEmpty() && importRules.isEmpty()
}
