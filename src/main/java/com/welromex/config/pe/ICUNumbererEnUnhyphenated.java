package com.welromex.config.pe;

/**
 * ICU-based numberer for English that replaces hyphens in the spelled-out words with spaces.
 */

public class ICUNumbererEnUnhyphenated extends ICUNumbererPE {
    @Override
    public String postProcess(String s) {
        // Every hyphen is replaced, so "twenty-one" becomes "twenty one".
        return s.replaceAll("-", " ");
    }
}
