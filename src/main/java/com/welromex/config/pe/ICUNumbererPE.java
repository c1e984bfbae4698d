/*
 * Turns numbers into spelled-out cardinal and ordinal words and ordinal suffixes, and gives month
 * and day names, using ICU rule-based number formats and date formats for one locale. getNumberer
 * picks this class or an English or German subclass, then calls config. config builds a spellout
 * format and an ordinal format. It falls back to the configuration's default language when ICU has
 * no data for the requested one. It then sorts the locale's ruleset names by prefix and picks one
 * cardinal, one ordinal and one digit-ordinal ruleset. The formatting methods read those choices,
 * and subclasses adjust the output through postProcess and postProcessOrdinal.
 */
package com.welromex.config.pe;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.RuleBasedNumberFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.GregorianCalendar;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.VersionInfo;
import com.welromex.config.ICULibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.number.AbstractNumberer;

/**
 * Implementation of number-to-alphabetic sequence conversion using IBM's ICU4J library.
 *
 * This class may also be used as the parent class of IBM ICU numbering for specific languages.
 */
@SuppressWarnings({"JavaDoc"})
public class ICUNumbererPE extends AbstractNumberer {

    // Ruleset name prefixes. ICU ruleset names such as "%spellout-ordinal-feminine" are tested
    // with startsWith, so one prefix covers every variant of a kind.
    private static final String spelloutCardinalPattern = "%spellout-cardinal";
    private static final String spelloutOrdinalPattern = "%spellout-ordinal";
    private static final String spelloutNumberingPattern = "%spellout-numbering";
    private static final String numberOrdinalPattern = "%digits-ordinal";
    // Rulesets chosen by config for toWords, toOrdinalWords and ordinalSuffix. Each stays null
    // when the locale offers no ruleset with the matching prefix.
    private String useCardinal;
    private String useOrdinal;
    private String useNumberOrdinal;
    // Maps an ordinal parameter to the ruleset it resolved to. config seeds it with every
    // spellout-ordinal name mapped to itself, so a parameter that already names a ruleset is used
    // as it is. A concurrent map lets toOrdinalWords read without taking the lock.
    private Map<String, String> ordinalParamIndex = new ConcurrentHashMap<String, String>();

    // Ruleset names of each kind for the locale, in the order ICU lists them. The first entry is
    // the fallback when no preferred suffix matches.
    ArrayList<String> spelloutCardinalRulesets = new ArrayList<String>();
    ArrayList<String> spelloutOrdinalRulesets = new ArrayList<String>();
    ArrayList<String> spelloutNumberingRulesets = new ArrayList<String>();
    ArrayList<String> numberOrdinalRulesets = new ArrayList<String>();

    // The locale used for formatting, which may be the default-language substitute;
    // defaultedLocale is set only when that substitution happens.
    private Locale locale;
    private Locale defaultedLocale;


    // ICU date patterns in which E is the weekday and M the month. Three letters give the
    // abbreviated form, four the full form and five the narrow form; six letters, for days, give
    // the short form.
    private static final String DAY_FULL = "EEEE";
    private static final String DAY_SHORT = "EEE";
    private static final String DAY_NARROW = "EEEEE";
    private static final String DAY_SHORT2 = "EEEEEE";
    private static final String MONTH_FULL = "MMMM";
    private static final String MONTH_SHORT = "MMM";
    private static final String MONTH_NARROW = "MMMMM";

    // Ruleset suffixes in order of preference
    private static String[] preferences = {"-verbose", "", "-native", "-neuter", "-feminine", "-masculine"};

    private static String[] formats = {MONTH_FULL, MONTH_SHORT, MONTH_NARROW, DAY_FULL, DAY_SHORT, DAY_NARROW, DAY_SHORT2};

    // rbnf spells out words and rbnfNumber gives digit ordinals. Both stay null until config runs,
    // and the formatting methods test for that.
    private RuleBasedNumberFormat rbnf = null;
    private RuleBasedNumberFormat rbnfNumber = null;
    // Per-thread cache of date formats, keyed by pattern
    private ThreadLocal<HashMap<String, SimpleDateFormat>> simpleDateFormats = new ThreadLocal<HashMap<String, SimpleDateFormat>>();

