package com.zennolor.lightid.sdk.embedded.constant;

/**
 * Constants of the language attribute.
 */
public class LanguageAttribute {

    /**
     * Language attribute that represents default.
     */
    public static String DEFAULT = "default";

    /**
     * Language attribute that represents arabic.
     */
    public static String AR = "ar";

    /**
     * Language attribute that represents catalan.
     */
    public static String CA = "ca";

    /**
     * Language attribute that represents chinese(simplified).
     */
    public static String ZH_HANS = "zh-Hans";

    /**
     * Language attribute that represents chinese(traditional).
     */
    public static String ZH_HANT = "zh-Hant";

    /**
     * Language attribute that represents czech.
     */
    public static String CS = "cs";

    /**
     * Language attribute that represents danish.
     */
    public static String DA = "da";

    /**
     * Language attribute that represents dutch.
     */
    public static String NL = "nl";

    /**
     * Language attribute that represents english.
     */
    public static String EN = "en";

    /**
     * Language attribute that represents finnish.
     */
    public static String FI = "fi";

    /**
     * Language attribute that represents french.
     */
    public static String FR = "fr";

    /**
     * Language attribute that represents german.
     */
    public static String DE = "de";

    /**
     * Language attribute that represents greek.
     */
    public static String EL = "el";

    /**
     * Language attribute that represents hebrew.
     */
    public static String HE = "he";

    /**
     * Language attribute that represents indonesian.
     */
    public static String ID = "id";

    /**
     * Language attribute that represents italian.
     */
    public static String IT = "it";

    /**
     * Language attribute that represents japanese.
     */
    public static String JA = "ja";

    /**
     * Language attribute that represents korean.
     */
    public static String KO =  "ko";

    /**
     * Language attribute that represents malay.
     */
    public static String MS = "ms";

    /**
     * Language attribute that represents norwegian bokmaal.
     */
    public static String NB = "nb";

    /**
     * Language attribute that represents polish.
     */
    public static String PL = "pl";

    /**
     * Language attribute that represents portuguese.
     */
    public static String PT = "pt";

    /**
     * Language attribute that represents ukrainian.
     */
    public static String UK = "uk";

    /**
     * Language attribute that represents croatian.
     */
    public static String HR = "hr";

    /**
     * Language attribute that represents hindi.
     */
    public static String HI = "hi";

    /**
     * Language attribute that represents russian.
     */
    public static String RU = "ru";

    /**
     * Language attribute that represents swedish.
     */
    public static String SV = "sv";

    /**
     * Language attribute that represents spanish.
     */
    public static String ES = "es";

    /**
     * Language attribute that represents tamil.
     */
    public static String TA = "ta";

    /**
     * Language attribute that represents thai.
     */
    public static String TH = "th";

    /**
     * Language attribute that represents turkish.
     */
    public static String TR = "tr";

    /**
     * Language attribute that represents vietnamese.
     */
    public static String VI = "vi";

    /**
     * Language attribute that represents hungarian.
     */
    public static String HU = "hu";
}
