/*
 * Holds one page of DictationRecord items alongside an Int total.
 */
package com.sellatro.app.store

data class RecordPage(val total: Int, val items: List<DictationRecord>)
