/*
 * Two onboarding step screens that are composed into a parent column and drive the flow through
 * state objects the caller owns. SwitchImeStepContent picks its layout from two flags: whether the
 * soft keyboard is showing and whether the active input method is this app's. Both of its exit
 * buttons call advanceStep with 4. FinalStepContent shows permission chips and preference toggles.
 * Each toggle writes its preference and then reads the stored value back into a MutableState. Its
 * start button calls go with 6, and its hint line shows the hint state that is also handed to
 * every helper here.
 */
package com.sellatro.app.ui.pages

import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import com.sellatro.app.store.DictSyncPref
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.LocalLearningPref
import com.sellatro.app.store.MemorySync
import com.sellatro.app.store.MemorySyncPref

@Composable
internal fun ColumnScope.SwitchImeStepContent(
    step: MutableIntState,
    focus: FocusManager,
    softwareKeyboard: SoftwareKeyboardController?,
    swText: MutableState<String>,
    hint: MutableState<String>,

    imeOurs: Boolean,
    kbShown: Boolean,
    inputManager: InputMethodManager,
) {
    // ============ step 3 · 切换到流声（输入框 + 引导反馈） ============
    OnbPageTitle(
        title = "切换到流声",
        subtitle = "点下面的输入框调出键盘，\n点右下角的键盘图标，选「流声输入法」。",
    )

    // The tick is created on every composition, but only the keyboard-hidden branch passes it on,
    // to the demo.
    val cycle = rememberOnbTick(ONB_IME_LOOP)
    // While the keyboard is up, the weighted Spacer takes the free height, so the field and
    // buttons below sit just above the keyboard.
    if (kbShown) {
        // 键盘已弹出：留出空间；尚未切到流声时提示切换方法
        Spacer(modifier = Modifier.weight(1f))
        // The switching hint appears only while the keyboard is up and another input method is
        // still active. Once imeOurs turns true, the success row replaces it.
        if (!imeOurs) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = DSSpace.sm)
                    .background(DS.cardBG, RoundedCornerShape(16.dp))
                    .padding(DSSpace.md),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppleIcon(Icons.Outlined.Keyboard, null, Modifier.size(18.dp), DS.label)
                AppleLabel(
                    text = "点屏幕右下角的键盘图标，或点「选择输入法」，在列表里选「流声输入法」",
                    style = DSFont.caption,
                    color = DS.label,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    } else {
        // The weight(1f) makes the demo fill the space the Spacer would take in the other branch,
        // so the field below stays in the same place.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(vertical = DSSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            ImeSwitchStepDemo(cycle, imeOurs)
        }
    }

    // 成功指示（流声已启用时）
    if (imeOurs) {
        // Success is shown in both keyboard states, because this check does not depend on kbShown.
        OnbSuccessRow(text = "已切换到流声")
    }

    // 测试输入框 + 选择输入法按钮
    if (!imeOurs || kbShown) {
        // The row is hidden only when imeOurs is true and the keyboard is down. In that case the
        // screen is just the title, demo, success row and next button.
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = DSSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // The typed text lives in the caller's swText, so it survives recomposition and
                // step changes. Nothing in this file reads it.
                OnbPillField(
                    value = swText.value,
                    onValueChange = { swText.value = it },
                    hint = "点这里，调出键盘",
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DS.cardBG, RoundedCornerShape(28.dp))
                        .semantics { contentDescription = "切换输入法练习输入框" },
                )
            }
            // showInputMethodPicker opens the system chooser directly. This button is an
            // alternative to the keyboard icon named in the hint, and it is dropped once our input
            // method is active.
            if (!imeOurs) {
                AppleLabel(
                    text = "选择输入法",
                    style = DSFont.caption,
                    color = DS.label,
                    weight = FontWeight.Medium,
                    modifier = Modifier
                        .height(56.dp)
                        .background(DS.cardBG, RoundedCornerShape(28.dp))
                        .clickable { inputManager.showInputMethodPicker() }
                        .wrapContentHeight()
                        .padding(horizontal = 16.dp),
                )
            }
        }
    }

    // Three cases: ours gives "next"; not ours with the keyboard hidden gives "later"; not ours
    // with the keyboard shown gives no button. In the last case the user has to switch or dismiss
    // the keyboard first. Both buttons go to step 4, so skipping does not block onboarding.
    if (imeOurs) {
        OnbInkButton(
            text = "下一步",
            onClick = { advanceStep(4, focus, softwareKeyboard, step, hint) },
        )
    } else if (!kbShown) {
        OnbLinkButton(
            text = "稍后再切",
            onClick = { advanceStep(4, focus, softwareKeyboard, step, hint) },
        )
    }
}

/**
 * 引导最后一步：权限芯片、常用开关、更多选项与开始按钮。
 */
