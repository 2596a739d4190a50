/*
 * Outcome of an update check: up to date, update found with its UpdateInfo, or failed with a
 * reason.
 */
package com.sellatro.app.store

sealed interface UpdateCheck { data object UpToDate : UpdateCheck; data class Found(val info: UpdateInfo) : UpdateCheck; data class Failed(val reason: String) : UpdateCheck }
