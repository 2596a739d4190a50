/*
 * Downloads the found update on the IO dispatcher, mirroring progress into dlDone and dlTotal,
 * then clears downloading and either installs the file or reports a failed check.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.UpdateCheck
import com.sellatro.app.store.UpdateClient
import com.sellatro.app.store.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadAndInstall(
    ctx: Context, found: UpdateInfo,
    dlDone: MutableLongState, dlTotal: MutableLongState,
    downloading: MutableState<Boolean>, result: MutableState<UpdateCheck?>,
) {
    val apk = withContext(Dispatchers.IO) {
        UpdateClient.download(ctx, found) { done, total -> dlDone.longValue = done; dlTotal.longValue = total }
    }
    downloading.value = false
    // A null result from download counts as failure and is stored in result as UpdateCheck.Failed.
    if (apk != null) UpdateClient.install(ctx, apk)
    else result.value = UpdateCheck.Failed("下载失败")
}
