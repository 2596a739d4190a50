/*
 * Renders the local-learning toggle with an always-visible explanation. Flipping it updates the
 * shared local state that drives the switch.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.LocalLearningPref

class ApplePrivacyLocalRow(
    private val ctx: Context,
    private val local: MutableState<Boolean>,
) {
    // 本地学习：详细说明常驻可见。
    @Composable
    operator fun invoke(settingsSection: ColumnScope) {
        val on = local.value
        ToggleRow(
            "本地学习",
            on,
            description = "输入法会记住你选过的词、纠正过的字，以及你自己的词典、常用短语、说写记录和剪贴板内容，用来把你常用的词排到前面。\n\n这些数据全部留在本机，不会上传到服务器，也和「帮助改进输入法」「公共词库改进」两个开关无关。\n\n关掉后立即停止学习，并清空已经学到的排序偏好；你自己的词典、常用短语、说写记录不受影响，一条都不会删。",
        ) { checked ->
            local.value = checked
            // Persisting inside the callback keeps the stored preference in step with the
            // on-screen switch.
            LocalLearningPref.setEnabled(ctx, checked)
        }
    }

}
