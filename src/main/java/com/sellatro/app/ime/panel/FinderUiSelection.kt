package com.sellatro.app.ime.panel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Compose-observable selection state of the finder panel. */
class FinderUiSelection {
    var tab by mutableStateOf("freq")
    /** Selected rail entry; empty when none. */
    var railSel by mutableStateOf("")
    var strokeMode by mutableStateOf(false)
    /** Selected first stroke, or null. */
    var stroke by mutableStateOf<Int?>(null)

    /**
     * Leaving stroke mode also clears the chosen stroke, so no stroke filter outlives the mode.
     */
    fun resetStroke() { strokeMode = false; stroke = null }
}
