/*
 * Lays out a record's detail screen as a vertically scrolling column of cards: the recognized text
 * with a copy link, a content card, an output card, and a delete action. All mutable state is
 * owned by the caller and passed in unchanged, so the child sections read and write the same
 * holders that decide what this column shows.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DS
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.DSSpace
import java.io.File
import kotlinx.coroutines.CoroutineScope

/** 记录详情页主体：原文 + 播放器 + 加工产物（含处理中/结果）+ 操作按钮。 */
@Composable
internal fun RecordDetailBody(
    rawText: String,
    record: DictationRecord,
    ctx: Context,
    sourceCopied: MutableState<Boolean>,
    audio: File,
    playing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    outputTask: MutableState<String>,
    output: MutableState<String>,
    errorMessage: MutableState<String?>,
    outputCopied: MutableState<Boolean>,
    outputSaved: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(top = DSSpace.md, bottom = DSSpace.section),
        verticalArrangement = Arrangement.spacedBy(DSSpace.lg),
        horizontalAlignment = Alignment.Start,
    ) {
        DSCard {
            Text(rawText, color = DS.label, fontSize = DSFont.row)
            // Once clicked, the label switches to the copied text and stays that way while
            // sourceCopied is true, since this composable never resets the flag.
            Text(if (sourceCopied.value) "已复制" else "复制原文",
                modifier = Modifier.padding(top = DSSpace.sm).clickable { copyText(ctx, rawText); sourceCopied.value = true },
                color = DS.accent, fontSize = DSFont.caption)
        }

        DSCard(padding = 0.dp) {
            // This card gets the same busy, output, error and flag holders as the output section
            // below, so any change it makes shows up there on the next recomposition.
            RecordDetailCardContent(
                audio, playing, player, ctx, scope, record, busy,
                outputTask, output, errorMessage, outputCopied, outputSaved,
            )
        }

        // 加工区仅在处理中、有产物或出错时展示
        val hasProcessOutput = busy.value || output.value.isNotEmpty() || errorMessage.value != null
        // For example, with busy false, an empty output and a null error, the card is skipped. Any
        // one of them changing makes the card appear.
        if (hasProcessOutput) {
            DSCard {
                // The section builder returns a lambda that is invoked with this card's scope as
                // its receiver, which places its content inside the card.
                RecordDetailOutputSection(
                    ctx, record, outputTask, output, busy,
                    outputCopied, outputSaved, errorMessage,
                ).invoke(this)
            }
        }

        DSCard(padding = 0.dp) {
            // The delete action gets the record together with onBack, and uses the same
            // invoke-with-receiver pattern as the output section.
            RecordDeleteAction(ctx, record, onBack).invoke(this)
        }
    }
}
