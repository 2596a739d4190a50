/*
 * Supplies fixed user-facing text for the experiment screen and formats byte counts for display.
 * Help text is found by exact setting title in a private map, and an unknown title fails at once
 * instead of returning blank copy. Sizes scale in steps of 1000 and print with a
 * locale-independent separator.
 */
package com.sellatro.app.ui.pages

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Copy and sizing rules for the experiment screen. */
object AppExperimentPolicy {
    const val ARCHIVE_FOOTER =
        "原始录音只存本机、不上传，最多 1000 条。可在「记录」页回放并对照润色前后。"

    private val helps = linkedMapOf(
        "去语气词" to
            "自动删掉句尾的语气词（呀/嘛/啦/咯/呗/哟/啊…），让「好的啊」「可以嘛」更商务；" +
                "「吧/呢/哦」有实义会保留，「哈哈」笑声不动。默认开启。",
        "整段背景上下文" to
            "把输入框已有内容喂给润色模型，帮助理解语境、消歧同音字。Android 通过宿主的 " +
                "InputConnection 读取光标附近文本（光标前最多 1200 字、后最多 100 字），" +
                "宿主可能限制读取范围，长文档拿不全。默认关闭。",
        "系统降噪音源" to
            "开启系统降噪音源，嘈杂环境建议开启对比；切换后下一次开麦生效。" +
                "Android 优先使用 VOICE_COMMUNICATION，失败时依次尝试 VOICE_RECOGNITION 和 MIC；" +
                "关闭后优先使用 VOICE_RECOGNITION，再尝试 MIC。降噪、回声消除与多麦波束成形" +
                "取决于设备与系统，不保证全部启用，也不将关闭等同于裸麦。默认关闭。",
        "不压低外放音量" to
            "修「开了语音输入开关，整个手机声音变小」：开启后录音不主动请求降低其他 App 的播放音量，" +
                "已转为默认开启。Android 关闭后会在录音期间请求临时降低其他播放音量；" +
                "不切换录音音源，与「系统降噪音源」不是互斥开关。切换后下一次开麦生效。",
        "用蓝牙耳机的麦克风" to
            "默认关闭：录音走手机麦克风，耳机只负责放音。开启后优先选择已连接的蓝牙麦克风，" +
                "未连接或权限未授予时继续使用手机麦克风。蓝牙通话路由可能降低音质，切换可能影响开口前的声音；" +
                "只有手机放得远、必须靠耳机拾音时才建议开。Android 采集输出为 16kHz 单声道 PCM，" +
                "蓝牙链路带宽取决于设备与系统，不保证固定为 8kHz。",
        "自动回到原 App" to
            "键盘点麦需要先跳到流声时，开好语音后自动送你回刚才打字的 App。Android 仅在" +
                "本次页面被键盘明确标记为返回来源时关闭流声页面，由系统返回原输入框；" +
                "不扫描已安装 App，也不使用 iOS 私有返回能力。认不出来源时，由你手动返回。" +
                "关掉后每次都停在流声，由你自己返回。默认开启。",
    )

    /**
     * Throws IllegalStateException naming the title when it is not a map key, so a renamed title
     * fails on first lookup.
     */
    fun help(title: String): String =
        checkNotNull(helps[title]) { "Unknown experiment help: $title" }

    fun modelSizeText(bytes: Long): String {
        // Negative counts throw IllegalArgumentException.
        require(bytes >= 0)
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1000, not 1024, and stops at TB, so 5e15 bytes prints as "5000 TB".
        while (value >= 1_000.0 && unit < units.lastIndex) {
            value /= 1_000.0
            unit++
        }
        // Locale.ROOT keeps "." as the separator on every device; "0.#" keeps at most one decimal
        // and drops a trailing zero, e.g. 1_500_000 gives 1500, then 1.5, so "1.5 MB", while
        // 2_000_000 gives "2 MB".
        return DecimalFormat("0.#", DecimalFormatSymbols(Locale.ROOT)).format(value) + " " + units[unit]
    }
}
