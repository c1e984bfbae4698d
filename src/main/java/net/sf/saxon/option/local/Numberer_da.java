/*
 * Spells out Danish cardinal and ordinal numbers and gives Danish month and day names for the
 * abstract numberer. Both cardinal and ordinal build on head, which writes everything above the
 * last two digits as a list of parts, using the shared millions helper, below1000 and below100.
 * They differ only in how the last two digits, or the last scale word, are written. The word "og"
 * is passed to every case conversion so that title case leaves it in lower case.
 */
package net.sf.saxon.option.local;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Localization class for Danish: numbers in words ("et hundrede og enogtyve", with the
 * vigesimal tens "halvtreds", "tres", "halvfjerds", "firs", "halvfems"), ordinal words
 * ("enogtyvende"), numeric ordinals ("21."), and the names of months and days.
 */

public class Numberer_da extends AbstractNumberer {

    /**
     * Indexed by the value itself, 1 to 19; also read for the units digit that comes before "og"
     * and for a count of hundreds.
     */
    private static final String[] UNITS = {
            "", "en", "to", "tre", "fire", "fem", "seks", "syv", "otte", "ni", "ti", "elleve",
            "tolv", "tretten", "fjorten", "femten", "seksten", "sytten", "atten", "nitten"};

    /**
     * Indexed by the tens digit; entries 0 and 1 are never read, because below100 takes values
     * under 20 from UNITS.
     */
    private static final String[] TENS = {
            "", "", "tyve", "tredive", "fyrre", "halvtreds", "tres", "halvfjerds", "firs", "halvfems"};

    /**
     * Indexed by the last two digits when they are below 20; entry 0 is reached only for the
     * number zero itself, giving "nulte".
     */
    private static final String[] ORDINAL_UNITS = {
            "nulte", "første", "anden", "tredje", "fjerde", "femte", "sjette", "syvende", "ottende",
            "niende", "tiende", "ellevte", "tolvte", "trettende", "fjortende", "femtende",
            "sekstende", "syttende", "attende", "nittende"};

    private static final String[] ORDINAL_TENS = {
            "", "", "tyvende", "tredivte", "fyrretyvende", "halvtredsindstyvende", "tresindstyvende",
            "halvfjerdsindstyvende", "firsindstyvende", "halvfemsindstyvende"};

    /**
     * Kept in the same order as NumbererSupport.SCALES; a count of 1 takes this singular after
     * "en", and a larger count takes the plural from SCALE_MANY.
     */
    private static final String[] SCALE_ONE = {"trillion", "billiard", "billion", "milliard", "million"};

    private static final String[] SCALE_MANY = {"trillioner", "billiarder", "billioner", "milliarder", "millioner"};

    private static final String[] MONTHS = {
            "januar", "februar", "marts", "april", "maj", "juni", "juli", "august", "september",
            "oktober", "november", "december"};

    private static final String[] DAYS = {
            "mandag", "tirsdag", "onsdag", "torsdag", "fredag", "lørdag", "søndag"};

    private static String below100(int n) {
        if (n < 20) {
            return UNITS[n];
        }
        // For 21 the units word is joined before the tens with "og", giving "enogtyve"; for 50 the
        // tens word stands alone, giving "halvtreds".
        return (n % 10 == 0 ? "" : UNITS[n % 10] + "og") + TENS[n / 10];
    }

    private static String below1000(int n) {
        int h = n / 100;
        int r = n % 100;
        // A single hundred is written "et hundrede"; when h is 0 the string starts empty, so
        // below1000(21) is just "enogtyve".
        String s = h == 0 ? "" : (h == 1 ? "et" : UNITS[h]) + " hundrede";
        if (r > 0) {
            // " og " joins the remainder only after hundreds, so 121 gives "et hundrede og
            // enogtyve".
            s += (h == 0 ? "" : " og ") + below100(r);
        }
        return s;
    }

    /**
     * The words for the part of a number above its last two digits (for example "et tusind to
     * hundrede" for 1234), or an empty list if the number is below 100.
     */

    private static List<String> head(long n) {
        List<String> parts = new ArrayList<>();
        String millions = NumbererSupport.millions(n,
                (q, i) -> q == 1 ? "en " + SCALE_ONE[i] : below1000((int) q) + " " + SCALE_MANY[i]);
        if (!millions.isEmpty()) {
            parts.add(millions.trim());
        }
        n %= 1_000_000;
        int t = (int) (n / 1000);
        if (t > 0) {
            parts.add(t == 1 ? "et tusind" : below1000(t) + " tusind");
        }
        // The hundreds digit on its own is written as a round hundred such as "to hundrede"; the
        // last two digits are left to the caller.
        int h = (int) (n % 1000) / 100;
        if (h > 0) {
            parts.add(below1000(h * 100));
        }
        return parts;
    }

    private static String cardinal(long n) {
        if (n == 0) {
            return "nul";
        }
        List<String> parts = head(n);
        int r = (int) (n % 100);
        if (r > 0) {
            // "og" comes before the last two digits only when something precedes them: 1234 gives
            // "et tusind to hundrede og fireogtredive", while 21 gives "enogtyve".
            parts.add((parts.isEmpty() ? "" : "og ") + below100(r));
        }
        return String.join(" ", parts);
    }

    private static String ordinal(long n) {
        int r = (int) (n % 100);
        List<String> parts = head(n);
        // n == 0 is let in so that zero gives "nulte"; 21 gives "enogtyvende" and 121 gives "et
        // hundrede og enogtyvende".
        if (r > 0 || n == 0) {
            String last = r < 20 ? ORDINAL_UNITS[r] : (r % 10 == 0 ? "" : UNITS[r % 10] + "og") + ORDINAL_TENS[r / 10];
            parts.add((parts.isEmpty() ? "" : "og ") + last);
            return String.join(" ", parts);
        }
        // When the last two digits are zero, the ordinal is formed on the last word: "hundrede"
        // stays as it is, "tusind" takes "e" ("et tusinde"), and a plural scale word loses "er"
        // and takes "te" ("to millionte").
        String s = String.join(" ", parts);
        if (s.endsWith("hundrede")) {
            return s;
        } else if (s.endsWith("tusind")) {
            return s + "e";
        }
        return NumbererSupport.scaleOrdinal(s);
    }

    @Override
    public String toWords(long number) {
        // Title case keeps "og" in lower case, so 121 gives "Et Hundrede og Enogtyve".
        return NumbererSupport.title(cardinal(number), "og");
    }

    /**
     * Show a number as words in the case asked for; zero too is written in this language.
     */

    @Override
    public String toWords(long number, int wordCase) {
        return NumbererSupport.applyCase(cardinal(number), wordCase, "og");
    }

    @Override
    public String toOrdinalWords(String ordinalParam, long number, int wordCase) {
        // The ordinal parameter is not read; each number has a single ordinal form.
        return NumbererSupport.applyCase(ordinal(number), wordCase, "og");
    }

    /**
     * Danish numeric ordinals are written with a full stop: "1.", "21.".
     */

    @Override
    protected String ordinalSuffix(String ordinalParam, long number) {
        return ".";
    }

    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        // month is 1-based; the first three letters of the name serve as the abbreviation when the
        // full name is wider than maxWidth.
        return NumbererSupport.fit(MONTHS[month - 1], MONTHS[month - 1].substring(0, 3), minWidth, maxWidth);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        return NumbererSupport.fit(DAYS[day - 1], DAYS[day - 1].substring(0, 3), minWidth, maxWidth);
    }
}
