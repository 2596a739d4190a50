/*
 * Renders one switch for returning to the original app, keeping the MutableState the caller owns
 * and the AppleAudioPrefs flag in step on each change.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.AppleAudioPrefs

internal class AppleExperimentsHostReturnSection(
    private val ctx: Context,
    private val returnToHost: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        experimentRow("自动回到原 App", returnToHost.value,
            onChange = { returnToHost.value = it; AppleAudioPrefs.setReturnToHost(ctx, it) }
        )
    }
}
