/*
 * Runs UpdateClient.check on the IO dispatcher and publishes its outcome to the caller's states.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableState
import com.sellatro.app.store.UpdateCheck
import com.sellatro.app.store.UpdateClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkForUpdate(result: MutableState<UpdateCheck?>, checking: MutableState<Boolean>) {
    result.value = withContext(Dispatchers.IO) { UpdateClient.check() }
    // checking is cleared only after result is assigned.
    checking.value = false
}
