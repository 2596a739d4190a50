/*
 * Outcome of an add: stored, rejected as duplicate, or rejected as empty.
 */
package com.sellatro.app.store

enum class AddResult { ADDED, DUPLICATE, EMPTY }
