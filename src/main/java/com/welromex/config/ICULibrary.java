package com.welromex.config;

import java.util.Locale;

import com.ibm.icu.util.ULocale;

/**
 * Helper methods over the ICU4J library, used by the ICU-based numbering and collation.
 */

public class ICULibrary {

    private ICULibrary() {
    }

    /**
     * Get the BCP 47 language tag of a locale, as ICU names it: for example "de-CH" for German
     * as used in Switzerland, or "en" for English.
     *
     * @param locale the locale
     * @return the language tag of the locale
     */

    public static String getLanguageTag(Locale locale) {
        return ULocale.forLocale(locale).toLanguageTag();
    }
}
