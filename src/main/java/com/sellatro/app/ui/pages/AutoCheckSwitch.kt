/*
 * Ties the automatic update-check toggle to both an in-memory Compose state and the persisted
 * update preference.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.sellatro.app.store.UpdatePref
import com.sellatro.app.ui.theme.DS

@Composable
internal fun AutoCheckSwitch(ctx: Context, autoCheck: MutableState<Boolean>) {
    AppleSwitch(
        checked = autoCheck.value,
        onCheckedChange = { autoCheck.value = it; UpdatePref.setAutoCheck(ctx, it) },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = DS.accent,
            checkedBorderColor = DS.accent,
        ),
    )
}
