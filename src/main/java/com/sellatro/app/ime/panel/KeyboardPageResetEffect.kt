/*
 * When this composable leaves composition, it switches the keyboard page back to LETTERS; the Unit
 * key never restarts the effect.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
fun KeyboardPageResetEffect(state: PinyinState) { DisposableEffect(Unit) { onDispose { state.changeKeyboardPage(KeyboardPage.LETTERS) } } }
