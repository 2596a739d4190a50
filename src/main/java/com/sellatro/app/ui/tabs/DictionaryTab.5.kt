package com.sellatro.app.ui.tabs

import android.annotation.SuppressLint
import android.content.Context
import android.provider.ContactsContract
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

// ════════════════════════════════════════════════════════════════════
// 个人词典
// ════════════════════════════════════════════════════════════════════

@Composable
private fun ConfirmDialog(
    title: String, message: String,
    onDismiss: () -> Unit, onConfirm: () -> Unit,
) {
    // Confirming also dismisses, so the dialog closes after onConfirm runs.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { tx("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { tx("取消") } },
        title = { AppleLabel(title, color = DS.label, fontSize = DSFont.row, fontWeight = FontWeight.SemiBold) },
        text = { AppleLabel(message, color = DS.secondaryLabel, fontSize = DSFont.caption) },
        containerColor = DS.cardBG,
    )
}

/** 读通讯录姓名(需已授予 READ_CONTACTS)。 */
@SuppressLint("Range")
internal fun readContactNames(ctx: Context): List<String> = runCatching {
    // A set merges duplicate names across contacts and keeps first-seen order.
    val out = mutableSetOf<String>()
    // Without READ_CONTACTS the query can throw; runCatching turns that into an empty list.
    val c = ctx.contentResolver.query(
        ContactsContract.Contacts.CONTENT_URI,
        arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null
    )
    c?.use {
        val i = it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
        // A missing column gives -1, leaving the result empty.
        if (i >= 0) while (it.moveToNext()) {
            // Null names become empty before normalizing; names that normalizeContactName maps to
            // null are dropped.
            DictionaryStore.normalizeContactName(it.getString(i)?.trim().orEmpty())?.let(out::add)
        }
    }
    out.toList()
}.getOrDefault(emptyList())
