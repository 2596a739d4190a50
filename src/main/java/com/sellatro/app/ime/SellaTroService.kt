/*
 * Runs an input method whose panel is a Compose view, keeping it in step with whichever host field
 * has focus. The service is its own lifecycle, view-model and saved-state owner and moves that
 * lifecycle through CREATED, RESUMED and DESTROYED. Editor callbacks refresh Compose state, the
 * voice controller and a pinyin input session. Physical keys go first to the voice hotkey, then to
 * the hardware keyboard logic, then to pinyin backspace. Panel visibility combines the system
 * decision with the hotkey flag and hardware-keyboard mode, and the finish and destroy callbacks
 * stop voice and flush memory.
 */
package com.sellatro.app.ime

import android.hardware.input.InputManager
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.sellatro.app.core.TextEditor
import com.sellatro.app.ime.panel.KeyboardPanel
import com.sellatro.app.ime.panel.PinyinBridge
import com.sellatro.app.ime.panel.PinyinEngine
import com.sellatro.app.ime.panel.T9LmLoader
import com.sellatro.app.ime.panel.TypedMemory
import com.sellatro.app.store.CrossDeviceClipSync
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.HardVoiceHotkeyPref
import com.sellatro.app.store.MemorySync
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.voice.VoiceController

/** 语音键盘输入法：跟踪当前挂载的宿主输入框(EditorInfo)，驱动语音控制器与键盘面板。 */
class SellaTroService : InputMethodService(), LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    /**
     * Assigned in onCreate, so any callback that reads it earlier would throw.
     */
    private lateinit var voice: VoiceController
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    /**
     * Its restore must run while the lifecycle is still INITIALIZED, which is why onCreate calls
     * performRestore before anything else.
     */
    private val savedStateController = SavedStateRegistryController.create(this)

    // 当前宿主输入框的回车动作，键盘据此摆回车键。
    private val editorActionState = mutableIntStateOf(0)
    // 宿主框是否只收拉丁文。
    private val latinOnlyState = mutableStateOf(false)
    // 当前宿主包名。
    private val hostPackageState = mutableStateOf("")
    // 每次 onStartInputView 递增，用于区分输入框会话。
    private val editorEpochState = mutableIntStateOf(0)
    /**
     * Counts selection updates within the current field session. refreshEditorTraits resets it to
     * 0 and onUpdateSelection increments it.
     */
    private var sessionRevision = 0L
    /**
     * The token and sensitivity last published to PinyinEngine, reused by onUpdateSelection so
     * that only the revision changes between updates.
     */
    private var lastSessionFocusToken = ""
    private var lastSessionSensitive = true

    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val viewModelStore: ViewModelStore get() = store
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    /**
     * Restore comes before super.onCreate and the CREATED transition. After that, the voice
     * controller and the pinyin, language-model, ranking and clip-sync helpers are started.
     */
    override fun onCreate() {
        savedStateController.performRestore(null)
        super.onCreate()
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        voice = VoiceController(applicationContext)
        PinyinEngine.warmUp(applicationContext)
        T9LmLoader.attach(applicationContext)
        PersonalRankTrainer.buildVoiceIndex(applicationContext)
        // The lambda is evaluated on each call, so it reports the password state of whichever
        // field is current at that moment, with no field counted as inputType 0.
        CrossDeviceClipSync.attach(this) { EditorTraits.isPassword(currentInputEditorInfo?.inputType ?: 0) }
        // 物理键盘插拔/变化 → 重判是否仍有物理键盘。
        getSystemService(InputManager::class.java)?.registerInputDeviceListener(inputDeviceListener, Handler(mainLooper))
    }

    // 输入设备变化回调(插上/拔下/变更)。
    private val inputDeviceListener = object : InputManager.InputDeviceListener {
        // Only a change or a removal can end hardware mode. An addition never does.
        override fun onInputDeviceAdded(deviceId: Int) {}
        override fun onInputDeviceChanged(deviceId: Int) { exitHardIfNoKeyboard() }
        override fun onInputDeviceRemoved(deviceId: Int) { exitHardIfNoKeyboard() }
    }

    // 已没有物理字母键盘 → 退出硬键盘态并重判键盘面板显示。
    private fun exitHardIfNoKeyboard() {
        if (!HardKeyboard.active) return
        // Scans every input device for a non-virtual alphabetic keyboard. An id that no longer
        // resolves to a device counts as absent.
        val hasPhysical = InputDevice.getDeviceIds().any { id ->
            InputDevice.getDevice(id)?.let { !it.isVirtual && it.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC } == true
        }
        if (!hasPhysical) { HardKeyboard.reset(); updateInputViewShown() }
    }

    // 此输入框是否让物理键盘直接输入：数字/电话/日期时间类、密码框、网址与邮箱框。
    private fun hardKeyBypass(inputType: Int): Boolean {
        // Example: TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_URI (0x11) has class 0x1 and variation
        // 0x10, so it reaches the else branch and returns true. Plain TYPE_CLASS_TEXT (0x1)
        // returns false unless EditorTraits.isPassword accepts it.
        val cls = inputType and InputType.TYPE_MASK_CLASS
        return when (cls) {
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME -> true
            else -> {
                // This check runs for every class other than number, phone and datetime, not only
                // for the text class.
                if (EditorTraits.isPassword(inputType)) return true
                val variation = inputType and InputType.TYPE_MASK_VARIATION
                cls == InputType.TYPE_CLASS_TEXT &&
                    (variation == InputType.TYPE_TEXT_VARIATION_URI ||
                        variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
                        variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
            }
        }
    }

    // 语音热键触发后强制显示键盘面板。
    private var showForHotkey = false
    /**
     * Recomputes visibility first and asks the system to show the panel only if it is still hidden
     * afterwards.
     */
    private fun showForHardKey() { updateInputViewShown(); if (!isInputViewShown) requestShowSelf(0) }

    // 禁用全屏扩展模式，面板始终位于屏幕底部。
    override fun onEvaluateFullscreenMode() = false

    /**
     * The owners are installed on both the IME window's decor view and the ComposeView. The state
     * holders are read inside setContent, so writes from refreshEditorTraits and onStartInputView
     * recompose the panel.
     */
    override fun onCreateInputView(): View {
        // 把 LifecycleOwner/ViewModelStoreOwner/SavedStateRegistryOwner 装到 decor 与 ComposeView，Compose 依赖它们。
        window?.window?.decorView?.let { dv ->
            dv.setViewTreeLifecycleOwner(this)
            dv.setViewTreeViewModelStoreOwner(this)
            dv.setViewTreeSavedStateRegistryOwner(this)
        }
        return ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@SellaTroService)
            setViewTreeViewModelStoreOwner(this@SellaTroService)
            setViewTreeSavedStateRegistryOwner(this@SellaTroService)
            setContent {
                // 保留宿主密度，但把 fontScale 固定为 1，使面板尺寸不随系统字体缩放变化。
                val hostDensity = androidx.compose.ui.platform.LocalDensity.current
                androidx.compose.runtime.CompositionLocalProvider(
                    androidx.compose.ui.platform.LocalDensity provides androidx.compose.ui.unit.Density(hostDensity.density, fontScale = 1f),
                    content = {
                KeyboardPanel(
                    voice = voice,
                    onShowIme = { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker() },
                    onHideIme = { requestHideSelf(0) },   // 收起键盘
                    onSetNavBarColor = { color, dark -> setNavigationBarColor(color, dark) },   // 导航栏染色
                    editorAction = editorActionState.intValue,                                  // 回车键动作
                    latinOnly = latinOnlyState.value,                                           // 仅拉丁文输入框
                    hostPackage = hostPackageState.value,                                       // 宿主包名
                    editorEpoch = editorEpochState.intValue                                     // 输入框会话计数
                )
                    }
                )
            }
            // Reaching RESUMED here lets the panel compose once attached. onStartInputView sets
            // the same state again on each view start.
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }
    }

    /** 把底部导航栏染成面板底色，并按面板明暗切换导航栏图标色。窗口未就绪时不做任何事。 */
    private fun setNavigationBarColor(color: Int, lightNavigationBar: Boolean) {
        val window = window?.window ?: return
        window.navigationBarColor = color
        // Q+ 关闭系统导航栏对比度强化，使面板色完整铺满导航栏区域。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.isNavigationBarContrastEnforced = false
        // A true value gives dark navigation icons, suited to a light panel colour.
        WindowInsetsControllerCompat(window, window.decorView)
            .isAppearanceLightNavigationBars = lightNavigationBar
    }

    /**
     * Runs for every new input, even when the panel is not shown. It refreshes field traits and
     * reloads the hotkey preference.
     */
    override fun onStartInput(info: EditorInfo?, restarting: Boolean) {
        super.onStartInput(info, restarting)
        refreshEditorTraits(info)
        HardVoiceKey.hotkey = HardVoiceHotkeyPref.get(this)
    }

    // 每次进入输入框都刷新宿主旗标与输入会话，使回车键与宿主信息对齐当前焦点框。
    private fun refreshEditorTraits(info: EditorInfo?) {
        val ei = info ?: currentInputEditorInfo   // 部分回调传 null，兜底取当前
        val action = EditorTraits.actionOf(ei?.imeOptions ?: 0)
        editorActionState.intValue = action
        latinOnlyState.value = EditorTraits.latinOnly(ei?.inputType ?: 0)
        val host = ei?.packageName ?: ""
        hostPackageState.value = host
        // The voice controller gets the host package and a scene mode derived from the same
        // inputType.
        voice.hostBundle = host
        voice.setHostSceneMode(EditorTraits.sceneModeOf(ei?.inputType ?: 0))
        // 框级密码识别 → 听写隐私闸。
        voice.hostIsPassword = EditorTraits.isPassword(ei?.inputType ?: 0)
        // bypass 状态变化且处于硬键盘态 → 重判键盘面板显示。
        val wasBypass = hardBypass
        // Example: moving from a URI field (bypass true) to a plain text field (bypass false)
        // while hardware mode is active triggers a visibility recheck, because
        // onEvaluateInputViewShown reads hardBypass.
        hardBypass = hardKeyBypass(ei?.inputType ?: 0)
        if (HardKeyboard.active && wasBypass != hardBypass) updateInputViewShown()
        // Each new field restarts the revision at 0 before its session is published.
        sessionRevision = 0L
        // Example: package "a.b", fieldId 7 and epoch 3 give "a.b:7:3". onStartInputView
        // increments the epoch only after calling this method, so the token carries the value from
        // before that increment.
        val focusToken = (ei?.packageName.orEmpty()) + ":" + (ei?.fieldId ?: 0) + ":" + editorEpochState.intValue
        val sensitive = EditorTraits.isPassword(ei?.inputType ?: 0)
        PinyinEngine.setInputSession(PinyinEngine.InputSession(focusToken, sensitive, sessionRevision))
        lastSessionFocusToken = focusToken
        lastSessionSensitive = sensitive
        Log.i(TAG, "宿主=${ei?.packageName} imeOptions=0x${Integer.toHexString(ei?.imeOptions ?: 0)} inputType=0x${Integer.toHexString(ei?.inputType ?: 0)} 回车动作=$action")
    }

    private var hardBypass = false   // 当前框是否让物理键盘直接输入

    /**
     * Example: with the system not asking for the panel and no hotkey, hardware mode shows it for
     * a plain text field. It stays hidden for a number field (bypass) or for inputType 0.
     */
    override fun onEvaluateInputViewShown(): Boolean {
        // 硬键盘态下，非 bypass 且已绑定的输入框也显示键盘面板。
        return super.onEvaluateInputViewShown() || showForHotkey || (HardKeyboard.active && !hardBypass && editorBound())
    }

    // 当前聚焦框是否有有效输入目标。
    private fun editorBound() = (currentInputEditorInfo?.inputType ?: 0) != 0

    /** 硬件热键触发语音；密码框或没有输入连接时不触发。 */
    private fun fireHotkeyVoice() {
        // showForHotkey is set only when HardVoiceKey.fire() returns true. It stays set until
        // onFinishInputView clears it.
        if (voice.hostIsPassword) return
        if (currentInputConnection == null) return
        if (HardVoiceKey.fire()) { showForHotkey = true; requestShowSelf(0) }   // 触发成功才拉起键盘
    }

    // 键盘显示：绑定输入连接与初始选区，刷新宿主旗标与会话。
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // The new connection is bound before the initial selection reaches TextEditor. With a null
        // info, only the binding happens.
        TextEditor.bind(currentInputConnection)
        info?.let { TextEditor.onSelection(it.initialSelStart, it.initialSelEnd) }
        refreshEditorTraits(info)
        // The increment comes after refreshEditorTraits, so the panel sees a new editorEpoch for
        // each view start.
        editorEpochState.intValue++
        Entitlement.refreshFromAccount(this)   // 刷新账号权益
        // Password state is read from the info passed in here, not from currentInputEditorInfo.
        CrossDeviceClipSync.onKeyboardShow(this, EditorTraits.isPassword(info?.inputType ?: 0))   // 同时告知是否密码框
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    // 光标/选区变化 → 同步文本引擎并递增会话版本。
    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // candidatesStart is forwarded as well. Each update publishes a session with a revision
        // one higher, so three cursor moves after entering a field give revision 3.
        TextEditor.onSelection(newSelStart, newSelEnd, candidatesStart)
        sessionRevision += 1L
        PinyinEngine.setInputSession(PinyinEngine.InputSession(lastSessionFocusToken, lastSessionSensitive, sessionRevision))
    }

    // 物理按键：先交语音热键裁决，再交物理键盘逻辑，最后处理退格。
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 语音热键优先；返回非 null 表示热键已裁决此键。
        event?.let { HardVoiceKey.onDown(keyCode, it.isCtrlPressed, it.isAltPressed, it.isShiftPressed, it.isMetaPressed,it.repeatCount, this::fireHotkeyVoice)?.let { handled -> return handled || super.onKeyDown(keyCode, event) } }
        // 物理键盘字母键：交给 HardKeyboard，需要时拉起键盘面板。
        if (event != null && HardKeyboard.isPhysicalAlphabetic(event) && currentInputConnection != null && editorBound()) {
            // Captured so that a key which turns hardware mode on can bring up the panel even when
            // HardKeyboard.onDown does not consume it.
            val wasActive = HardKeyboard.active
            if (HardKeyboard.onDown(event, hardBypass, this::showForHardKey)) {
                // For a consumed key, the panel is shown when the mode was just entered or the
                // panel is currently hidden.
                if (!wasActive || !isInputViewShown) showForHardKey()
                return true
            }
            if (!wasActive && HardKeyboard.active) showForHardKey()
        }
        // 拼音桥接有内容时由 IME 处理退格，不删宿主已有文字。
        if (keyCode == android.view.KeyEvent.KEYCODE_DEL && PinyinBridge.backspace()) return true
        // Every key not consumed above reaches default handling, including a DEL the bridge
        // declines.
        return super.onKeyDown(keyCode, event)
    }

    // 物理按键抬起：先交语音热键，再交物理键盘逻辑。
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The "== true" check treats a null result like false, so the key falls through to the
        // hardware keyboard check. Unlike onKeyDown, that check does not require an input
        // connection.
        if (HardVoiceKey.onUp(keyCode, this::fireHotkeyVoice) == true) return true
        if (event != null && HardKeyboard.isPhysicalAlphabetic(event) && editorBound() && HardKeyboard.onUp(event, hardBypass)) return true
        return super.onKeyUp(keyCode, event)
    }

    // 键盘收起：停止语音、同步记忆、清理拼音与热键状态。
    override fun onFinishInputView(finishingInput: Boolean) {
        // Passes true when only the view is hiding while input continues, and false when input is
        // finishing too.
        voice.stop(!finishingInput)
        MemorySync.onKeyboardHide(this)
        PersonalRankTrainer.flushAsync(this)
        PinyinBridge.discard()
        // Clearing the flag leaves panel visibility to the system and hardware-keyboard rules for
        // the next field.
        showForHotkey = false
        HardVoiceKey.reset()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        // Sensitivity comes from the last published pinyin session, which refreshEditorTraits set
        // from the field's password state.
        TypedMemory.flush(PinyinEngine.currentInputSession().sensitive)   // 按当前会话是否敏感写出输入记忆
        voice.stop()
        TextEditor.unbind()
        super.onFinishInput()
    }

    override fun onDestroy() {
        // The device listener is unregistered first. Voice is stopped before it is released, and
        // the view-model store is cleared only after the lifecycle reaches DESTROYED.
        getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(inputDeviceListener)
        CrossDeviceClipSync.detach(this)
        voice.stop()
        voice.release()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        store.clear()
        super.onDestroy()
    }

    private companion object { const val TAG = "SellaTro" }
}
