/*
 * Spells out German cardinal and ordinal numbers and gives German month and day names for the
 * abstract numberer. cardinal writes the part of a number that is a million or more as separate,
 * capitalized scale words through the shared millions helper, and the rest as one compound word
 * from belowMillion. ordinal builds on cardinal, choosing its form by the last two digits and by
 * whether the number is a whole number of millions. Case conversion passes no conjunction, because
 * "und" sits inside the compound word.
 */
package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Localization class for German: numbers in words ("einundzwanzig", "eine Million"), ordinal
 * words ("einundzwanzigste", declined by an ordinal parameter such as "-er" or "-en"), numeric
 * ordinals ("21."), and the names of months and days.
 */

public class Numberer_de extends AbstractNumberer {

    /**
     * Indexed by the value, 1 to 19; also read for the hundreds digit and for a units digit placed
     * before "und".
     */
    private static final String[] UNITS = {
            "", "ein", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun",
            "zehn", "elf", "zwölf", "dreizehn", "vierzehn", "fünfzehn", "sechzehn", "siebzehn",
            "achtzehn", "neunzehn"};

    /**
     * Indexed by the tens digit; entries 0 and 1 are never read, since values below 20 come from
     * UNITS.
     */
    private static final String[] TENS = {
            "", "", "zwanzig", "dreißig", "vierzig", "fünfzig", "sechzig", "siebzig", "achtzig",
            "neunzig"};

    /**
     * Indexed by the last two digits when they are below 20; these irregular forms ("dritte",
     * "siebte") are appended whole rather than formed with "ste".
     */
    private static final String[] ORDINAL_UNITS = {
            "nullte", "erste", "zweite", "dritte", "vierte", "fünfte", "sechste", "siebte", "achte",
            "neunte", "zehnte", "elfte", "zwölfte", "dreizehnte", "vierzehnte", "fünfzehnte",
            "sechzehnte", "siebzehnte", "achtzehnte", "neunzehnte"};

    /**
     * Kept in the same order as NumbererSupport.SCALES; a count of 1 takes this singular after
     * "eine", and any larger count takes the plural from SCALE_MANY.
     */
    private static final String[] SCALE_ONE = {"Trillion", "Billiarde", "Billion", "Milliarde", "Million"};

    private static final String[] SCALE_MANY = {"Trillionen", "Billiarden", "Billionen", "Milliarden", "Millionen"};

    private static final String[] MONTHS = {
            "Januar", "Februar", "März", "April", "Mai", "Juni", "Juli", "August", "September",
            "Oktober", "November", "Dezember"};

    private static final String[] MONTH_ABBREVS = {
            "Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"};

    private static final String[] DAYS = {
            "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag", "Sonntag"};

    private static final String[] DAY_ABBREVS = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

    /**
     * Write a number of 1 to 999 999 as one word; a final 1 is written "ein".
     */

    private static String belowMillion(int n) {
        StringBuilder sb = new StringBuilder();
        if (n >= 1000) {
            // The thousands count is written by this same method, so 21 000 gives
            // "einundzwanzigtausend".
            sb.append(belowMillion(n / 1000)).append("tausend");
            n %= 1000;
        }
        if (n >= 100) {
            sb.append(UNITS[n / 100]).append("hundert");
            n %= 100;
        }
        if (n >= 20) {
            // A units digit comes before the tens, joined by "und", so 21 gives "einundzwanzig".
            if (n % 10 != 0) {
                sb.append(UNITS[n % 10]).append("und");
            }
            sb.append(TENS[n / 10]);
        } else {
            sb.append(UNITS[n]);
        }
        return sb.toString();
    }

    private static String cardinal(long n) {
        if (n == 0) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(NumbererSupport.millions(n,
                (q, i) -> q == 1 ? "eine " + SCALE_ONE[i] : belowMillion((int) q) + " " + SCALE_MANY[i]));
        n %= 1_000_000;
        if (n > 0) {
            sb.append(belowMillion((int) n));
            // A number that ends in a bare "ein" takes an "s": 1001 gives "eintausendeins" and 2
            // 000 001 gives "zwei Millionen eins".
            if (sb.toString().endsWith("ein")) {
                sb.append('s');
            }
        }
        // trim drops the space that millions leaves after the last scale word when nothing below a
        // million follows, as in "eine Million".
        return sb.toString().trim();
    }

    private static String ordinal(long n) {
        int rest = (int) (n % 100);
        // When the last two digits are 1 to 19, or the number is zero, the ordinal ends in an
        // irregular word taken from ORDINAL_UNITS.
        if (rest < 20 && (rest > 0 || n == 0)) {
            long head = n - rest;
            if (head == 0) {
                return ORDINAL_UNITS[rest];
            }
            // After a whole number of millions the ordinal is a separate word ("zwei Millionen
            // erste" for 2 000 001); otherwise it is joined to what precedes it
            // ("einhundertdritte" for 103).
            return cardinal(head) + (head % 1_000_000 == 0 ? " " : "") + ORDINAL_UNITS[rest];
        }
        // Any other number that is not a multiple of a million takes "ste" on its cardinal: 21
        // gives "einundzwanzigste", 100 gives "einhundertste".
        if (n % 1_000_000 != 0) {
            return cardinal(n) + "ste";
        }
        String words = cardinal(n);
        String head = words.substring(0, words.lastIndexOf(' ') + 1);
        // For a whole number of millions, the ordinal is formed on the last scale word, found as
        // the smallest scale with a non-zero count. Its singular loses a final "e" and takes
        // "ste": 2 000 000 gives "zwei Millionste", and 10^9 skips the million (count 1000 % 1000
        // = 0) to give "eine Milliardste".
        for (int i = NumbererSupport.SCALES.length - 1; i >= 0; i--) {
            if ((n / NumbererSupport.SCALES[i]) % 1000 != 0) {
                String stem = SCALE_ONE[i].endsWith("e")
                        ? SCALE_ONE[i].substring(0, SCALE_ONE[i].length() - 1)
                        : SCALE_ONE[i];
                return head + stem + "ste";
            }
        }
        return words;
    }

    @Override
    public String toWords(long number) {
        // Each space-separated word is capitalized, so 2 000 001 gives "Zwei Millionen Eins".
        return NumbererSupport.title(cardinal(number), null);
    }

    /**
     * Show a number as words in the case asked for; zero too is written in this language.
     */

    @Override
    public String toWords(long number, int wordCase) {
        return NumbererSupport.applyCase(cardinal(number), wordCase, null);
    }

    /**
     * Show an ordinal number as German words. The word ends in "e" ("erste"); an ordinal
     * parameter "-er", "-es", "-en" or "-em" gives that ending instead ("erster").
     */

    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        // An ordinal parameter matching "-e[mnrs]" replaces the final "e", so 1 with "-er" gives
        // "erster"; any other parameter leaves the word unchanged.
        String s = NumbererSupport.withEnding(ordinal(number), ordinalParam, "-e[mnrs]");
        return NumbererSupport.applyCase(s, wordCase, null);
    }

    /**
     * German numeric ordinals are written with a full stop: "1.", "21.".
     */

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        return ".";
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        // month is 1-based; the fixed abbreviations ("Mär", "Mo") are used when the full name is
        // wider than maxWidth.
        return NumbererSupport.fit(MONTHS[month - 1], MONTH_ABBREVS[month - 1], minWidth, maxWidth);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        return NumbererSupport.fit(DAYS[day - 1], DAY_ABBREVS[day - 1], minWidth, maxWidth);
    }
}
