/*
 * Installs a tap detector only while the brand is shown; when it is hidden, the function returns
 * at once and taps go unhandled.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// 品牌块：显示时短点给出反馈并打开 App
internal suspend fun PointerInputScope.topBarTapGesture(
  brandShown: Boolean, tapFeedback: () -> Unit, onOpenApp: () -> Unit
) {
  if (brandShown) detectTapGestures(onTap = { tapFeedback(); onOpenApp() })
}
