/*
 * Defines the fixed set of keyboard skins as one read-only map from a skin key string to its
 * SkinPal palette. Each entry fills the eight required colors and picks which optional overrides
 * to set. Any override left out stays null, so a skin such as "seamless" has no bar ink, bar
 * subtext or key radius of its own. Colors are ARGB Long literals whose top byte is alpha, and the
 * underscores in values like 0x73_000000L only group digits without changing the value. The table
 * holds no mutable state and is built once, when the file's top-level properties are initialized.
 */
package com.sellatro.app.ime

/**
 * mapOf keeps entries in the order written here, so iterating the map yields skins from "seamless"
 * through "classic"; if a key were repeated, the later entry would replace the earlier one.
 * Looking up a key that is not listed returns null rather than throwing. Background alpha varies
 * by skin: 0xFF is opaque, 0x66 is 102 of 255 (about 40 percent), and 0x00 makes the background
 * fully transparent. Setting keyBorder = 0L is not the same as omitting it: the override is
 * present but fully transparent, while an omitted one stays null.
 */
val SKIN_PALS: Map<String, SkinPal> = mapOf(
    "seamless" to SkinPal(
        bg = 0xFF232323L, keyBg = 0xFF3A3A3AL, funcBg = 0xFF2C2C2CL,
        ink = 0xFFF2F2F2L, subtle = 0xFF9B9B9BL, accent = 0xFF5A5A5AL,
        pressBg = 0xFF484848L, segOn = 0xFF3A3A3AL,
        keyBorder = 0x12FFFFFFL, funcBorder = 0x0DFFFFFFL,
        shadowColor = 0x73_000000L, shadowRadius = 2f,
    ),
    "obsidian" to SkinPal(
        bg = 0xFF000000L, keyBg = 0xFF1A1A1CL, funcBg = 0xFF101012L,
        ink = 0xFFF2F2F2L, subtle = 0xFF7A7A82L, accent = 0xFF3A3D42L,
        pressBg = 0xFF2A2A2EL, segOn = 0xFF26262AL,
        keyBorder = 0x0FFFFFFFL, funcBorder = 0x0BFFFFFFL,
        shadowColor = 0x8C_000000L, shadowRadius = 2f,
    ),
    "gunmetal" to SkinPal(
        bg = 0x6614171BL, keyBg = 0xFF333941L, funcBg = 0xFF232830L,
        ink = 0xFFE6E9EDL, subtle = 0xFF8A929CL, accent = 0xFF8A94A0L,
        pressBg = 0xFF40474FL, segOn = 0xFF3A414AL,
        barInk = 0xFFEEF1F4L, barSub = 0xFFAEB6BFL,
        keyBorder = 0x1AECF1F6L, funcBorder = 0x12ECF1F6L,
        shadowColor = 0x9E04070AL, shadowRadius = 3f, keyR = 7f,
    ),
    "emerald" to SkinPal(
        bg = 0x66061A14L, keyBg = 0xFF154A39L, funcBg = 0xFF0E3A2CL,
        ink = 0xFFE4F1EAL, subtle = 0xFF8DB3A3L, accent = 0xFF37C08EL,
        pressBg = 0xFF1E5C46L, segOn = 0xFF1C5643L,
        barInk = 0xFFEAF6F0L, barSub = 0xFFA6CBBBL,
        keyBorder = 0x337AE4BAL, funcBorder = 0x217AE4BAL,
        shadowColor = 0xA6010E09L, shadowRadius = 3f, keyR = 9f,
    ),
    "aurum" to SkinPal(
        bg = 0x6B0E0B06L, keyBg = 0xFF2E2A22L, funcBg = 0xFF211E17L,
        ink = 0xFFEFE9DCL, subtle = 0xFF9C927EL, accent = 0xFFD4AF6EL,
        pressBg = 0xFF3B362BL, segOn = 0xFF3A3428L,
        barInk = 0xFFF4EEDFL, barSub = 0xFFBDB098L,
        keyBorder = 0x29D4AF6EL, funcBorder = 0x1AD4AF6EL,
        shadowColor = 0x9E080602L, shadowRadius = 3f,
    ),
    "amethyst" to SkinPal(
        bg = 0x6B100B1AL, keyBg = 0xFF342A48L, funcBg = 0xFF251D36L,
        ink = 0xFFEDE8F5L, subtle = 0xFF9C90B8L, accent = 0xFFA98BE8L,
        pressBg = 0xFF423656L, segOn = 0xFF3E3354L,
        barInk = 0xFFF2EDFAL, barSub = 0xFFB8AAD8L,
        keyBorder = 0x29BEA0F0L, funcBorder = 0x1ABEA0F0L,
        shadowColor = 0x9E0A0512L, shadowRadius = 3f,
    ),
    "sapphire" to SkinPal(
        bg = 0x6B050A16L, keyBg = 0xFF1C2C4EL, funcBg = 0xFF131F3AL,
        ink = 0xFFE8EEF8L, subtle = 0xFF8A9AC0L, accent = 0xFF5E9AE8L,
        pressBg = 0xFF263962L, segOn = 0xFF243660L,
        barInk = 0xFFEEF3FBL, barSub = 0xFFA8B8D8L,
        keyBorder = 0x268CB4F0L, funcBorder = 0x1A8CB4F0L,
        shadowColor = 0x9E020814L, shadowRadius = 3f,
    ),
    "graphite" to SkinPal(
        bg = 0xFF1A1C1EL, keyBg = 0xFF2A2D31L, funcBg = 0xFF212427L,
        ink = 0xFFE8EAEDL, subtle = 0xFF9AA0A6L, accent = 0xFF4E5A66L,
        pressBg = 0xFF36393EL, segOn = 0xFF33373CL,
        keyBorder = 0x0FFFFFFFL, funcBorder = 0x0BFFFFFFL,
        shadowColor = 0x80_000000L, shadowRadius = 2f,
    ),
    "slate" to SkinPal(
        bg = 0xFF14161AL, keyBg = 0xFF22262CL, funcBg = 0xFF1A1D22L,
        ink = 0xFFDDE2E8L, subtle = 0xFF8B94A0L, accent = 0xFF55616EL,
        pressBg = 0xFF2C3138L, segOn = 0xFF2A2F36L,
        keyBorder = 0x0FFFFFFFL, funcBorder = 0x0BFFFFFFL,
        shadowColor = 0x8C_000000L, shadowRadius = 2f,
    ),
    "charcoal" to SkinPal(
        bg = 0xFF121212L, keyBg = 0xFF1F1F21L, funcBg = 0xFF181819L,
        ink = 0xFFE6E4E1L, subtle = 0xFF928F8AL, accent = 0xFF6B655CL,
        pressBg = 0xFF2A2A2DL, segOn = 0xFF28282BL,
        keyBorder = 0x0FFFF6EBL, funcBorder = 0x0BFFF6EBL,
        shadowColor = 0x80_000000L, shadowRadius = 2f,
    ),
    "titanium" to SkinPal(
        bg = 0xFFE2E3E1L, keyBg = 0xFFF5F6F4L, funcBg = 0xFFCFD2CFL,
        ink = 0xFF2A2C2EL, subtle = 0xFF7E8286L, accent = 0xFF3A3D40L,
        pressBg = 0xFFE8EAE7L, segOn = 0xFFD5D7D4L,
        keyBorder = 0x1A2A2C2EL, funcBorder = 0x142A2C2EL,
        shadowColor = 0x2E1E2022L, shadowRadius = 1.5f,
    ),
    "leather" to SkinPal(
        bg = 0x80120C09L, keyBg = 0xFFC9CCD1L, funcBg = 0xFF8E939BL,
        ink = 0xFF26282CL, subtle = 0xFF4A4E56L, accent = 0xFFA8834AL,
        pressBg = 0xFFE2E4E8L, segOn = 0xFFB8BCC2L,
        barInk = 0xFFF0E9DDL, barSub = 0xFFC9BCA6L,
        keyBorder = 0x59160F09L, funcBorder = 0x4C160F09L,
        shadowColor = 0x8C0A0602L, shadowRadius = 3.5f, keyR = 9f,
    ),
    "carbon" to SkinPal(
        bg = 0x6B080A0CL, keyBg = 0xFF24282CL, funcBg = 0xFF191C1FL,
        ink = 0xFFD8DCE0L, subtle = 0xFF788088L, accent = 0xFF4A7A8CL,
        pressBg = 0xFF33383DL, segOn = 0xFF2E3438L,
        barInk = 0xFFEAEEF2L, barSub = 0xFFA8B2BAL,
        keyBorder = 0x12FFFFFFL, funcBorder = 0x0DFFFFFFL,
        shadowColor = 0x99_000000L, shadowRadius = 2.5f, keyR = 7f,
    ),
    "navy" to SkinPal(
        bg = 0xFF1C2C4AL, keyBg = 0xFF27395CL, funcBg = 0xFF16233AL,
        ink = 0xFFEDEBE4L, subtle = 0xFF8C9AB4L, accent = 0xFFC9A96AL,
        pressBg = 0xFF31456EL, segOn = 0xFF33476EL,
        keyBorder = 0x26C9A96AL, funcBorder = 0x1AC9A96AL,
        shadowColor = 0x8C060C1AL, shadowRadius = 2.5f,
    ),

    "provence" to SkinPal(
        bg = 0x00000000L, keyBg = 0xB8FFFFFFL, funcBg = 0x66FFFFFFL,
        ink = 0xFF221F33L, subtle = 0xFF6E6788L, accent = 0xFF7A6AD9L,
        pressBg = 0xE0FFFFFFL, segOn = 0xEBE6E0F8L,
        keyBorder = 0x99FFFFFFL, funcBorder = 0x6BFFFFFFL,
        shadowColor = 0x33342C56L, shadowRadius = 2f,
    ),
    "cream" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBFFFFCF8L, funcBg = 0x6BFFFFFFL,
        ink = 0xFF3B2E2BL, subtle = 0xFFA08A82L, accent = 0xFFDE6E8FL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBF7DEE6L,
        keyBorder = 0x99FFFFFFL, funcBorder = 0x6BFFFFFFL,
        shadowColor = 0x2E5A3A30L, shadowRadius = 2f,
    ),
    "inkwash" to SkinPal(
        bg = 0x00000000L, keyBg = 0xC7FAFBF8L, funcBg = 0x73FFFFFFL,
        ink = 0xFF1F2429L, subtle = 0xFF6E7679L, accent = 0xFF2C3A45L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBDDE3E0L,
        keyBorder = 0x99FFFFFFL, funcBorder = 0x6BFFFFFFL,
        shadowColor = 0x33263036L, shadowRadius = 2f,
    ),

    "xiaoyu" to SkinPal(
        bg = 0xFF292929L, keyBg = 0xFF111116L, funcBg = 0xFF111116L,
        ink = 0xFFFFFFFFL, subtle = 0xFFD3A8B8L, accent = 0xFFF8DCE5L,
        pressBg = 0xFF3A2730L, segOn = 0xFF33212AL,
        barInk = 0xFF1B151AL, barSub = 0xFF8C6274L,
        keyBorder = 0x12FFFFFFL, funcBorder = 0x0DFFFFFFL,
        shadowColor = 0x73_000000L, shadowRadius = 2f, keyR = 24f,
    ),
    "xiaoyusoda" to SkinPal(
        bg = 0x00000000L, keyBg = 0xE0FFFFFFL, funcBg = 0x94FFFFFFL,
        ink = 0xFF352D35L, subtle = 0xFF897780L, accent = 0xFFFF79B6L,
        pressBg = 0xFFFFFFFFL, segOn = 0xF0FFE774L,
        barInk = 0xFF352D35L, barSub = 0xFF897780L,
        keyBorder = 0xEBFFFFFFL, funcBorder = 0xC2FFFFFFL,
        shadowColor = 0x2E5F3D4CL, shadowRadius = 2f, keyR = 18f,
    ),
    "sweetparty" to SkinPal(
        bg = 0x00000000L, keyBg = 0xFFFFFFFFL, funcBg = 0xFFA9C8EAL,
        ink = 0xFF37517AL, subtle = 0xFF8FA8C8L, accent = 0xFFE58AA4L,
        pressBg = 0xFFEAF2FBL, segOn = 0xFFD8E6F6L,
        keyBorder = 0x4C8FA8C8L, funcBorder = 0x388FA8C8L,
        shadowColor = 0x2E37517AL, shadowRadius = 2f,
    ),

    "ribbon" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A2E30L, subtle = 0xFFA8848AL, accent = 0xFFE23C46L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBFAD6D8L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "melodyhood" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3040L, subtle = 0xFFA8849AL, accent = 0xFFDB5F94L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBFADAE8L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "skypup" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF2C4456L, subtle = 0xFF7C97A8L, accent = 0xFF4E9BD4L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBD6ECF8L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "beret" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3820L, subtle = 0xFFA89474L, accent = 0xFFC98A3CL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBF8E8C6L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "starlala" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF402E4AL, subtle = 0xFF9A82A8L, accent = 0xFFD96BB4L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBF6DCF2L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "starkiki" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF2C3A56L, subtle = 0xFF808CA8L, accent = 0xFF5C7ECCL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBDAE6FAL,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "moondevil" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF2B2534L, subtle = 0xFF8A8496L, accent = 0xFFD9508EL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBF0E0EAL,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "woolly" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3842L, subtle = 0xFFA88E9AL, accent = 0xFFD98BAEL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBFAE4EEL,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "lazyegg" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3E22L, subtle = 0xFFA89A78L, accent = 0xFFEFA92EL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBFAEECEL,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "berrybear" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3238L, subtle = 0xFFA08088L, accent = 0xFFE75480L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBF8D6E0L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "unicorn" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF3E3656L, subtle = 0xFF8F86A8L, accent = 0xFF8F7CE0L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBE6E0F8L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "pudding" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3A26L, subtle = 0xFFA8977EL, accent = 0xFFD9843BL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBF5E6CCL,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "blindbox" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A342CL, subtle = 0xFFA88E80L, accent = 0xFFE58AA4L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBFADEE6L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "crybeach" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF2E4658L, subtle = 0xFF7C96A6L, accent = 0xFF5C8FC8L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBD4ECF6L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "crycherry" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF4A3038L, subtle = 0xFFA8848EL, accent = 0xFFE8506EL,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBFAD8E0L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),
    "cryrain" to SkinPal(
        bg = 0x00000000L, keyBg = 0xBDFFFFFFL, funcBg = 0x6BFFFFFFL,
        ink = 0xFF3E3A56L, subtle = 0xFF8E8AA8L, accent = 0xFF8A7AB0L,
        pressBg = 0xE6FFFFFFL, segOn = 0xEBE2E0F4L,
        keyBorder = 0x94FFFFFFL, funcBorder = 0x66FFFFFFL,
        shadowColor = 0x292E2842L, shadowRadius = 2f,
    ),

    "light" to SkinPal(
        bg = 0xFFF2F3F7L, keyBg = 0xFFFFFFFFL, funcBg = 0xFFDDE1E9L,
        ink = 0xFF16181DL, subtle = 0xFF8A8E98L, accent = 0xFFCC785CL,
        pressBg = 0xFFE1E5EFL, segOn = 0xFFF1DDD2L,
        keyBorder = 0L, funcBorder = 0L,
        shadowColor = 0x30_000000L, shadowRadius = 1.2f, keyR = 8f,
    ),
    "grey" to SkinPal(
        bg = 0xFFC8CCD3L, keyBg = 0xFFFFFFFFL, funcBg = 0xFFABB0BBL,
        ink = 0xFF16181DL, subtle = 0xFF8A8E98L, accent = 0xFF1A1A1CL,
        pressBg = 0xFFE7E9EFL, segOn = 0xFFE9EBEFL,
        keyBorder = 0L, funcBorder = 0L,
        shadowColor = 0x30_000000L, shadowRadius = 1.2f, keyR = 8f,
    ),
    "dark" to SkinPal(
        bg = 0xFF0C0F1CL, keyBg = 0xFF1E2334L, funcBg = 0xFF2A3146L,
        ink = 0xFFFFFFFFL, subtle = 0xFF8A90A6L, accent = 0xFF4B6BFFL,
        pressBg = 0xFF323A52L, segOn = 0xFF252B40L,
        keyBorder = 0x0FFFFFFFL, funcBorder = 0x0DFFFFFFL,
        shadowColor = 0x42_000000L, shadowRadius = 1.2f, keyR = 8f,
    ),
    "claude" to SkinPal(
        bg = 0xFFECE3D3L, keyBg = 0xFFFBF6ECL, funcBg = 0xFFD9CDB3L,
        ink = 0xFF3A322AL, subtle = 0xFFA99A83L, accent = 0xFFCC785CL,
        pressBg = 0xFFEFE5CFL, segOn = 0xFFF4ECDDL,
        keyBorder = 0L, funcBorder = 0L,
        shadowColor = 0x30_000000L, shadowRadius = 1.2f, keyR = 8f,
    ),

    "classic" to SkinPal(
        bg = 0xFFC8D4C8L, keyBg = 0xFFF7F1E3L, funcBg = 0xFFE7DDC8L,
        ink = 0xFF1F1A15L, subtle = 0xFF766B5BL, accent = 0xFF201B18L,
        pressBg = 0xFFEDE0C8L, segOn = 0xFF201B18L,
        keyBorder = 0xFFC9AE73L, funcBorder = 0xFFBA9B62L,
        shadowColor = 0x334F3C1FL, shadowRadius = 2f, keyR = 10f,
    ),
)
