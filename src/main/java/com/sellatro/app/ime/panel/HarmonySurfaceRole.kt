/*
 * Surface kinds; in dark mode each picks its border, FLAT and READING none.
 */
package com.sellatro.app.ime.panel

enum class HarmonySurfaceRole {
    KEY, FUNCTION, SPACE, STRIP, FLAT, READING
}
