package net.sf.saxon.option.local;

import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Helpers shared by the numberers of this package: case conversion of spelled-out words, and
 * the fitting of month and day names to the width that a picture asks for.
 */

final class NumbererSupport {

    private NumbererSupport() {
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
