package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Localization class for Swedish: numbers in words ("etthundratjugoett", "två miljoner"),
 * ordinal words ("tjugoförsta"; an ordinal parameter "-e" gives the masculine forms "förste",
 * "andre"), numeric ordinals ("1:a", "3:e"), and the names of months and days.
 */

public class Numberer_sv extends AbstractNumberer {

    private static final String[] UNITS = {
            "", "ett", "två", "tre", "fyra", "fem", "sex", "sju", "åtta", "nio", "tio", "elva",
            "tolv", "tretton", "fjorton", "femton", "sexton", "sjutton", "arton", "nitton"};

    private static final String[] TENS = {
            "", "", "tjugo", "trettio", "fyrtio", "femtio", "sextio", "sjuttio", "åttio", "nittio"};

    private static final String[] ORDINAL_UNITS = {
            "nollte", "första", "andra", "tredje", "fjärde", "femte", "sjätte", "sjunde", "åttonde",
            "nionde", "tionde", "elfte", "tolfte", "trettonde", "fjortonde", "femtonde", "sextonde",
            "sjuttonde", "artonde", "nittonde"};

    private static final String[] SCALE_ONE = {"triljon", "biljard", "biljon", "miljard", "miljon"};

    private static final String[] SCALE_MANY = {"triljoner", "biljarder", "biljoner", "miljarder", "miljoner"};

    private static final String[] MONTHS = {
            "januari", "februari", "mars", "april", "maj", "juni", "juli", "augusti", "september",
            "oktober", "november", "december"};

    private static final String[] DAYS = {
            "måndag", "tisdag", "onsdag", "torsdag", "fredag", "lördag", "söndag"};

    private static String below1000(int n) {
        int h = n / 100;
        int r = n % 100;
        String s = h == 0 ? "" : UNITS[h] + "hundra";
        return s + (r < 20 ? UNITS[r] : TENS[r / 10] + UNITS[r % 10]);
    }

    /**
     * Write a number of 1 to 999 999 as one word.
     */

    private static String belowMillion(int n) {
        String s = "";
        if (n >= 1000) {
            s = below1000(n / 1000);
            // "ett" + "tusen" is written "ettusen"
            if (s.endsWith("tt")) {
                s = s.substring(0, s.length() - 1);
            }
            s += "tusen";
        }
        return s + below1000(n % 1000);
    }

    private static String cardinal(long n) {
        if (n == 0) {
            return "noll";
        }
        String millions = NumbererSupport.millions(n,
                (q, i) -> q == 1 ? "en " + SCALE_ONE[i] : belowMillion((int) q) + " " + SCALE_MANY[i]);
        return (millions + belowMillion((int) (n % 1_000_000))).trim();
    }

    private static String ordinal(long n) {
        int r = (int) (n % 100);
        if (r > 0 || n == 0) {
            String last = r < 20 ? ORDINAL_UNITS[r]
                    : (r % 10 == 0 ? TENS[r / 10] + "nde" : TENS[r / 10] + ORDINAL_UNITS[r % 10]);
            long head = n - r;
            return (head == 0 ? "" : cardinal(head) + (head % 1_000_000 == 0 ? " " : "")) + last;
        }
        String s = cardinal(n);
        if (n % 1_000_000 != 0) {
            // "hundra" and "tusen" take "de": "hundrade", "tusende"
            return s + "de";
        }
        return NumbererSupport.scaleOrdinal(s);
    }

    @Override
    public String toWords(long number) {
        return NumbererSupport.title(cardinal(number), null);
    }

    /**
     * Show a number as words in the case asked for; zero too is written in this language.
     */

    @Override
    public String toWords(long number, int wordCase) {
        return NumbererSupport.applyCase(cardinal(number), wordCase, null);
    }

    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s = ordinal(number);
        if ("-e".equals(ordinalParam) && (s.endsWith("första") || s.endsWith("andra"))) {
            s = s.substring(0, s.length() - 1) + "e";
        }
        return NumbererSupport.applyCase(s, wordCase, null);
    }

    /**
     * Swedish numeric ordinals end in ":a" after a final 1 or 2 (but not 11 or 12), otherwise in
     * ":e": "1:a", "2:a", "3:e", "11:e", "21:a".
     */

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        long units = number % 10;
        long tens = number % 100;
        return (units == 1 || units == 2) && tens != 11 && tens != 12 ? ":a" : ":e";
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        return NumbererSupport.fit(MONTHS[month - 1], MONTHS[month - 1].substring(0, 3), minWidth, maxWidth);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        return NumbererSupport.fit(DAYS[day - 1], DAYS[day - 1].substring(0, 3), minWidth, maxWidth);
    }
}
