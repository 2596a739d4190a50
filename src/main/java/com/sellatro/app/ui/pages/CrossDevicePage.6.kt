package com.sellatro.app.ui.pages

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

@Composable
private fun RenameDialog(
    initial: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // The field is seeded from initial only on first composition, so later changes to initial do
    // not reset what the user typed.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DS.cardBG,
        title = {
            Text("修改本机名称")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(DSSpace.md),
                horizontalAlignment = Alignment.Start,
            ) {
                AppleLabel(
                    text = "改一个自己认得出来的名字，同账号的其它设备也会看到。",
                    style = DSFont.caption,
                    color = DS.secondaryLabel,
                )
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it.take(64) },
                    placeholder = { Text("例如：小米 14") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val v = value.trim()
                if (v.isEmpty()) {
                    // A blank or whitespace-only name keeps the dialog open. A valid save passes
                    // the trimmed name, and onSave is responsible for closing the dialog.
                    Toast.makeText(ctx, "设备名不能为空", Toast.LENGTH_SHORT).show()
                } else {
                    onSave(v)
                }
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

/**
 * Matching is exact and case-sensitive. Any other value is shown as is.
 */
private fun platformLabel(p: String): String =
    when (p) {
        "android" -> "安卓"
        "ios" -> "iOS"
        "macos" -> "Mac"
        "harmony" -> "鸿蒙"
        else -> p
    }
