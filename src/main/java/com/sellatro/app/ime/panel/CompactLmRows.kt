/*
 * Copies a word-count map through a JSONObject into a HashMap, then wraps it by key length.
 */
package com.sellatro.app.ime.panel

import org.json.JSONObject

internal fun compactLmRow(values: Map<String, Int>): Map<String, Int> {
  val jsonOrder = JSONObject()
  val legacy = HashMap<String, Int>(values.size)
  values.forEach { (key, count) ->
    jsonOrder.put(key, count)
  }
  jsonOrder.keys().forEach { key -> legacy[key] = values.getValue(key) }
  // An empty map passes all(), so it becomes a CharLmRow.
  return if (legacy.keys.all { key -> key.length == 1 }) CharLmRow(legacy) else StringLmRow(legacy)
}
