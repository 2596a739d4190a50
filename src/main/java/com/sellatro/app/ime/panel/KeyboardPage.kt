/*
 * Lists the four pages the keyboard panel can switch between.
 */
package com.sellatro.app.ime.panel

enum class KeyboardPage { LETTERS, NUMBERS, SYMBOLS, EMOJI }
