package com.ralrerix.android.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the current locale into an integer id, and turns such ids into date and time patterns. The
 * pattern methods accept any int, because ids with no case of their own fall to the default
 * branch.
 */
public class LocaleDateFormats {
    /**
     * Built on the first getLcid call and reused after that. Keys are the language and the country
     * joined by an underscore.
     */
    private static Map<String, Integer> lcidByLocale = null;

    /**
     * Returns the id for the current locale's language and country, or 0 when that pair is not in
     * the table. A locale with no country gives a key ending in an underscore, which no entry
     * matches. 0 has no case below, so it yields "M/d/yyyy" and "h:mm:ss a".
     */
    public static int getLcid() {
        if (lcidByLocale == null) {
            lcidByLocale = new HashMap<>();
            // Parallel to lcids: string i is paired with id i. Adding or removing a string without
            // its id shifts every later pair onto the wrong id.
            String[] localeStrings = new String[]{
                "da_DK", "de_DE", "de_CH", "en_GB", "en_US", "es_ES", "fr_BE",
                "fr_CH", "fr_FR", "fr_CA", "it_CH", "it_IT", "ja_JP", "ko_KR",
                "nl_BE", "nl_NL", "pl_PL", "pt_BR", "ru_RU", "sv_SE", "zh_CN",
                "zh_TW", "ar_DZ", "ar_BH", "ar_EG", "ar_IQ", "ar_JO", "ar_KW",
                "ar_LB", "ar_LY", "ar_MA", "ar_OM", "ar_QA", "ar_SA", "ar_SY",
                "ar_TN", "ar_AE", "ar_YE", "az_AZ", "en_BZ", "zh_SG", "zh_HK",
                "zh_MO", "en_HK", "en_AU", "en_BZ", "en_CA", "en_CB", "en_IE",
                "en_JM", "en_NZ", "en_PH", "en_ZA", "en_TT", "en_ZW", "en_SG",
                "fr_LU", "gd_IE", "de_AT", "de_LI", "de_LU", "de_CH", "gu_IN",
                "ms_MY", "ms_BN", "no_NO", "pa_IN", "ro_RO", "rm_CH", "sr_RS",
                "sr_BA", "es_ES", "es_AR", "es_BO", "es_CL", "es_CO", "es_CR",
                "es_DO", "es_EC", "es_GT", "es_HN", "es_MX", "es_NI", "es_PA",
                "es_PE", "es_PR", "es_UY", "es_VE", "es_SV", "es_PY", "pt_BR",
                "pt_PT", "ru_MA", "sv_SE", "sv_FI", "cy_GB", "ur_IN", "en_VI",
                "haw_US", "mt_MT", "ru_UA", "sr_ME", "es_US"
            };
            // Some keys appear twice (en_BZ, de_CH, es_ES, pt_BR, sv_SE), and the later put wins.
            // So es_ES ends up as 1034, not 3082, and en_BZ ends up as 10249, not 1068. ru_UA maps
            // to -1.
            int[] lcids = new int[]{
                1030, 1031, 2055, 2057, 1033, 3082, 2060, 4108, 1036, 3084, 2064,
                1040, 1041, 1042, 2067, 1043, 1045, 1046, 1049, 1053, 2052, 1028,
                5121, 15361, 3073, 2049, 11265, 13313, 12289, 4097, 6145, 8193,
                16385, 1025, 10241, 7169, 14337, 9217, 2092, 1068, 4100, 3076,
                5124, 15369, 3081, 10249, 4105, 9225, 6153, 8201, 5129, 13321,
                7177, 11273, 12297, 18441, 5132, 2108, 3079, 5127, 4103, 2055,
                1095, 1086, 2110, 1044, 1094, 1048, 1047, 3098, 7194, 1034, 11274,
                16394, 13322, 9226, 5130, 7178, 12298, 4106, 18442, 2058, 19466,
                6154, 10250, 20490, 14346, 8202, 17418, 15370, 1046, 2070, 2073,
                1053, 2077, 1106, 2080, 1033, 1033, 1082, -1, 12314, 21514
            };

            // The loop runs to lcids.length, so localeStrings must be at least that long or the
            // loop throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < lcids.length; ++i) {
                lcidByLocale.put(localeStrings[i], lcids[i]);
            }
        }

