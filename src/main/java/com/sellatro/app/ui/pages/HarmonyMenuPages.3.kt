package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DialectPref
import com.sellatro.app.ui.theme.DSSpace

val FORMAT_OPTIONS = listOf("newline" to "智能分段", "plain" to "无换行")

/** 保存某项偏好：先写本地，已登录时再 best-effort 在后台线程推云端，失败忽略。*/
fun saveAccountPref(ctx: Context, key: String, value: String, writeLocal: () -> Unit) {
    writeLocal()
    val token = AccountStore.token(ctx)
    // An empty token means signed out, so only the local write happens.
    if (token.isEmpty()) return
    // Runs off the calling thread. runCatching drops any failure with no retry, so the cloud copy
    // can lag the local one.
    Thread { runCatching { AuthClient.setPref(token, key, value) } }.start()
}

/** 数据驱动下拉（DropdownPicker）：options 是 (存储值, 显示名)。 */
@Composable
fun LabeledDropdown(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // A stored value missing from options is shown raw. The reverse lookup maps a label back to
    // the first option carrying it, so duplicate labels always pick the first value, and an
    // unknown label is ignored.
    DropdownPicker(
        options.map { it.second },
        options.firstOrNull { it.first == selected }?.second ?: selected,
        { label ->
            options.firstOrNull { it.second == label }?.let { onSelect(it.first) }
        },
    )
}

/** 方言页：国语/粤语互斥子项。 */
@Composable
internal fun DialectPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Read once and kept by remember. Later changes come only from these clicks.
    var mode by remember { mutableStateOf(DialectPref.get(ctx)) }
    PageScaffold(title = "常用口音 / 方言", onBack = onBack) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SettingsSection(
                description = "按你的口音识别，输出自然的普通话；粤语会切换到粤语识别。",
                content = {
                    AppCard {
                        SettingItem(label = "国语 [普通话] · Mandarin", subLabel = "英文、中英文、国语输出") {
                            val sel = mode == "mandarin"
                            // The writeLocal lambda is empty because DialectPref.set just above
                            // already wrote locally. Picking "mandarin" unchecks "cantonese" through the
                            // shared mode.
                            RoundCheckbox(checked = sel, onClick = {
                                mode = "mandarin"
                                DialectPref.set(ctx, "mandarin")
                                saveAccountPref(ctx, DialectPref.KEY, "mandarin") {}
                            })
                        }
                        SettingItem(label = "粤语 [广东话] · Cantonese", subLabel = "粤语、英文、中英文输出") {
                            val sel = mode == "cantonese"
                            RoundCheckbox(checked = sel, onClick = {
                                mode = "cantonese"
                                DialectPref.set(ctx, "cantonese")
                                saveAccountPref(ctx, DialectPref.KEY, "cantonese") {}
                            })
                        }
                    }
                },
            )
        }
    }
}

/** 界面语言页。 */
@Composable
internal fun InterfaceLanguagePage(onBack: () -> Unit) {
    PageScaffold(title = "界面语言", onBack = onBack) {
        EmptyStateText("暂不可用")
    }
}
