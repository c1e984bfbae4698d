package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Helpers shared by the numberers of this package: case conversion of spelled-out words, and
 * the fitting of month and day names to the width that a picture asks for.
 */

final class NumbererSupport {

    /**
     * The values of the scale words, from 10^18 (trillion, or its equivalent) down to a million
     */

    static final long[] SCALES = {
            1_000_000_000_000_000_000L, 1_000_000_000_000_000L, 1_000_000_000_000L, 1_000_000_000L,
            1_000_000L};

    /**
     * Writes a count of a scale word in a language, for example "two million"
     */

    interface ScaleWords {

        /**
         * Write a count of a scale word
         *
         * @param count the count, 1 or more
         * @param scale the index of the scale word in {@link #SCALES}
         * @return the words
         */

        String write(long count, int scale);
    }

    private NumbererSupport() {
    }

    /**
     * Write the part of a number that is a million or more: for each scale, from the largest down,
     * that the number holds at least once, the count of it, each followed by a space.
     *
     * @param n     the number
     * @param words how the language writes a count of a scale word
     * @return the words, or "" if the number is below a million
     */

    static String millions(long n, ScaleWords words) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SCALES.length; i++) {
            long q = n / SCALES[i];
            if (q > 0) {
                sb.append(words.write(q, i)).append(' ');
                n %= SCALES[i];
            }
        }
        return sb.toString();
    }

    /**
     * Make the ordinal of words that end in the plural of a scale word, as the Scandinavian
     * languages do: the plural ending "er" is dropped and "te" is added ("to millioner" becomes
     * "to millionte").
     *
     * @param s the cardinal words
     * @return the ordinal words
     */

    static String scaleOrdinal(String s) {
        int space = s.lastIndexOf(' ');
        String scale = s.substring(space + 1).replaceAll("er$", "");
        return s.substring(0, space + 1) + scale + "te";
    }

    /**
     * Give an ordinal word the ending that an ordinal parameter asks for, if the parameter has
     * the given form: the last letter of the word is replaced by the parameter less its leading
     * hyphen ("erste" with "-er" becomes "erster").
     *
     * @param word         the ordinal word
     * @param ordinalParam the ordinal parameter, or null
     * @param form         a regular expression that the parameter must match
     * @return the word with the ending, or the word unchanged
     */

    static String withEnding(String word, String ordinalParam, String form) {
        if (ordinalParam != null && ordinalParam.matches(form)) {
            return word.substring(0, word.length() - 1) + ordinalParam.substring(1);
        }
        return word;
    }

    /**
     * Capitalize the first letter of each space-separated word, except the word "and" of the
     * language, which stays in lower case (as in "One Hundred and One").
     *
     * @param s           words in lower case (nouns may already be capitalized)
     * @param conjunction the separate word for "and" in the language, or null if there is none
     * @return the words in title case
     */

    static String title(String s, String conjunction) {
        StringBuilder sb = new StringBuilder(s.length());
        for (String word : s.split(" ", -1)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (word.isEmpty() || word.equals(conjunction)) {
                sb.append(word);
            } else {
                sb.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
            }
        }
        return sb.toString();
    }

    /**
     * Put words into the case that a picture asks for.
     *
     * @param s           the words, in lower case apart from capitalized nouns
     * @param wordCase    {@link AbstractNumberer#UPPER_CASE}, {@link AbstractNumberer#LOWER_CASE}
     *                    or {@link AbstractNumberer#TITLE_CASE}
     * @param conjunction the separate word for "and" in the language, or null if there is none
     * @return the words in that case
     */

    static String applyCase(String s, int wordCase, String conjunction) {
        switch (wordCase) {
            case AbstractNumberer.UPPER_CASE:
                return s.toUpperCase();
            case AbstractNumberer.LOWER_CASE:
                return s.toLowerCase();
            default:
                return title(s, conjunction);
        }
    }

    /**
     * Fit a month or day name to a width: the full name if it is no longer than the maximum width,
     * else the abbreviation, cut to the maximum width if it is still too long; the result is padded
     * with spaces to the minimum width.
     *
     * @param full     the full name
     * @param abbrev   the usual abbreviation
     * @param minWidth the minimum width
     * @param maxWidth the maximum width
     * @return the name to be output, capitalized
     */

    static String fit(String full, String abbrev, int minWidth, int maxWidth) {
        String name = full;
        if (name.length() > maxWidth) {
            name = abbrev;
            if (name.length() > maxWidth) {
                name = name.substring(0, Math.max(maxWidth, 1));
            }
        }
        StringBuilder sb = new StringBuilder(title(name, null));
        while (sb.length() < minWidth) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
