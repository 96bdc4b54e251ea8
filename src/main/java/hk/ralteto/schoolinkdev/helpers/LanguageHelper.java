package hk.ralteto.schoolinkdev.helpers;

import java.util.Locale;

public class LanguageHelper {

    /**
     * Simplified text is used only for a CN locale with non-empty scString; otherwise traditional text
     * if it is non-empty; otherwise English, which may itself be null.
     */
    public static String pickLocalizedText(String enString, String tcString, String scString) {
        if( isChineseLanguage() ) {
            if( isChinaRegion() && isNonEmpty( scString ) ) {
                return scString;
            }
            else if( isNonEmpty( tcString )) {
                return tcString;
            }
        }

        return enString;
    }

    public static boolean isNonEmpty( String s ) {
        return s != null && !s.isEmpty();
    }

    public static boolean isChinaRegion() {
        return Locale.getDefault().getCountry().toUpperCase().equals("CN");
    }
    public static boolean isChineseLanguage() {
        // Matches any language code containing "ZH", case-insensitively.
        return Locale.getDefault().getLanguage().toUpperCase().contains("ZH");
    }
}