        // Read on every call, so a change of locale is picked up without rebuilding the map.
        Locale locale = StyleUtils.currentLocale();
        // German in Germany, for example, gives "de_DE", which maps to 1031.
        String localeKey = locale.getLanguage() + "_" + locale.getCountry();
        Integer value = lcidByLocale.get(localeKey);

        return (value != null) ? value : 0;
    }

    /**
     * Joins the date pattern, one space and the time pattern. 1031 gives "dd.MM.yyyy HH:mm:ss",
     * and 1033 gives "M/d/yyyy h:mm:ss a".
     */
    public static String getDateTimePattern(int MstrLocale) {
        return getDatePattern(MstrLocale) + " " + getTimePattern(MstrLocale);
    }

    /**
     * Many ids share one branch here. The date grouping is separate from the time grouping in
     * getTimePattern, so ids that share a date pattern can still differ in time.
     */
    public static String getDatePattern(int MstrLocale) {
        switch (MstrLocale) {
            // -1 comes from the ru_UA entry in getLcid's table.
            case -1:
            case 1031: //German (Germany)
            case 1044: //Norwegian (Bokmål)
            case 1048: //Romanian (Romania)
            case 1049: //Russian (Russia)
            case 1055: //Turkish
            case 1058: //Ukrainian
            case 1059: //Belarusian
            case 1061: //Estonian
            case 1067:
            case 1068: //Azeri (Latin)
            case 1071: //FYRO Macedonian
            case 1079: //Georgian
            case 1087: //Kazakh
            case 1092: //Tatar
            case 2055: //German (Switzerland)
            case 2064: //Italian (Switzerland)
            case 2068:
            case 2092: //Azeri (Cyrillic)
            case 2115: //Uzbek (Cyrillic)
            case 3079: //German (Austria)
            case 4103: //German (Luxembourg)
            case 4108: //French (Switzerland)
            case 5127: //German (Liechtenstein)
            case 6170: //Serbian Latin (Bosnia and Herzegovina)
            case 7194:
                return "dd.MM.yyyy";
            case 1025: //Arabic
            case 1027: //Catalan
            case 1034: //Spanish (Spain-Traditional Sort)
            case 1036: //French (France)
            case 1037: //Hebrew
            case 1040: //Italian (Italy)
            case 1047: //Rhaeto-Romanic
            case 1056: //Urdu
            case 1057: //Indonesian
            case 1066: //Vietnamese
            case 1082: //Maltese
            case 1086: //Malay (Malaysia)
            case 1106: //Welsh
            case 2049: //Arabic (Iraq)
            case 2057:
            case 2058:
            case 2080:
            case 2110: //Malay (Brunei Darussalam)
            case 3073: //Arabic (Egypt)
            case 3082: //Spanish (Modern Sort; Spain)
            case 4097: //Arabic (Libya)
            case 4105: //English (Canada)
            case 4106: //Spanish (Guatemala)
            case 5130: //Spanish (Costa Rica)
            case 5132:
            case 6153:
            case 6156:
            case 7178: //Spanish (Dominican Republic)
            case 8193:
            case 8201: //English (Jamaica)
            case 8202: //Spanish (Venezuela)
            case 9217: //Arabic (Yemen)
            case 9226: //Spanish (Colombia)
            case 10241: //Arabic (Syria)
            case 10249: //English (Belize (BZ))
            case 10250: //Spanish (Peru)
            case 11265:
            case 11273: //English (Trinidad and Tobago)
            case 11274: //Spanish (Argentina)
            case 12289:
            case 12298: //Spanish (Ecuador)
            case 13313: //Arabic (Kuwait)
            case 14337: //Arabic (U.A.E.)
            case 14346: //Spanish (Uruguay)
            case 15361: //Arabic (Bahrain)
            case 15370:
            case 16385: //Arabic (Qatar)
            case 16394: //Spanish (Bolivia)
            case 17418:
            case 18442: //Spanish (Honduras)
            case 19466: //Spanish (Nicaragua)
            case 20490: //Spanish (Puerto Rico)
                return "dd/MM/yyyy";
            case 1026: //Bulgarian
                return "dd.M.yyyy";
            case 1028: //Chinese (Traditional)
                return "yyyy/M/d";
            case 1029: //Czech
            case 1035: //Finnish
            case 1039: //Icelandic
            case 1050: //Croatian
            case 1060: //Slovenian
            case 2074: //Serbian (Latin)
            case 2077: //Swedish (Finland)
            case 3098: //Serbian (Cyrillic)
            case 11290:
            case 12314:
                return "d.M.yyyy";
            case 1030: //Danish
            case 1080: //Faroese
            case 1081: //Hindi
            case 1097: //Tamil
            case 1102:
            case 1103:
            case 1111: //Konkani
            case 2070: //Portuguese
            case 5121: //Arabic (Algeria)
            case 6145:
            case 7169:
            case 13322: //Spanish (Chile)
                return "dd-MM-yyyy";
            case 1032: //Greek
            case 1046: //Portuguese (Brazil)
            case 1054: //Thai
            case 3076: //Chinese (Hong Kong)
            case 4100: //Chinese (Singapore)
            case 5124: //Chinese (Macau)
            case 18441:
                return "d/M/yyyy";
            case 1033: //English (United States)
            case 1089: //Kiswahili
            case 12297: //English (Zimbabwe)
            case 13321: //English (Philippines)
                return "M/d/yyyy";
            case 1038: //Hungarian
                return "yyyy. MM. dd.";
            case 1041: //Japanese (Japan)
            case 1065: //Persian (Iran)
            case 1069: //Basque
            case 1078: //Afrikaans
            case 7177:
                return "yyyy/MM/dd";
            case 1042: //Korean (Korean Extended Wansung)
            case 1045: //Polish (Poland)
            case 1052: //Albanian
            case 1053: //Swedish (Sweden)
            case 3084: //French (Canada)
                return "yyyy-MM-dd";
            case 1043: //Dutch (Netherlands)
                return "d-M-yyyy";
            case 1051: //Slovak
                return "d. M. yyyy";
            case 1062: //Latvian
            case 1063: //Lithuanian
                return "yyyy.MM.dd.";
            case 2052: //Chinese (PRC)
                return "yyyy-M-d";
            case 2060: //French (Belgium)
            case 2067:
            case 3081:
            case 5129:
                return "d/MM/yyyy";
            case 6154:
            case 9225:
                return "MM/dd/yyyy";
            case 1091: //Uzbek (Latin)
                return "dd/MM yyyy";
            // Also reached by 0, which getLcid returns for unmapped locales. Ids that the table
            // holds but no case lists, such as 21514 for es_US, land here too.
            default:
                return "M/d/yyyy";
        }
    }

    /**
     * Ids with no case fall to "h:mm:ss a", the same pattern the 1033 group returns.
     */
    public static String getTimePattern(int MstrLocale) {
        switch (MstrLocale) {
            case 1026: //Bulgarian
            case 1027:
            case 1030: //Danish
            case 1031: //German (Germany)
            case 1036: //French (France)
            case 1037: //Hebrew
            case 1039: //Icelandic (Iceland)
            case 1044: //Norwegian (Bokmål)
            case 1045: //Polish (Poland)
            case 1046: //Portuguese (Brazil)
            case 1047: //Rhaeto-Romanic (Switzerland)
            case 1048: //Romanian (Romania)
            case 1053: //Swedish (Sweden)
            case 1055: //Turkish (Turkey)
            case 1063: //Lithuanian
            case 1069: //Basque (Basque)
            case 1071: //FYRO Macedonian
            case 1080: //Faroese
            case 1081: //Hindi
            case 1082: //Maltese
            case 1091:
            case 1097: //Tamil
            case 1102:
            case 1103:
            case 1106: //Welsh
            case 1111: //Konkani
            case 2055: //German (Switzerland)
            case 2057:
            case 2064: //Italian (Switzerland)
            case 2068:
            case 2077: //Swedish (Finland)
            case 2115: //Uzbek (Cyrillic)
            case 3079: //German (Austria)
            case 3084: //French (Canada)
            case 4103: //German (Luxembourg)
            case 4108: //French (Switzerland)
            case 5127: //German (Liechtenstein)
            case 5132:
            case 6153:
            case 6156: //French (Monaco)
                return "HH:mm:ss";
            // -1 (ru_UA) lands here, so its full pattern is "dd.MM.yyyy H:mm:ss". 1031 shares its
            // date pattern but gets "HH:mm:ss".
            case -1:
            case 1029: //Czech
            case 1034: //Spanish (Spain-Traditional Sort)
            case 1035: //Finnish (Finland)
            case 1038: //Hungarian (Hungary)
            case 1040: //Italian (Italy)
            case 1041: //Japanese (Japan)
            case 1043: //Dutch (Netherlands)
            case 1049: //Russian (Russia)
            case 1050: //Croatian
            case 1051: //Slovak
            case 1054:
            case 1057: //Indonesian
            case 1058:
            case 1059:
            case 1060: //Slovenian
            case 1061: //Estonian (Estonia)
            case 1062: //Latvian
            case 1067:
            case 1068: //Azeri (Latin)
            case 1079: //Georgian
            case 1086:
            case 1087: //Kazakh
            case 1092: //Tatar
            case 2052: //Chinese (PRC)
            case 2060:
            case 2067:
            case 2070:
            case 2074: //Serbian (Latin)
            case 2092: //Azeri (Cyrillic)
            case 2110:
            case 3076: //Chinese (Hong Kong)
            case 3082:
            case 3098: //Serbian (Cyrillic)
            case 5121: //Arabic (Algeria)
            case 5124: //Chinese (Macau)
            case 6145:
            case 6170:
            case 7169:
            case 7194:
            case 11290:
            case 12298: //Spanish (Ecuador)
            case 12314:
            case 13322: //Spanish (Chile)
                return "H:mm:ss";
            case 1078: //Afrikaans
            case 7177:
            case 10249: //English (Belize (BZ))
            case 11273: //English (Trinidad and Tobago)
                return "hh:mm:ss";
            case 1025: //Arabic
            case 1065: //Persian (Iran)
            case 2049:
            case 2058:
            case 3073: //Arabic (Egypt)
            case 4097:
            case 4106:
            case 5130:
            case 6154:
            case 7178:
            case 8193:
            case 8201:
            case 8202:
            case 9217:
            case 9226:
            case 10241:
            case 10250: //Spanish (Peru)
            case 11265:
            case 11274:
            case 12289:
            case 13313:
            case 14337:
            case 14346:
            case 15361:
            case 15370:
            case 16385:
            case 16394:
            case 17418:
            case 18442:
            case 19466:
            case 20490:
                return "hh:mm:ss a";
            case 1028: //Chinese (Traditional)
                return "a hh:mm:ss";
            case 1032: //Greek
            case 1033: //English (United States)
            case 1056:
            case 1066: //Vietnamese
            case 1089: //Kiswahili
            case 3081:
            case 4105:
            case 5129:
            case 9225:
            case 12297: //English (Zimbabwe)
            case 13321: //English (Philippines)
                return "h:mm:ss a";
            case 1042: //Korean (Korean Extended Wansung)
            case 4100: //Chinese (Singapore)
                return "a h:mm:ss";
            case 2080:
            case 18441:
                return "h:mm:ss a";
            case 1052: //Albanian
                return "h.mm.ss.a";
            case 1094: //Punjabi
                return "a hh:mm:ss";
            default:
                return "h:mm:ss a";
        }
    }
}
