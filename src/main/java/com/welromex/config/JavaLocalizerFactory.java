package com.welromex.config;

import com.welromex.config.pe.ICUNumbererPE;

import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import net.sf.saxon.Configuration;
import net.sf.saxon.Version;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.lib.LocalizerFactory;
import net.sf.saxon.lib.Numberer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class acts as a factory for Numberer objects, allowing a suitable Numberer to be created
 * depending on the language and country.
 *
 * Custom numberer classes can be registered per language. If no class is registered for the
 * requested language, successively shorter prefixes of the language tag are tried, then the
 * default language; English is used as the final fallback.
 *
 */

public class JavaLocalizerFactory extends LocalizerFactory {

    private Configuration config;

    // Map from language code (2- or 3-letter codes) to the class name to use for the Numberer

    private HashMap<String, String> numbererClassNames = new HashMap<String, String>(10);

    // Cache of Numberers indexed by lower-cased "language|country"
    private HashMap<String, Numberer> numberers = new HashMap<String, Numberer>(10);

    /**
     * Create a NumbererFactory and read the numberer configuration
     * @param config The Saxon Configuration - provides properties such as the default language and country
     */

    public JavaLocalizerFactory(Configuration config) {
        this.config = config;
    }

    /**
     * Set the the localization properties for a particular language
     * @param lang Identifies the language in question
     * @param properties Contains values of localization properties (at present, only the class name
     * for the localization module)
     */

    @Override
    public void setLanguageProperties(String lang, Properties properties) {
        String className = properties.getProperty("class");
        if (className != null) {
            setLocalizationClass(lang, className);
        }
    }

    /**
     * Register the localization class for a particular language
     * @param language The language in question, using a two-letter language code or a three-letter
     * alternative code representing the degree of specialization of the language
     * (this is any sequence of 2 or 3 letter subtags separated by hyphen)
     * @param className The fully-qualified name of the class, for example<br/>
     * 'com.example.global.worldshoes.NumbererSindarin'
     */

    public void setLocalizationClass(String language, String className) {
        // Keys are lower-cased here and in the lookup, so "en-GB" and "en-gb" name the same
        // registration.
        numbererClassNames.put(language.toLowerCase(), className);
    }

    /**
     * Get an appropriate (cached) Numberer
     * @param language a language code with zero or more local extensions. The language code is used
     *                 to identify the Numberer needed. Local extensions are used to identify a custom
     *                 Numberer. An invalid language code is treated as null.
     * @param country the target country (for example US or GB), or null to use the default country
     * @return a suitable Numberer. If no Numberer is available for the supplied language, then the
     * default language is tried, and English is used if that also fails.
     */

    @Override
    public Numberer getNumberer(String language, String country) {
        if (language != null) {
            // A value that is not a valid xs:language is replaced by the default language and not
            // rejected.
            ConversionResult cr = StringConverter.StringToLanguage.INSTANCE.convertString(language);
            if (cr instanceof ValidationFailure) {
                language = null;
            }
        }

        if (language == null) {
            language = config.getDefaultLanguage();
        }

        if (country == null) {
            country = config.getDefaultCountry();
        }

        // Look for a Numberer in the cache
        String key = (language + "|" + country).toLowerCase();
        Numberer numberer = numberers.get(key);
        // The ICU path is taken only when nothing is cached; if it returns null, the class-based
        // search below still runs.
        if (numberer == null && Version.platform.hasICUNumberer() && config.isLicensedFeature(8)) {
            String[] parts = language.split("-x-");
            String[] langRegion = parts[0].split("-");
            String privateKeys = null;
            if (parts.length == 2) {
                privateKeys = parts[1];
            }
            // Looks like we always lower-case the language to access the numbererClasses table.
            // We need to funnel that lower-cased string into the Locale constructor as well
            String baseLang = langRegion[0].toLowerCase();
            Locale loc;
            if (langRegion.length == 2) {
                loc = new Locale(baseLang, langRegion[1].toUpperCase());
            } else {
                loc = new Locale(baseLang);
            }
            numberer = ICUNumbererPE.getNumberer(loc, privateKeys, config);
            numberers.put(key, numberer);
        }

        if (numberer == null) {
            // The private-use suffix is dropped before the class search, so "de-x-foo" is looked
            // up as "de".
            language = language.replaceAll("-x-.+$", "");
            // remove local extensions
            // if no Numberer was found in the cache, create one from scratch
            // See if a Numberer class was registered for this language
            String[] candidates = new String[]{
                    language, config.getDefaultLanguage()};
            String className = null;
            for (int i = 0; i < 2; i++) {
                String lang = candidates[i].toLowerCase();
                // Each candidate is cut back one subtag at a time, so "en-gb-x" tries "en-gb-x",
                // "en-gb", then "en"; "en" always resolves even when nothing is registered.
                while (true) {
                    className = numbererClassNames.get(lang);
                    if (className != null) {
                        break;
                    }
                    if ("en".equals(lang)) {
                        className = "net.sf.saxon.expr.number.Numberer_en";
                        break;
                    }
                    int hyphen = lang.lastIndexOf("-");
                    if (hyphen < 0) {
                        break;
                    } else {
                        lang = lang.substring(0, hyphen);
                    }
                }
                // The default language is tried only when no prefix of the requested language
                // matched.
                if (className != null) {
                    break;
                }
            }

            if (className == null) {
                className = "net.sf.saxon.expr.number.Numberer_en";
            }

            try {
                // A failure to load or create the class falls back to English; the result is still
                // given the country and cached.
                numberer = (Numberer) config.getInstance(className, null);
            } catch (XPathException err) {
                // try to carry on as best we can
                numberer = new Numberer_en();
            }
            numberer.setCountry(country);
            numberers.put(key, numberer);
            return numberer;

        } else {
            return numberer;
        }
    }

    /**
     * Produce a copy of this LocalizerFactory
     * @return the copy
     */

    @Override
    public JavaLocalizerFactory copy() {
        JavaLocalizerFactory f = new JavaLocalizerFactory(config);
        // Registrations are copied so that later changes to either factory don't affect the other,
        // and the copy starts with an empty cache.
        f.numbererClassNames = new HashMap<String, String>(numbererClassNames);
        f.numberers = new HashMap<String, Numberer>(10);
        return f;
    }

}