@Composable
internal fun ColumnScope.FinalStepContent(
    focus: FocusManager,
    softwareKeyboard: SoftwareKeyboardController?,
    step: MutableIntState,
    moreOpen: MutableState<Boolean>,
    micGranted: Boolean,
    micDenied: MutableState<Boolean>,
    ctx: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    imeEnabled: Boolean,
    notifications: Boolean,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    hint: MutableState<String>,
    learnOn: MutableState<Boolean>,
    dictSyncOn: MutableState<Boolean>,
    memSyncOn: MutableState<Boolean>,
    contextOn: MutableState<Boolean>,
    crossDevice: MutableState<Boolean>,
    livePreview: MutableState<Boolean>,
    improveOn: MutableState<Boolean>
) {
    // Only this inner column scrolls. The start button after it stays outside, so it is always
    // visible under the weighted area.
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(bottom = DSSpace.md)
    ) {
    OnbPageTitle("最后一步", "按需开启，之后可在设置里随时改。")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
        verticalAlignment = Alignment.Top
    ) {
        // The click lambdas are wrapped in remember, so a chip gets the same lambda instance
        // across recompositions as long as the listed keys don't change.
        OnbChip(
            "麦克风",
            micGranted,
            remember(micDenied, ctx, micPermission) { { requestMic(micPermission, micDenied, ctx, hint) } }
        )
        OnbChip(
            "流声键盘",
            imeEnabled,
            remember(ctx) { { openImeSettings(ctx, hint) } }
        )
        OnbChip(
            "通知",
            notifications,
            remember(notificationPermission, ctx) { { requestNotifications(notificationPermission, ctx, hint) } }
        )
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 22.dp)
            .background(DS.cardBG, RoundedCornerShape(22.dp))
    ) {
        // The tile shows learnOn.value, not the preference, so it is correct only because the
        // click handler copies the stored value back after writing.
        OnbCheckRow(
            "越用越懂你",
            "在本机学习你常说的词，不上传",
            learnOn.value,
            remember(ctx) {
                {
                    LocalLearningPref.setEnabled(ctx, !learnOn.value)
                    // Reading back from LocalLearningPref keeps the UI equal to what was stored,
                    // even if the write did not take the negated value.
                    learnOn.value = LocalLearningPref.enabled(ctx)
                }
            }
        )
        OnbRowDivider()
        // The single tile stands for two preferences. Example: dictionary on and memory off gives
        // cloudOn false. A tap then computes next = !(true && false) = true and turns both on.
        val cloudOn = dictSyncOn.value && memSyncOn.value
        OnbCheckRow(
            "云端备份",
            "词典和输入习惯备份到云端，换机不丢",
            cloudOn,
            remember(ctx) {
                {
                    // 两项都开时全关，否则全开；开启后立即拉取一次。
                    val next = !(dictSyncOn.value && memSyncOn.value)
                    DictSyncPref.setEnabled(ctx, next)
                    MemorySyncPref.setEnabled(ctx, next)
                    // Both states are refreshed from storage, not from next, so the tile reflects
                    // whatever each preference actually holds.
                    dictSyncOn.value = DictSyncPref.enabled(ctx)
                    memSyncOn.value = MemorySyncPref.enabled(ctx)
                    // The pull runs only when switching on. Turning backup off never triggers it.
                    if (next) MemorySync.forcePull(ctx)
                }
            }
        )
        OnbRowDivider()
        OnbCheckRow(
            "参考前文润色",
            "前文会发给润色服务，回复更连贯",
            contextOn.value,
            remember(ctx) {
                {
                    // Same write-then-read-back pattern as the learning toggle, stored through
                    // Experiments.
                    Experiments.setBackgroundContext(ctx, !contextOn.value)
                    contextOn.value = Experiments.backgroundContext(ctx)
                }
            }
        )
    }

    // The label text uses the value read here, while the click flips the state itself. That flip
    // recomposes both the label and the card below.
    val moreOpenState = moreOpen.value
    AppleLabel(
        text = if (moreOpenState) "收起" else "更多选项",
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clickable { moreOpen.value = !moreOpen.value }
            .wrapContentHeight(),
        color = DS.secondaryLabel,
        fontSize = DSFont.caption,
        textAlign = TextAlign.Center
    )
    // The options card writes through the three state objects passed in, so their values stay with
    // the caller even after the card collapses.
    AnimatedVisibility(visible = moreOpen.value) {
        OnboardingOptionsCard(
            ctx = ctx,
            crossDevice = crossDevice,
            livePreview = livePreview,
            improveOn = improveOn
        )
    }

    // Shows the current hint, the same state object given to requestMic, openImeSettings,
    // requestNotifications and go.
    OnbHint(hint.value)
    }

    // Unlike the step-3 buttons, this one calls go with target 6. It sits below the scrolling
    // column, so it is never scrolled out of view.
    OnbInkButton(
        text = "开始使用",
        onClick = remember(focus, softwareKeyboard, step) { { go(focus, softwareKeyboard, step, hint, 6) } }
    )
}
