package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Localization class for Italian: numbers in words ("ventuno", "centottantatré", "duemila",
 * "un milione"), ordinal words ("ventunesimo"; an ordinal parameter "-a", "-i" or "-e" gives
 * the feminine or plural ending, "prima"), numeric ordinals ("1º", or "1ª" with "-a"), and the
 * names of months and days.
 */

public class Numberer_it extends AbstractNumberer {

    private static final String[] UNITS = {
            "", "uno", "due", "tre", "quattro", "cinque", "sei", "sette", "otto", "nove", "dieci",
            "undici", "dodici", "tredici", "quattordici", "quindici", "sedici", "diciassette",
            "diciotto", "diciannove"};

    private static final String[] TENS = {
            "", "", "venti", "trenta", "quaranta", "cinquanta", "sessanta", "settanta", "ottanta",
            "novanta"};

    private static final String[] ORDINAL_UNITS = {
            "zeresimo", "primo", "secondo", "terzo", "quarto", "quinto", "sesto", "settimo",
            "ottavo", "nono", "decimo"};

    private static final String[] SCALE_ONE = {"trilione", "biliardo", "bilione", "miliardo", "milione"};

    private static final String[] SCALE_MANY = {"trilioni", "biliardi", "bilioni", "miliardi", "milioni"};

    private static final String[] MONTHS = {
            "gennaio", "febbraio", "marzo", "aprile", "maggio", "giugno", "luglio", "agosto",
            "settembre", "ottobre", "novembre", "dicembre"};

    private static final String[] MONTH_ABBREVS = {
            "gen", "feb", "mar", "apr", "mag", "giu", "lug", "ago", "set", "ott", "nov", "dic"};

    private static final String[] DAYS = {
            "lunedì", "martedì", "mercoledì", "giovedì", "venerdì", "sabato", "domenica"};

    private static String below1000(int n) {
        int h = n / 100;
        int r = n % 100;
        String s = h == 0 ? "" : (h == 1 ? "" : UNITS[h]) + "cento";
        String rest;
        if (r < 20 || r % 10 == 0) {
            rest = r < 20 ? UNITS[r] : TENS[r / 10];
        } else {
            String tens = TENS[r / 10];
            int u = r % 10;
            // the tens lose their vowel before "uno" and "otto": "ventuno", "trentotto"
            rest = (u == 1 || u == 8 ? tens.substring(0, tens.length() - 1) : tens) + UNITS[u];
        }
        // "cento" loses its vowel before "otto" and "ottanta": "centotto", "centottanta"
        if (!s.isEmpty() && rest.startsWith("o")) {
            s = s.substring(0, s.length() - 1);
        }
        return s + rest;
    }

    /**
     * Write a number of 1 to 999 999 as one word; a final "tre" in a compound is written "tré".
     */

    private static String belowMillion(int n) {
        int t = n / 1000;
        String s = (t == 0 ? "" : t == 1 ? "mille" : below1000(t) + "mila") + below1000(n % 1000);
        return s.length() > 3 && s.endsWith("tre") ? s.substring(0, s.length() - 1) + "é" : s;
    }

    private static String cardinal(long n) {
        if (n == 0) {
            return "zero";
        }
        StringBuilder sb = new StringBuilder(NumbererSupport.millions(n,
                (q, i) -> q == 1 ? "un " + SCALE_ONE[i] : belowMillion((int) q) + " " + SCALE_MANY[i]));
        n %= 1_000_000;
        if (n > 0) {
            sb.append(belowMillion((int) n));
        }
        return sb.toString().trim();
    }

    private static String ordinal(long n) {
        if (n <= 10) {
            return ORDINAL_UNITS[(int) n];
        }
        String s = cardinal(n);
        if (s.startsWith("un ") && s.indexOf(' ', 3) < 0) {
            s = s.substring(3);
        }
        if (s.endsWith("tré")) {
            return s.substring(0, s.length() - 1) + "eesimo";
        } else if (s.endsWith("sei")) {
            return s + "esimo";
        } else if (s.endsWith("mila")) {
            return s.substring(0, s.length() - 4) + "millesimo";
        }
        return s.substring(0, s.length() - 1) + "esimo";
    }

    @Override
    public String toWords(long number) {
        return NumbererSupport.title(cardinal(number), null);
    }

    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        String s = NumbererSupport.withEnding(ordinal(number), ordinalParam, "-[aie]");
        return NumbererSupport.applyCase(s, wordCase, null);
    }

    /**
     * Italian numeric ordinals take the ordinal indicator: "1º", or "1ª" with the ordinal
     * parameter "-a".
     */

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        return "-a".equals(ordinalParam) ? "\u00aa" : "\u00ba";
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
