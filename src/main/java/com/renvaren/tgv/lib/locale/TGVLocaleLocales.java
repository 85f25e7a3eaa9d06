/*
 * Enum of interface languages whose int codes come from native code. Loading the class calls one
 * static native method per constant, in declaration order, and keeps the result in value, which
 * toInt returns and TGVLocale.set passes to the engine.
 */
package com.renvaren.tgv.lib.locale;

import com.renvaren.tgv.lib.TGVEnum;

/**
 * The languages the engine shows its interface in.
 * Each value is supplied by native code at class initialization; use toInt, not ordinal().
 */
public enum TGVLocaleLocales implements TGVEnum {
    /**
     * This is the first native call during class initialization. If the native library is not
     * loaded by then, UnsatisfiedLinkError is thrown and the enum class stays unusable, with later
     * uses failing with NoClassDefFoundError.
     */
    ENGLISH_UNITED_KINGDOM (nativeEnumEnglishUnitedKingdom()),
    FRENCH_CANADA (nativeEnumFrenchCanada()),
    FRENCH_FRANCE (nativeEnumFrenchFrance()),
    CHINESE_CHINA (nativeEnumChineseChina()),
    CHINESE_TAIWAN (nativeEnumChineseTaiwan()),
    GERMAN_GERMANY (nativeEnumGermanGermany()),
    ITALIAN_ITALY (nativeEnumItalianItaly()),
    JAPANESE_JAPAN (nativeEnumJapaneseJapan()),
    KOREAN_KOREA (nativeEnumKoreanKorea()),
    /**
     * Ordinal is 9 here, since this is the tenth constant, but its engine code is only what
     * nativeEnumEnglishUnitedStates returns, which is why ordinal() must not be sent to native
     * code.
     */
    ENGLISH_UNITED_STATES (nativeEnumEnglishUnitedStates()),
    POLISH_POLAND (nativeEnumPolishPoland()),
    RUSSIAN_RUSSIA (nativeEnumRussianRussia()),
    TURKISH_TURKEY (nativeEnumTurkishTurkey()),
    PORTUGUESE_PORTUGAL (nativeEnumPortuguesePortugal()),
    SPANISH_SPAIN (nativeEnumSpanishSpain()),
    ARABIC (nativeEnumArabic()),
    BEGALI_INDIA (nativeEnumBegaliIndia()),
    CROATIAN_CROATIA (nativeEnumCroatianCroatia()),
    CZECH_CZECH_REPUBLIC (nativeEnumCzechCzechRepublic()),
    DANISH_DENMARK (nativeEnumDanishDenmark()),
    DUTCH_THE_NETHERLANDS (nativeEnumDutchTheNetherlands()),
    FINNISH_FINLAND (nativeEnumFinnishFinland()),
    GREEK_GREECE (nativeEnumGreekGreece()),
    GUJARATI_INDIA (nativeEnumGujaratiIndia()),
    HEBREW_ISRAEL (nativeEnumHebrewIsrael()),
    HINDI_INDIA (nativeEnumHindiIndia()),
    HUNGARIAN_HUNGARY (nativeEnumHungarianHungary()),
    KANNADA_INDIA (nativeEnumKannadaIndia()),
    MALAYALAM_INDIA (nativeEnumMalayalamIndia()),
    MARATHI_INDIA (nativeEnumMarathiIndia()),
    NORWEGIAN (nativeEnumNorwegian()),
    PORTUGUESE_BRAZIL (nativeEnumPortugueseBrazil()),
    PUNJABI_INDIA (nativeEnumPunjabiIndia()),
    ROMANIAN_ROMANIA (nativeEnumRomanianRomania()),
    SLOVAK_SLOVAKIA (nativeEnumSlovakSlovakia()),
    SPANISH_MEXICO (nativeEnumSpanishMexico()),
    SWEDISH_SWEDEN (nativeEnumSwedishSweden()),
    TAMIL_INDIA (nativeEnumTamilIndia()),
    TELUGU_INDIA (nativeEnumTeluguIndia()),
    THAI_THAILAND (nativeEnumThaiThailand()),
    UKRAINIAN_UKRAINE (nativeEnumUkrainianUkraine()),
    /**
     * Forty-two constants in all; reordering them changes the ordinals and the order of the native
     * calls, but not the toInt values.
     */
    VIETNAMESE_VIETNAM (nativeEnumVietnameseVietnam());

    /**
     * Set once per constant from its native call and never changed for the life of the class.
     */
    private final int value;

    /**
     * Enum constructors are implicitly private, so only the constant list above can create values.
     */
    TGVLocaleLocales(final int value) {
        this.value = value;
    }

    /**
     * Final, so no constant body can override it; it returns the stored code without calling
     * native code again.
     */
    public final int toInt() {
        return value;
    }

    /**
     * Each constant needs its own static native method here, with a matching native
     * implementation; adding a constant without one makes the first use of any constant fail.
     */
    private static native int nativeEnumEnglishUnitedKingdom();
    private static native int nativeEnumFrenchCanada();
    private static native int nativeEnumFrenchFrance();
    private static native int nativeEnumChineseChina();
    private static native int nativeEnumChineseTaiwan();
    private static native int nativeEnumGermanGermany();
    private static native int nativeEnumItalianItaly();
    private static native int nativeEnumJapaneseJapan();
    private static native int nativeEnumKoreanKorea();
    private static native int nativeEnumEnglishUnitedStates();
    private static native int nativeEnumPolishPoland();
    private static native int nativeEnumRussianRussia();
    private static native int nativeEnumTurkishTurkey();
    private static native int nativeEnumPortuguesePortugal();
    private static native int nativeEnumSpanishSpain();
    private static native int nativeEnumArabic();
    private static native int nativeEnumBegaliIndia();
    private static native int nativeEnumCroatianCroatia();
    private static native int nativeEnumCzechCzechRepublic();
    private static native int nativeEnumDanishDenmark();
    private static native int nativeEnumDutchTheNetherlands();
    private static native int nativeEnumFinnishFinland();
    private static native int nativeEnumGreekGreece();
    private static native int nativeEnumGujaratiIndia();
    private static native int nativeEnumHebrewIsrael();
    private static native int nativeEnumHindiIndia();
    private static native int nativeEnumHungarianHungary();
    private static native int nativeEnumKannadaIndia();
    private static native int nativeEnumMalayalamIndia();
    private static native int nativeEnumMarathiIndia();
    private static native int nativeEnumNorwegian();
    private static native int nativeEnumPortugueseBrazil();
    private static native int nativeEnumPunjabiIndia();
    private static native int nativeEnumRomanianRomania();
    private static native int nativeEnumSlovakSlovakia();
    private static native int nativeEnumSpanishMexico();
    private static native int nativeEnumSwedishSweden();
    private static native int nativeEnumTamilIndia();
    private static native int nativeEnumTeluguIndia();
    private static native int nativeEnumThaiThailand();
    private static native int nativeEnumUkrainianUkraine();
    private static native int nativeEnumVietnameseVietnam();
}