    // Returns a date format for the pattern and the current locale, creating it on first use in
    // each thread. The map lives in a ThreadLocal, so no format instance is shared between
    // threads.
    private synchronized DateFormat getDateFormat(String pattern) {
        HashMap<String, SimpleDateFormat> map = simpleDateFormats.get();
        if (map == null) {
            map = new HashMap<String, SimpleDateFormat>();
            simpleDateFormats.set(map);
        }
        SimpleDateFormat s = map.get(pattern);
        if (s == null) {
            s = new SimpleDateFormat(pattern, locale);
            map.put(pattern, s);
        }
        return s;
    }

    // Splits the private-use extension on hyphens and removes the flags "hyphen" and "nohyphen".
    // The remaining codes, re-joined with hyphens, go to config as a scheme code. English without
    // "hyphen" gets the subclass that turns "twenty-one" into "twenty one". For example,
    // "hyphen-so" keeps English hyphens and passes "so".
    public static synchronized ICUNumbererPE getNumberer(Locale locale, String privateUseExtension, Configuration config) {
        ICUNumbererPE n = new ICUNumbererPE();
        String[] extensions = privateUseExtension == null ? new String[0] : privateUseExtension.split("-");
        List<String> extensionList = new ArrayList<String>(Arrays.asList(extensions));
        boolean withHyphen = extensionList.contains("hyphen");
        if (withHyphen) {
            extensionList.remove("hyphen");
        }
        boolean sansHyphen = extensionList.contains("nohyphen");
        if (sansHyphen) {
            extensionList.remove("nohyphen");
        }
        String ext = String.join("-",extensionList);
        // German is chosen whatever the flags are; any other language keeps the base class made
        // above.
        if(locale.getLanguage().equals("en") && !withHyphen) {
            n = new ICUNumbererEnUnhyphenated();
        } else if(locale.getLanguage().equals("de")) {
            n = new ICUNumberer_de();
        }
        n.config(locale, ext, config);
        return n;
    }

    // Tries the requested language first. If ICU reports a different actual language, meaning it
    // has no data for the requested one, both formats are rebuilt for the configuration's default
    // language and defaultedLocale records that choice.
    protected synchronized void config(/*@NotNull*/ Locale locale, String privateUseExtension, Configuration config) {
        rbnf = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
        if (!rbnf.getLocale(ULocale.ACTUAL_LOCALE).getLanguage().equals(locale.getLanguage())) {
            locale = new Locale(config.getDefaultLanguage());
            defaultedLocale = locale;
            rbnf = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.SPELLOUT);
        }
        // The ordinal format is built on the locale that was settled above, so digit suffixes
        // match the spelled-out language.
        rbnfNumber = new RuleBasedNumberFormat(locale, RuleBasedNumberFormat.ORDINAL);
        this.locale = locale;

