package com.sellatro.app.ime

/**
 * 皮肤全量目录（41 款）+ 5 大分类 + 重点推荐列表。
 *
 * 色值用 ARGB Long（字面量 0xFFxxxxxxL）。
 */
/** 41 款皮肤目录（同分类内保持相对顺序）。 */
val HARMONY_SKINS: List<SkinMeta> = listOf(
    // ============ business 商务系列（14款）============
    SkinMeta("seamless", "无界黑", "business", SkinTier.FREE,
        SkinPreview(0xFF232323L, 0xFF3A3A3AL, 0xFFF2F2F2L, 0xFF5A5A5AL, keyBorder = 0x12FFFFFFL)),
    SkinMeta("obsidian", "曜石黑", "business", SkinTier.FREE,
        SkinPreview(0xFF000000L, 0xFF1A1A1CL, 0xFFF2F2F2L, 0xFF3A3D42L, keyBorder = 0x0FFFFFFFL)),
    SkinMeta("gunmetal", "玄钛", "business", SkinTier.ULTRA,
        SkinPreview(0xFF23272CL, 0xFF333941L, 0xFFE6E9EDL, 0xFF8A94A0L, "skin_bg_gunmetal", keyBorder = 0x1AECF1F6L)),
    SkinMeta("emerald", "曜岩绿", "business", SkinTier.ULTRA,
        SkinPreview(0xFF0C3A2CL, 0xFF154A39L, 0xFFE4F1EAL, 0xFF37C08EL, "skin_bg_emerald", keyBorder = 0x337AE4BAL)),
    SkinMeta("aurum", "鎏金", "business", SkinTier.ULTRA,
        SkinPreview(0xFF1B1610L, 0xFF2E2A22L, 0xFFEFE9DCL, 0xFFC9A25CL, "skin_bg_aurum", keyBorder = 0x29D4AF6EL)),
    SkinMeta("amethyst", "暗紫晶", "business", SkinTier.ULTRA,
        SkinPreview(0xFF1F1730L, 0xFF342A48L, 0xFFEDE8F5L, 0xFFA98BE8L, "skin_bg_amethyst", keyBorder = 0x29BEA0F0L)),
    SkinMeta("sapphire", "曜海蓝", "business", SkinTier.ULTRA,
        SkinPreview(0xFF101C36L, 0xFF1C2C4EL, 0xFFE8EEF8L, 0xFF5E9AE8L, "skin_bg_sapphire", keyBorder = 0x268CB4F0L)),
    SkinMeta("graphite", "石墨灰", "business", SkinTier.PRO,
        SkinPreview(0xFF1A1C1EL, 0xFF2A2D31L, 0xFFE8EAEDL, 0xFF4E5A66L, keyBorder = 0x0FFFFFFFL)),
    SkinMeta("slate", "板岩黑", "business", SkinTier.PRO,
        SkinPreview(0xFF14161AL, 0xFF22262CL, 0xFFDDE2E8L, 0xFF55616EL, keyBorder = 0x0FFFFFFFL)),
    SkinMeta("charcoal", "暖炭灰", "business", SkinTier.PRO,
        SkinPreview(0xFF121212L, 0xFF1F1F21L, 0xFFE6E4E1L, 0xFF6B655CL, keyBorder = 0x0FFFF6EBL)),
    SkinMeta("titanium", "钛银", "business", SkinTier.FREE,
        SkinPreview(0xFFE2E3E1L, 0xFFF5F6F4L, 0xFF2A2C2EL, 0xFF3A3D40L, keyBorder = 0x1A2A2C2EL)),
    SkinMeta("leather", "奢华真皮", "business", SkinTier.PRO,
        SkinPreview(0xFF241B15L, 0xFFC9CCD1L, 0xFF26282CL, 0xFFA8834AL, "skin_bg_leather", 0xFFF0E9DDL, 0x59160F09L)),
    SkinMeta("carbon", "碳纤维", "business", SkinTier.PRO,
        SkinPreview(0xFF15181BL, 0xFF24282CL, 0xFFD8DCE0L, 0xFF4A7A8CL, "skin_bg_carbon", 0xFFEAEEF2L, 0x12FFFFFFL)),
    SkinMeta("navy", "墨蓝行政", "business", SkinTier.PRO,
        SkinPreview(0xFF1C2C4AL, 0xFF27395CL, 0xFFEDEBE4L, 0xFFC9A96AL, keyBorder = 0x26C9A96AL)),

    // ============ art 艺术画境（3款）============
    SkinMeta("provence", "薰衣草田", "art", SkinTier.FREE,
        SkinPreview(0xFFE9E5F4L, 0xB8FFFFFFL, 0xFF221F33L, 0xFF7A6AD9L, "skin_bg_provence", keyBorder = 0x99FFFFFFL)),
    SkinMeta("cream", "奶油甜心", "art", SkinTier.FREE,
        SkinPreview(0xFFF7EDE6L, 0xBFFFFCF8L, 0xFF3B2E2BL, 0xFFDE6E8FL, "skin_bg_cream", keyBorder = 0x99FFFFFFL)),
    SkinMeta("inkwash", "水墨", "art", SkinTier.FREE,
        SkinPreview(0xFFE8EAE7L, 0xC7FAFBF8L, 0xFF1F2429L, 0xFF2C3A45L, "skin_bg_inkwash", keyBorder = 0x99FFFFFFL)),

    // ============ cute 萌宠好友（12款）============
    SkinMeta("xiaoyu", "小玉·黑粉奶油", "cute", SkinTier.FREE,
        SkinPreview(0xFF292929L, 0xFF111116L, 0xFFFFFFFFL, 0xFFF8DCE5L, keyBorder = 0x12FFFFFFL)),
    SkinMeta("xiaoyusoda", "小玉·夏日汽水", "cute", SkinTier.FREE,
        SkinPreview(0xFFF8EEEFL, 0xE0FFFFFFL, 0xFF352D35L, 0xFFFF79B6L, "skin_bg_xiaoyu_soda", keyBorder = 0xEBFFFFFFL)),
    SkinMeta("sweetparty", "甜甜派对", "cute", SkinTier.FREE,
        SkinPreview(0xFFDCEBFAL, 0xFFFFFFFFL, 0xFF37517AL, 0xFFE58AA4L, "skin_prev_sweetparty")),
    SkinMeta("ribbon", "红缎结小猫", "cute", SkinTier.FREE,
        SkinPreview(0xFFFDF0EEL, 0xBDFFFFFFL, 0xFF4A2E30L, 0xFFE23C46L, "skin_bg_ribbon")),
    SkinMeta("melodyhood", "粉兜帽兔", "cute", SkinTier.FREE,
        SkinPreview(0xFFFBE6EEL, 0xBDFFFFFFL, 0xFF4A3040L, 0xFFDB5F94L, "skin_bg_melodyhood")),
    SkinMeta("skypup", "云端飞耳犬", "cute", SkinTier.FREE,
        SkinPreview(0xFFDDEEF9L, 0xBDFFFFFFL, 0xFF2C4456L, 0xFF4E9BD4L, "skin_bg_skypup")),
    SkinMeta("beret", "贝雷帽奶油犬", "cute", SkinTier.FREE,
        SkinPreview(0xFFFDF2D9L, 0xBDFFFFFFL, 0xFF4A3820L, 0xFFC98A3CL, "skin_bg_beret")),
    SkinMeta("starlala", "星愿粉星子", "cute", SkinTier.FREE,
        SkinPreview(0xFFF7E9F5L, 0xBDFFFFFFL, 0xFF402E4AL, 0xFFD96BB4L, "skin_bg_starlala")),
    SkinMeta("starkiki", "星愿蓝星子", "cute", SkinTier.FREE,
        SkinPreview(0xFFE3EDFAL, 0xBDFFFFFFL, 0xFF2C3A56L, 0xFF5C7ECCL, "skin_bg_starkiki")),
    SkinMeta("moondevil", "月夜小恶魔", "cute", SkinTier.FREE,
        SkinPreview(0xFFE9E6EEL, 0xBDFFFFFFL, 0xFF2B2534L, 0xFFD9508EL, "skin_bg_moondevil")),
    SkinMeta("woolly", "云朵羊毛卷", "cute", SkinTier.FREE,
        SkinPreview(0xFFFBEFF4L, 0xBDFFFFFFL, 0xFF4A3842L, 0xFFD98BAEL, "skin_bg_woolly")),
    SkinMeta("lazyegg", "躺平蛋黄", "cute", SkinTier.FREE,
        SkinPreview(0xFFFCF7ECL, 0xBDFFFFFFL, 0xFF4A3E22L, 0xFFEFA92EL, "skin_bg_lazyegg")),

    // ============ box 盲盒·泪泪（7款）============
    SkinMeta("berrybear", "草莓小熊", "box", SkinTier.FREE,
        SkinPreview(0xFFFDECF0L, 0xBDFFFFFFL, 0xFF4A3238L, 0xFFE75480L, "skin_bg_berrybear")),
    SkinMeta("unicorn", "星星独角兽", "box", SkinTier.FREE,
        SkinPreview(0xFFE9E2F9L, 0xBDFFFFFFL, 0xFF3E3656L, 0xFF8F7CE0L, "skin_bg_unicorn")),
    SkinMeta("pudding", "布丁猫", "box", SkinTier.FREE,
        SkinPreview(0xFFFBF1DFL, 0xBDFFFFFFL, 0xFF4A3A26L, 0xFFD9843BL, "skin_bg_pudding")),
    SkinMeta("blindbox", "盲盒盒盒", "box", SkinTier.FREE,
        SkinPreview(0xFFFFF1E4L, 0xBDFFFFFFL, 0xFF4A342CL, 0xFFE58AA4L, "skin_bg_blindbox")),
    SkinMeta("crybeach", "泪泪海滩", "box", SkinTier.FREE,
        SkinPreview(0xFFCFEAF4L, 0xBDFFFFFFL, 0xFF2E4658L, 0xFF5C8FC8L, "skin_bg_crybeach")),
    SkinMeta("crycherry", "泪泪樱桃", "box", SkinTier.FREE,
        SkinPreview(0xFFFBE4E8L, 0xBDFFFFFFL, 0xFF4A3038L, 0xFFE8506EL, "skin_bg_crycherry")),
    SkinMeta("cryrain", "泪泪雨晴", "box", SkinTier.FREE,
        SkinPreview(0xFFE4E4F6L, 0xBDFFFFFFL, 0xFF3E3A56L, 0xFF8A7AB0L, "skin_bg_cryrain")),

    // ============ basic 基础色（5款）============
    // 纯色,无背景图
    SkinMeta("light", "明亮", "basic", SkinTier.FREE,
        SkinPreview(0xFFF2F3F7L, 0xFFFFFFFFL, 0xFF16181DL, 0xFFCC785CL)),
    SkinMeta("grey", "商务灰", "basic", SkinTier.FREE,
        SkinPreview(0xFFC8CCD3L, 0xFFFFFFFFL, 0xFF16181DL, 0xFF1A1A1CL)),
    SkinMeta("dark", "黑色", "basic", SkinTier.FREE,
        SkinPreview(0xFF0C0F1CL, 0xFF1E2334L, 0xFFFFFFFFL, 0xFF4B6BFFL, keyBorder = 0x0FFFFFFFL)),
    SkinMeta("claude", "暖光", "basic", SkinTier.PRO,
        SkinPreview(0xFFECE3D3L, 0xFFFBF6ECL, 0xFF3A322AL, 0xFFCC785CL)),
    SkinMeta("classic", "古典", "basic", SkinTier.ULTRA,
        SkinPreview(0xFFC8D4C8L, 0xFFF7F1E3L, 0xFF1F1A15L, 0xFF201B18L, keyBorder = 0xFFC9AE73L)),
)

/**
 * 5 大分类（按展示顺序）。
 */
val HARMONY_SKIN_SERIES: List<SkinSeries> = listOf(
    SkinSeries("cute", "萌宠好友", "原创萌系角色,每天打字都治愈"),
    SkinSeries("box", "盲盒·泪泪", "泡玛盲盒与哭萌娃系列"),
    SkinSeries("business", "商务系列", "材质质感,正式场合不出戏"),
    SkinSeries("art", "艺术画境", "普罗旺斯·奶油甜心·水墨"),
    SkinSeries("basic", "基础色", "简约纯色,永不过时"),
)

/**
 * 重点推荐 7 款（皮肤 mode 列表，均存在于上面 HARMONY_SKINS）。
 */
val HARMONY_SKIN_FEATURED: List<String> = listOf(
    "gunmetal", "sweetparty", "aurum", "provence", "obsidian", "berrybear", "leather",
)
