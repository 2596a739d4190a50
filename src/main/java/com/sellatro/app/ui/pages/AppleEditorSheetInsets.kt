package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable

/** Window insets for editor sheet content: the navigation bars only. */
@Composable
internal fun AppleEditorSheetInsets(): WindowInsets = WindowInsets.navigationBars
