package com.sellatro.app.ime

/**
 * 皮肤所需等级：FREE 人人可用；PRO 需 Pro 或 Ultra；ULTRA 仅 Ultra。
 * 判定见 [SkinPref.canUse]/[SkinPref.effectiveMode]。
 */
enum class SkinTier { FREE, PRO, ULTRA }