        // Files each name by prefix. Each spellout-ordinal name also becomes its own key in
        // ordinalParamIndex.
        String[] rules = rbnf.getRuleSetNames();
        for (String s : rules) {
            if (s.startsWith(spelloutCardinalPattern)) {
                spelloutCardinalRulesets.add(s);
            }
            if (s.startsWith(spelloutOrdinalPattern)) {
                spelloutOrdinalRulesets.add(s);
                ordinalParamIndex.put(s, s);
            }
            if (s.startsWith(spelloutNumberingPattern)) {
                spelloutNumberingRulesets.add(s);
            }
        }
        rules = rbnfNumber.getRuleSetNames();
        for (String s : rules) {
            if (s.startsWith(numberOrdinalPattern)) {
                numberOrdinalRulesets.add(s);
            }
        }
        // The first suffix in preferences whose full name exists wins. For example, if only
        // "-masculine" and "-feminine" ordinals exist, "-feminine" is picked because it comes
        // earlier in the list. If nothing matches, the first listed ruleset is used.
        for (String p : preferences) {
            String n = spelloutOrdinalPattern + p;
            if (spelloutOrdinalRulesets.contains(n)) {
                useOrdinal = n;
                break;
            }
        }
        if (useOrdinal == null && spelloutOrdinalRulesets.size() > 0) {
            useOrdinal = spelloutOrdinalRulesets.get(0);
        }
        for (String p : preferences) {
            String n = spelloutCardinalPattern + p;
            if (spelloutCardinalRulesets.contains(n)) {
                useCardinal = n;
                break;
            }
        }
        if (useCardinal == null && spelloutCardinalRulesets.size() > 0) {
            useCardinal = spelloutCardinalRulesets.get(0);
        }
        for (String p : preferences) {
            String n = numberOrdinalPattern + p;
            if (numberOrdinalRulesets.contains(n)) {
                useNumberOrdinal = n;
                break;
            }
        }
        if (useNumberOrdinal == null && numberOrdinalRulesets.size() > 0) {
            useNumberOrdinal = numberOrdinalRulesets.get(0);
        }
        // With no spellout-ordinal ruleset, ordinals use the cardinal ruleset, so toOrdinalWords
        // then yields cardinal words.
        if (useOrdinal == null) {
            useOrdinal = useCardinal;
        }
        if (!spelloutOrdinalPattern.equals(useOrdinal)) {
        }
        // A scheme code from the extension overrides the choices above only when the locale
        // actually has that ruleset. For example, "sof" selects "%spellout-ordinal-feminine" if
        // present. An unknown code is ignored, and a missing ruleset is only logged when timing is
        // on.
        if (privateUseExtension != null) {
            String scheme = schemeCodes.get(privateUseExtension);
            if (scheme != null) {
                if (spelloutCardinalRulesets.contains(scheme) ||
                        spelloutOrdinalRulesets.contains(scheme) ||
                        spelloutNumberingRulesets.contains(scheme) ||
                        numberOrdinalRulesets.contains(scheme)) {
                    setScheme(scheme);
                } else {
                    if (config.isTiming()) {
                        config.getLogger().info("No ICU ruleset" + scheme + " for " + locale.getLanguage());
                    }
                }
            }
        }
    }

    /**
     * Get the default locale that was substituted because the requested language has no ICU data.
     * @return the substituted locale, or null if the requested locale was used
     */
    @Override
    public Locale defaultedLocale() {
        return defaultedLocale;
    }

    // With "sof", for example, toWords and toOrdinalWords both then use the feminine ordinal
    // ruleset.
    private void setScheme(String s) {
        // A digits-ordinal ruleset sets useNumberOrdinal only. Any other ruleset serves both
        // toWords and toOrdinalWords.
        if (s.startsWith(numberOrdinalPattern)) {
            useNumberOrdinal = s;
            return;
        }
        useCardinal = s;
        useOrdinal = s;
    }

    /**
     * Get all locales supported by the ICU data.
     * @return entries consisting of the language tag, a semicolon, and the display name
     */
    public static /*@NotNull*/ String[] getLocales() {
        // Takes the locales the collator reports and formats each as a language tag, a semicolon
        // and the display name.
        ArrayList<String> locales = new ArrayList<String>();
        for (Locale l : RuleBasedCollator.getAvailableLocales()) {
            locales.add(ICULibrary.getLanguageTag(l) + ";" + l.getDisplayName());
        }
        return locales.toArray(new String[locales.size()]);
    }

    /**
     * Get the preferred ruleset variants in order of preference.
     * The preferred variant will be used if it is present.
     * @return an array of suffixes, one of which a ruleset name may end with
     */
    public static /*@NotNull*/ String[] getPreferences() {
        return preferences;
    }

    // Lists the spellout ruleset names ICU has for the language; these are the names that scheme
    // codes can select.
    public static /*@NotNull*/ String[] availableSpelloutNumberings(/*@NotNull*/ String loc) {
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new Locale(loc), RuleBasedNumberFormat.SPELLOUT);
        return temp.getRuleSetNames();
    }

    public static /*@NotNull*/ String[] availableOrdinalNumberings(/*@NotNull*/ String loc) {
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new Locale(loc), RuleBasedNumberFormat.ORDINAL);
        return temp.getRuleSetNames();
    }

    // Gives the language ICU actually resolves for loc. When it differs from loc, config would
    // substitute the default language.
    public static /*@NotNull*/ String realLocale(/*@NotNull*/ String loc) {
        RuleBasedNumberFormat temp = new RuleBasedNumberFormat(new Locale(loc), RuleBasedNumberFormat.SPELLOUT);
        return temp.getLocale(ULocale.ACTUAL_LOCALE).getLanguage();
    }

    // Gives the four-part version as major.minor.milli.micro.
    public static String getICUVersion() {
        VersionInfo icu = VersionInfo.ICU_VERSION;
        return Integer.toString(icu.getMajor()) + '.' +
                Integer.toString(icu.getMinor()) + '.' +
                Integer.toString(icu.getMilli()) + '.' +
                Integer.toString(icu.getMicro());
    }

    // Formats the number with the digit-ordinal ruleset and strips everything up to its last
    // digit. If the ruleset yields "1,021st", the greedy match removes "1,021" and leaves "st".
    // With no such ruleset the suffix is empty, and "UNKNOWN" comes only before config has run.
    @Override
    public String ordinalSuffix(/*@Nullable*/ String ordinalParam, long number) {
        if (rbnfNumber != null) {
            // Strip the leading digits, leaving only the suffix
            String r = useNumberOrdinal != null ? rbnfNumber.format(number, useNumberOrdinal) : "";
            return r.replaceAll("^[,\\d]*\\d", "");
        } else {
            return "UNKNOWN";
        }
    }

    // Uses the chosen cardinal ruleset, or the format's default ruleset when none was chosen, then
    // applies the subclass hook.
    @Override
    public String toWords(long number) {
        if (rbnf != null) {
        	String s = useCardinal != null ? rbnf.format(number, useCardinal) : rbnf.format(number);
            return postProcess(s);
        } else {
            return null;
        }
    }

    @Override
    public String toWords(long number, int wordCase) {
        return postProcess(wordCase(toWords(number), wordCase));
    }
    
    // A null parameter uses the format's default ruleset rather than useOrdinal. Any other
    // parameter is looked up in the cache first; on a miss, a search runs under the lock. Search
    // results are cached only when a ruleset matches, so an unmatched parameter is searched again
    // on each call.
    @Override
    public String toOrdinalWords(/*@Nullable*/ String ordinalParam, long number, int wordCase) {
        if (rbnf != null) {
        	String word;
        	if (ordinalParam == null) {
        		word = rbnf.format(number);
        	} else {
        		String rule = ordinalParamIndex.get(ordinalParam);
        		if (rule == null) {
        			synchronized(this) {
        				// For a form "-x", this picks the first spellout-ordinal ruleset whose
        				// rendering of 2 ends with x.
        				if (ordinalParam.startsWith("-") && ordinalParam.length() >= 2) {
        					String suffix = ordinalParam.substring(1);
        					for(String ruleSet : spelloutOrdinalRulesets) {
        						String two = rbnf.format(2,  ruleSet);
        						if (two.endsWith(suffix)) {
        							rule = ruleSet;
        							ordinalParamIndex.put(ordinalParam,rule);
        							break;
        						}
        					}	
        				} else if (ordinalParam.startsWith("2=") && ordinalParam.length() >= 3) {
        					// For a form "2=word", this picks the ruleset whose rendering of 2
        					// equals word, ignoring case.
        					for(String ruleSet : spelloutOrdinalRulesets) {
        						String t = ordinalParam.substring(2);
        						String two = rbnf.format(2, ruleSet);
        						if (two.equalsIgnoreCase(t)) {
        							rule = ruleSet;
        							ordinalParamIndex.put(ordinalParam, rule);
        							break;
        						}
        					}
        				}
        			}
        		}
        		// An unmatched parameter falls back to the ruleset chosen by config.
        		if (rule == null) {
        			rule = useOrdinal;
        		}
        		word = rbnf.format(number,rule);
        	}
            // Case is applied first, then the general hook and then the ordinal hook, so
            // subclasses see text that is already cased.
            return postProcessOrdinal(postProcess(wordCase(word, wordCase)),ordinalParam);
        } else {
        	return null;
        }
    }
    
    // Hook for subclasses to rewrite spelled-out text; the base version returns it unchanged.
    public String postProcess(String result) {
    	return result;
    }
    
    // Hook for subclasses to adjust ordinal text using the ordinal parameter; the base version
    // returns it unchanged.
    public String postProcessOrdinal(String result, String ordinalParam) {
    	return result;
    }

    /**
     * Get a version of this string in the requested case
     *
     * @param s        the input string
     * @param wordCase 0 for upper case, 1 for lower case, 2 for title case
     * @return the string in the requested case; in title case, the string is returned unchanged
     *         if it already starts with a capital followed by a lower-case letter
     */

    /*@NotNull*/
    private String wordCase(/*@NotNull*/ String s, int wordCase) {
        // Any code other than 0, 1 or 2 returns the text unchanged.
        if (wordCase == 0) {
            return s.toUpperCase();
        } else if (wordCase == 1) {
            return s.toLowerCase();
        } else if (wordCase != 2) {
            return s;
        }
        // Title case upper-cases each letter that follows a non-letter and lower-cases the rest.
        // For example, "one hundred and five" becomes "One Hundred And Five".
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isLowerCase(s.charAt(1))) {
            // already a capital: leave it
        } else {
            String result = "";
            boolean precedingLetter = false;
            for (char c : s.toCharArray()) {
                boolean isLetter = Character.isLetter(c);
                result += isLetter ? (precedingLetter ? Character.toLowerCase(c) : Character.toUpperCase(c)) : c;
                precedingLetter = isLetter;
            }
            // Lowercase conjunctions
            String lang = locale.getLanguage();
            if (lang.equals("en")) {
                result = result.replaceAll("And", "and");
            } else if (lang.equals("de")) {
                result = result.replaceAll("Und", "und");
            } else if (lang.equals("nl")) {
                result = result.replaceAll("\u00cbn", "\u00ebn");
            } else if (lang.equals("af")) {
                result = result.replaceAll("En", "en");
            } else if (lang.equals("da") ||
                       lang.equals("fo") || // Faroese
                       lang.equals("is") || // Icelandic
                       lang.equals("nb") || // Norwegian Bokmål
                       lang.equals("nn")) { // Norwegian Nynorsk
                result = result.replaceAll("Og", "og");
            } else if (lang.equals("ga")) {
            	result = result.replaceAll("A ", "a ");
            } else if (lang.equals("hr") || lang.equals("ca")) {
                // Croatian or Catalan
            	result = result.replaceAll("I", "i");
            } else if (lang.equals("bg") || lang.equals("mk") || lang.equals("sr")) {
                //Cyrillic script
            	result = result.replaceAll("\u0418 ", "\u0438 ");
            } else if (lang.equals("mt")) {
            	// Maltese
            	result = result.replaceAll("U", "u");
            } else if (lang.equals("pt") || lang.equals("sq")) {
            	// Portuguese or Albanian
            	result = result.replaceAll("E", "e");
            } else if (lang.equals("ro")) {
            	result = result.replaceAll("\u015ei", "\u015fi");
            } else if (lang.equals("ee")) {
            	//Ewe
            	result = result.replaceAll("V\u0254", "v\u0254");
            } else if (lang.equals("fi")) {
            	result = result.replaceAll("At", "at");
            }
            return result;
        }
        return s;
    }

    // Maps short codes from the private-use extension to ICU ruleset names. config accepts a code
    // only when the locale has that ruleset. For example, "scf" maps to
    // "%spellout-cardinal-feminine".
    private static HashMap<String, String> schemeCodes = new HashMap<String, String>();
    static {
        // Private-use extension codes mapped to ICU ruleset names
        schemeCodes.put("do", numberOrdinalPattern);
        schemeCodes.put("dof", numberOrdinalPattern + "-feminine");
        schemeCodes.put("dom", numberOrdinalPattern + "-masculine");
        schemeCodes.put("doma", numberOrdinalPattern + "-masculine-adjective");
        schemeCodes.put("don", numberOrdinalPattern + "-neuter");
        schemeCodes.put("dor", numberOrdinalPattern + "-reale");
        schemeCodes.put("sc", spelloutCardinalPattern);
        schemeCodes.put("sca", spelloutCardinalPattern + "-alternate2");
        schemeCodes.put("scf", spelloutCardinalPattern + "-feminine");
        schemeCodes.put("scfbc", spelloutCardinalPattern + "-feminine-before-consonant");
        schemeCodes.put("scfi", spelloutCardinalPattern + "-financial");
        schemeCodes.put("scm", spelloutCardinalPattern + "-masculine");
        schemeCodes.put("scmbc", spelloutCardinalPattern + "-masculine-before-consonant");
        schemeCodes.put("scn", spelloutCardinalPattern + "-native");
        schemeCodes.put("scna", spelloutCardinalPattern + "-native-attributive");
        schemeCodes.put("scne", spelloutCardinalPattern + "-neuter");
        schemeCodes.put("scr", spelloutCardinalPattern + "-reale");
        schemeCodes.put("scs", spelloutCardinalPattern + "-sinokorean");
        schemeCodes.put("scv", spelloutCardinalPattern + "-verbose");
        schemeCodes.put("sn", spelloutNumberingPattern);
        schemeCodes.put("snd", spelloutNumberingPattern + "-days");
        schemeCodes.put("snv", spelloutNumberingPattern + "-verbose");
        schemeCodes.put("sny", spelloutNumberingPattern + "-year");
        schemeCodes.put("so", spelloutOrdinalPattern);
        schemeCodes.put("sof", spelloutOrdinalPattern + "-feminine");
        schemeCodes.put("sofp", spelloutOrdinalPattern + "-feminine-plural");
        schemeCodes.put("som", spelloutOrdinalPattern + "-masculine");
        schemeCodes.put("soma", spelloutOrdinalPattern + "-masculine-adjective");
        schemeCodes.put("somp", spelloutOrdinalPattern + "-masculine-plural");
        schemeCodes.put("son", spelloutOrdinalPattern + "-native");
        schemeCodes.put("sonc", spelloutOrdinalPattern + "-native-count");
        schemeCodes.put("sone", spelloutOrdinalPattern + "-neuter");
        schemeCodes.put("sor", spelloutOrdinalPattern + "-reale");
        schemeCodes.put("sos", spelloutOrdinalPattern + "-sinokorean");
        schemeCodes.put("sosc", spelloutOrdinalPattern + "-sinokorean-count");
        schemeCodes.put("sov", spelloutOrdinalPattern + "-verbose");
    }



    // Month is 1 to 12 and is shifted to the zero-based calendar month on a date in 1900. The
    // full, then abbreviated, then narrow name is tried until one fits maxWidth; the narrow name
    // is returned even if it is still too long.
    @Override
    public String monthName(int month, int minWidth, int maxWidth) {
        GregorianCalendar cal = new GregorianCalendar(locale);
        cal.set( 1900, month - 1, 1 );
    	Date d = cal.getTime();
    	String result = getDateFormat(MONTH_FULL).format(d);
    	if (result.length() > maxWidth) {
    		result = getDateFormat(MONTH_SHORT).format(d);
    	}
    	if (result.length() > maxWidth) {
    		result = getDateFormat(MONTH_NARROW).format(d);
    	}
        return wordCase(result,2);
    }

    @Override
    public String dayName(int day, int minWidth, int maxWidth) {
        // Uses the day number as a date in January 1900, which began on a Monday, so 1 gives
        // Monday and 7 gives Sunday. Six-letter short names are tried before the narrow one-letter
        // form.
        GregorianCalendar cal = new GregorianCalendar(locale);
        cal.set( 1900, 0, day );
    	Date d = cal.getTime();
    	String result = getDateFormat(DAY_FULL).format(d);
    	if (result.length() > maxWidth) {
    		result = getDateFormat(DAY_SHORT).format(d);
    	}
    	if (result.length() > maxWidth) {
    		result = getDateFormat(DAY_SHORT2).format(d);
    	}
    	if (result.length() > maxWidth) {
    		result = getDateFormat(DAY_NARROW).format(d);
    	}
        return wordCase(result,2);
    }

}
