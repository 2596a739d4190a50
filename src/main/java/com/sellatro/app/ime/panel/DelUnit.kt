/*
 * Removed text paired with the composing text before removal, which may be null.
 */
package com.sellatro.app.ime.panel

internal class DelUnit(val text: String, val composingBefore: String?)
