package com.welromex.config.pe;

/**
 * ICU-based numberer for German. ICU spells German numbers as single words with soft hyphens
 * (U+00AD) between their parts, for example "ein&#xAD;und&#xAD;zwanzig"; this numberer removes
 * them, giving "einundzwanzig". Where title case was applied before this post-processing (as it
 * is for ordinal words), the capital that title case put after a soft hyphen inside a word is
 * lowered again, so that 21 in title case is "Einundzwanzigste", not "EinundZwanzigste".
 */

public class ICUNumberer_de extends ICUNumbererPE {

    private static final char SOFT_HYPHEN = '\u00ad';

    /**
     * Remove the soft hyphens from spelled-out German words.
     *
     * @param s the words as formatted by ICU, possibly already case-converted
     * @return the words without soft hyphens
     */

    @Override
    public String postProcess(String s) {
        if (s == null || s.indexOf(SOFT_HYPHEN) < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != SOFT_HYPHEN) {
                sb.append(c);
            } else if (i > 0 && i + 1 < s.length() && Character.isLowerCase(s.charAt(i - 1))) {
                // inside a word that is not in upper case, the next part continues in lower case
                sb.append(Character.toLowerCase(s.charAt(++i)));
            }
        }
        return sb.toString();
    }
}
