package com.sellatro.app.ime

/**
 * 输入面板注册给 HardKeyboard 的硬键接收接口。
 *
 * onKey 返回值 = 是否消耗该按键。
 */
interface HardKeySink {
    /**
     * Returning false leaves the key to the system, and its matching up event is not swallowed
     * either.
     */
    fun onKey(code: Int, shift: Boolean, caps: Boolean): Boolean
    fun onShiftTap()
}
