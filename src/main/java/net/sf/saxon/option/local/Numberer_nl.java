package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Localization class for Dutch: numbers in words ("honderdeenentwintig", "tweeduizend drie",
 * "een miljoen"), ordinal words ("eenentwintigste", "achtste"), numeric ordinals ("21e"), and
 * the names of months and days.
 */

public class Numberer_nl extends AbstractNumberer {

    private static final String[] UNITS = {
            "", "een", "twee", "drie", "vier", "vijf", "zes", "zeven", "acht", "negen", "tien",
            "elf", "twaalf", "dertien", "veertien", "vijftien", "zestien", "zeventien", "achttien",
            "negentien"};

    private static final String[] TENS = {
            "", "", "twintig", "dertig", "veertig", "vijftig", "zestig", "zeventig", "tachtig",
            "negentig"};

    private static final String[] ORDINAL_UNITS = {
            "nulde", "eerste", "tweede", "derde", "vierde", "vijfde", "zesde", "zevende", "achtste",
            "negende", "tiende", "elfde", "twaalfde", "dertiende", "veertiende", "vijftiende",
            "zestiende", "zeventiende", "achttiende", "negentiende"};

    private static final String[] SCALE_NAMES = {"triljoen", "biljard", "biljoen", "miljard", "miljoen"};

    private static final String[] MONTHS = {
            "januari", "februari", "maart", "april", "mei", "juni", "juli", "augustus", "september",
            "oktober", "november", "december"};

    private static final String[] MONTH_ABBREVS = {
            "jan", "feb", "mrt", "apr", "mei", "jun", "jul", "aug", "sep", "okt", "nov", "dec"};

    private static final String[] DAYS = {
            "maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag", "zondag"};

    private static final String[] DAY_ABBREVS = {"ma", "di", "wo", "do", "vr", "za", "zo"};

    private static String below1000(int n) {
        int h = n / 100;
        int r = n % 100;
        String s = h == 0 ? "" : (h == 1 ? "" : UNITS[h]) + "honderd";
        if (r < 20) {
            return s + UNITS[r];
        }
        int u = r % 10;
        if (u == 0) {
            return s + TENS[r / 10];
        }
        // "tweeëntwintig", "drieëntwintig", but "eenentwintig"
        return s + UNITS[u] + (UNITS[u].endsWith("e") ? "ën" : "en") + TENS[r / 10];
    }

    /**
     * Write a number of 1 to 999 999: one word, with a space after "duizend".
     */

    private static String belowMillion(int n) {
        int t = n / 1000;
        int r = n % 1000;
        String s = t == 0 ? "" : (t == 1 ? "" : below1000(t)) + "duizend";
        return r == 0 ? s : (s.isEmpty() ? "" : s + " ") + below1000(r);
    }

    private static String cardinal(long n) {
        if (n == 0) {
            return "nul";
        }
        StringBuilder sb = new StringBuilder(NumbererSupport.millions(n,
                (q, i) -> belowMillion((int) q) + " " + SCALE_NAMES[i]));
        n %= 1_000_000;
        if (n > 0) {
            sb.append(belowMillion((int) n));
        }
        return sb.toString().trim();
    }

    /**
     * Get the ordinal words for a number, in lower case.
     *
     * @param n the number
     * @return the ordinal words, for example "eenentwintigste"
     */

    protected String ordinal(long n) {
        int r = (int) (n % 100);
        if (r < 20 && (r > 0 || n == 0)) {
            long head = n - r;
            return (head == 0 ? "" : cardinal(head) + (head % 1000 == 0 ? " " : "")) + ORDINAL_UNITS[r];
        }
        return cardinal(n) + "ste";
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
        return NumbererSupport.applyCase(ordinal(number), wordCase, null);
    }

    /**
     * Dutch numeric ordinals end in "e": "1e", "8e", "21e".
     */

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        return "e";
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        return NumbererSupport.fit(MONTHS[month - 1], MONTH_ABBREVS[month - 1], minWidth, maxWidth);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        return NumbererSupport.fit(DAYS[day - 1], DAY_ABBREVS[day - 1], minWidth, maxWidth);
    }
}
