/*
 * Lists the secondary panels as enum constants, each paired with a string that is the constant's
 * name with its first letter lowercased, such as QuickPhrases with "quickPhrases".
 */
package com.sellatro.app.ui

/** A secondary panel pushed onto the root navigation stack, keyed by its [path]. */
enum class AppRoute(@Suppress("unused") val path: String) {
    Settings("settings"), QuickPhrases("quickPhrases"), PrivacyLearning("privacyLearning"),
    CloudSync("cloudSync"), LanguageTranslation("languageTranslation"), Permissions("permissions"),
    Onboarding("onboarding"), Experiments("experiments"),
    /**
     * Declaration order sets each constant's ordinal and the order of entries, so inserting or
     * moving a constant shifts the ordinals of those after it.
     */
    Quota("quota"), CardWallet("cardWallet"), Upgrade("upgrade"), About("about"), UsageTips("usageTips"), ReleaseNotes("releaseNotes"), Developer("developer"), Fuzzy("fuzzy"),
    InputKeyboard("inputKeyboard"), KeyboardLayout("keyboardLayout"), VoicePolish("voicePolish"),
    HardKeyVoice("hardKeyVoice"), LangVariant("langVariant"), Dialect("dialect"), InterfaceLanguage("interfaceLanguage"), BindEmail("bindEmail"),
    PricingCompare("pricingCompare"), HelpCenter("helpCenter"),
    Feedback("feedback"), DictionaryBackup("dictionaryBackup"),
    KeyEffect("keyEffect"), SkinCenter("skinCenter"),
    PolishRecords("polishRecords"),
    Privacy("privacy"),
    HotwordHistory("hotwordHistory"),
    CrossDevice("crossDevice"),
    AirDrop("airDrop"), AirDropInbox("airDropInbox"), AirDropHistory("airDropHistory"), AirDropReceive("airDropReceive"),
    /**
     * The semicolon closes the constant list, so new constants go before it and any members after
     * it.
     */
    Invite("invite"), InviteRecords("inviteRecords");
}
