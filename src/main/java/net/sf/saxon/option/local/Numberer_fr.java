package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Localization class for French: numbers in words ("soixante et onze", "quatre-vingts",
 * "deux cent mille"), ordinal words ("vingt et unième"; "premier", or "première" with the ordinal
 * parameter "-e"), numeric ordinals ("1er", "1re", "2e"), and the names of months and days.
 */

public class Numberer_fr extends AbstractNumberer {

    private static final String[] UNITS = {
            "", "un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf", "dix",
            "onze", "douze", "treize", "quatorze", "quinze", "seize", "dix-sept", "dix-huit",
            "dix-neuf"};

    private static final String[] TENS = {
            "", "", "vingt", "trente", "quarante", "cinquante", "soixante", "soixante",
            "quatre-vingt", "quatre-vingt"};

    private static final String[] SCALE_NAMES = {"trillion", "billiard", "billion", "milliard", "million"};

    private static final String[] MONTHS = {
            "janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août", "septembre",
            "octobre", "novembre", "décembre"};

    private static final String[] MONTH_ABBREVS = {
            "janv", "févr", "mars", "avr", "mai", "juin", "juil", "août", "sept", "oct", "nov", "déc"};

    private static final String[] DAYS = {
            "lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"};

    /**
     * Join the word for a multiple of ten and the units that follow it: "vingt et un",
     * "vingt-deux", "soixante-treize", "quatre-vingt-onze".
     *
     * @param tens  the word for the tens
     * @param units the units, 0 to 19
     * @return the words
     */

    protected static String joinTens(String tens, int units) {
        if (units == 0) {
            return tens;
        }
        boolean et = (units == 1 || units == 11) && !tens.startsWith("quatre");
        return tens + (et ? " et " : "-") + UNITS[units];
    }

    /**
     * Get the words for a number from 1 to 99.
     *
     * @param n      the number
     * @param plural true if the number ends the whole number or stands before a noun such as
     *               "millions", where "quatre-vingt" takes a plural "s"
     * @return the words
     */

    protected String below100(int n, boolean plural) {
        if (n < 20) {
            return UNITS[n];
        }
        int t = n / 10;
        if (n == 80) {
            return plural ? "quatre-vingts" : "quatre-vingt";
        } else if (t == 7 || t == 9) {
            return joinTens(TENS[t], n % 10 + 10);
        }
        return joinTens(TENS[t], n % 10);
    }

    private String below1000(int n, boolean plural) {
        int h = n / 100;
        int r = n % 100;
        String s = h == 0 ? "" : h == 1 ? "cent" : UNITS[h] + " cent" + (r == 0 && plural ? "s" : "");
        if (r > 0) {
            s += (h == 0 ? "" : " ") + below100(r, plural);
        }
        return s;
    }

    private String cardinal(long n) {
        if (n == 0) {
            return "zéro";
        }
        StringBuilder sb = new StringBuilder(NumbererSupport.millions(n,
                (q, i) -> q == 1 ? "un " + SCALE_NAMES[i] : below1000((int) q, true) + " " + SCALE_NAMES[i] + "s"));
        n %= 1_000_000;
        int t = (int) (n / 1000);
        if (t > 0) {
            sb.append(t == 1 ? "mille" : below1000(t, false) + " mille").append(' ');
        }
        sb.append(below1000((int) (n % 1000), true));
        return sb.toString().trim();
    }

    private static boolean isFeminine(String ordinalParam) {
        return ordinalParam != null && ordinalParam.matches("-(e|re|ère)");
    }

    private String ordinal(long n, String ordinalParam) {
        if (n == 1) {
            return isFeminine(ordinalParam) ? "première" : "premier";
        }
        String s = cardinal(n);
        if (s.endsWith("cinq")) {
            return s + "uième";
        } else if (s.endsWith("neuf")) {
            return s.substring(0, s.length() - 1) + "vième";
        } else if (s.matches(".*(cents|vingts|ions|ards)")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("e")) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "ième";
    }

    @Override
    public String toWords(long number) {
        return NumbererSupport.title(cardinal(number), "et");
    }

    /**
     * Show a number as words in the case asked for; zero too is written in this language.
     */

    @Override
    public String toWords(long number, int wordCase) {
        return NumbererSupport.applyCase(cardinal(number), wordCase, "et");
    }

    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        return NumbererSupport.applyCase(ordinal(number, ordinalParam), wordCase, "et");
    }

    /**
     * French numeric ordinals: "1er" ("1re" with the ordinal parameter "-e"), then "2e", "3e".
     */

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        if (number == 1) {
            return isFeminine(ordinalParam) ? "re" : "er";
        }
        return "e";
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        return NumbererSupport.fit(MONTHS[month - 1], MONTH_ABBREVS[month - 1], minWidth, maxWidth);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        return NumbererSupport.fit(DAYS[day - 1], DAYS[day - 1].substring(0, 3), minWidth, maxWidth);
    }
}
