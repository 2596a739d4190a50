/*
 * Loads every keyboard learning entry and returns only how many there are.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.KeyboardLearningStore

suspend fun keyboardLearningCount(ctx: Context): Int = KeyboardLearningStore.load(ctx).size
