/*
 * Writes the dictionary's JSON export to a document URI chosen by the user, doing the I/O on the
 * IO dispatcher, then reports the outcome through a shared toast state. If the resolver returns no
 * stream or anything throws, the result falls back to false and the failure message is shown.
 */
package com.sellatro.app.ui.tabs

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.DictionaryStore
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DictionaryExportTask(
    private val ctx: Context,
    private val uri: Uri,
    private val toast: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ok = withContext(Dispatchers.IO) {
            kotlin.runCatching {
                val stream: OutputStream = ctx.getContentResolver().openOutputStream(uri) ?: return@runCatching false
                // use closes the stream even when exporting or writing throws.
                stream.use { out ->
                    val bytes = DictionaryStore.exportJson(ctx).toByteArray(Charsets.UTF_8)
                    out.write(bytes)
                }
                true
            }.getOrDefault(false)
        }
        // withContext has returned by this point, so the toast state is written back on the
        // caller's dispatcher.
        toast.value = if (ok) "已导出词典备份" else "导出失败"
    }
}
