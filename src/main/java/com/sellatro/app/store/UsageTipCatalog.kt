/*
 * Provides the built-in list of usage tip videos as UsageTip entries in a fixed order. Each entry
 * holds an id, a title, a description, a duration in seconds and a SHA-256 hex digest string.
 * UsageTip.assetPath turns the id into tips/<id>.mp4.
 */
package com.sellatro.app.store

object UsageTipCatalog {
    /**
     * The list is built once, on first access to the object. Each id must exactly match an asset
     * file name, because assetPath is derived from it. durS and the digest are stored as given and
     * are not computed from the files here.
     */
    val all: List<UsageTip> = listOf(
        UsageTip("fold-keyboard", "收起键盘：点输入框唤回", "视频演示鸿蒙顶部下拖收起。安卓请按住 EN 向下滑到「折叠键盘」松手；点输入框重新唤回。",
            35, "a741346cca5bf75861f8f8292957f5bf5c8b14b85441a282142f823da70b8fe8"),
        UsageTip("quick-input", "剪贴板与常用语", "按住流声图标下滑进入剪贴板，点内容直接上屏；右侧菜单可保存常用语。",
            35, "fdd7a47f9b4fc6bb8a91ec76c765471bc2686fe395b5f37731bcd9f69f61526e"),
        UsageTip("layout-switch", "九宫格与全键盘切换", "安卓支持九宫格与全键盘：按住「拼」切换并记住选择，点 EN 进入英文。视频中的 14 键为鸿蒙版示例。",
            42, "ff8f7313b5ab3e7031ed986530c5f6ee0fd216463f9bd426809a13ecd7caafb1"),
        UsageTip("keyboard-height", "键盘高度，原位调节", "安卓：从 EN 下滑选高度调整，拖动顶部手柄，点「恢复默认」或「完成」；也可到输入与键盘调高度。视频的取消/确定为鸿蒙版示例。",
            35, "ba187e43d1579af28d27c6a4dde499ab156cdbfb440eca181de7eaf9ecaeafd9"),
        UsageTip("quick-symbols", "符号面板，点选即输入", "点说写页的 @ 打开符号面板，点标点、@、空格或换行即可输入并收起。",
            35, "7acf02e1b1d3c35757e631a77575acaf85dc63165507c300fc0768086126aa8e"),
        UsageTip("hold-to-talk", "按住说话，松手上屏", "账户 → 语音与润色开启麦克风「按住说话」。拼音或英文键盘长按空格即可原地说话，无需开启该开关；松手上屏，左上取消、右上翻译。",
            56, "7d22fd068354d5e28b6bc2c8c333a00b54ade75459fc5024258885b7e6d687d9"),
        UsageTip("dictionary-names", "词典、人名与备份", "添加专有名词与替换规则，通讯录人名仅存本机；自定义词可选择云同步或本地备份。",
            42, "cb74ab7eadac92ae760b8c152c98482f810b82150a0985907e04da018fa2fae9"),
        UsageTip("gesture-delete", "滑动删除，上滑清空", "按住删除键左滑逐字删，同次手势右滑恢复；上滑点亮后松手清空，滑回取消，清空后可下滑撤回。",
            42, "89cf15d4de009bbcaf33b637a7d4d0a2396a6da46b7ce066e745b34b9bb290e5"),
        UsageTip("swipe-typing", "手指不抬，滑出词语", "设置 → 输入与键盘开启滑行输入；全键盘划字母、九宫格划数字键，中文点候选上屏，英文抬手出词。",
            49, "680ef58afe051e09a0c36f89c423c01711295212c3073b02b38feae9f24ce73d"),
        UsageTip("cross-device", "跨设备复制与文件传送", "安卓：同一账号的设备分别开启「跨设备粘贴」，升起键盘后点剪贴板上屏；账户 → 跨设备粘贴与传送文件 → 隔空传送。视频以鸿蒙和 Mac 演示。",
            56, "22743707de7b4682f6036d05f9d77adc91e86dca603fe1cdbb25a2c43639a75c"),
    )
}
