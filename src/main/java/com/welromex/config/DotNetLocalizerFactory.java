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
import net.sf.saxon.option.local.Numberer_da;
import net.sf.saxon.option.local.Numberer_de;
import net.sf.saxon.option.local.Numberer_fr;
import net.sf.saxon.option.local.Numberer_frBE;
import net.sf.saxon.option.local.Numberer_it;
import net.sf.saxon.option.local.Numberer_nl;
import net.sf.saxon.option.local.Numberer_nlBE;
import net.sf.saxon.option.local.Numberer_sv;

/**
 * This class acts as a factory for Numberer objects, allowing a suitable Numberer to be supplied
 * depending on the language and country.
 * This is the dotNet version, currently no custom localizations are supported
 */

public class DotNetLocalizerFactory extends LocalizerFactory {

    private Configuration config;
    private HashMap<String, Class<? extends Numberer>> numbererClasses = new HashMap<String, Class<? extends Numberer>>(10);
    private HashMap<String, Numberer> numbererInstances = new HashMap<String, Numberer>(10);

    /**
     * Create a NumbererFactory and read the numberer configuration
     * @param config The Saxon Configuration - provides properties such as the default language and country
     */

    public DotNetLocalizerFactory(Configuration config) {
        this.config = config;

        // A table mapping languages to classes
        numbererClasses.put("en", Numberer_en.class);
        numbererClasses.put("da", Numberer_da.class);
        numbererClasses.put("de", Numberer_de.class);
        numbererClasses.put("fr", Numberer_fr.class);
        numbererClasses.put("frbe", Numberer_frBE.class);
        numbererClasses.put("it", Numberer_it.class);
        numbererClasses.put("nl", Numberer_nl.class);
        numbererClasses.put("nlbe", Numberer_nlBE.class);
        numbererClasses.put("sv", Numberer_sv.class);
    }

    /**
     * Set the the localization properties for a particular language. Custom localizations
     * are not supported on this platform, so the properties are ignored.
      * @param lang Identifies the language in question
     * @param properties Contains values of localization properties
     */
    @Override
    public void setLanguageProperties(String lang, Properties properties) {
        // no action
    }

    /**
     * Get an appropriate (cached) Numberer. Returns null if no Numberer is available
     * for the target language and country.
     *
      * @param language the required language (a two-letter code, or null to use the
     *                 default language)
     * @param country the required country (a two-letter code, or null to use the
     *                 default country)
     * @return an appropriate (cached) Numberer if available; otherwise null
     */

    @Override
    public Numberer getNumberer(String language, String country) {

        String defaultLanguage = config.getDefaultLanguage();
        if (language == null) {
            language = defaultLanguage;
        }
        String defaultCountry = config.getDefaultCountry();
        if (country == null) {
            country = defaultCountry;
        }

        // Look for a Numberer in the cache

        String classKey = language.toLowerCase();
        // The cache key joins the lower-cased language and country with "|", so "FR" with "be" and
        // "fr" with "BE" share the entry "fr|be"; a null country with no default country would
        // throw here.
        String instanceKey = classKey + "|" + country.toLowerCase();
        Numberer numberer = numbererInstances.get(instanceKey);
        if (numberer != null) {
            return numberer;
        }

        // if no Numberer was found in the cache, create one from scratch

        if (Version.platform.hasICUNumberer() && config.isLicensedFeature(8)) {
            // An "-x-" private-use section is split off, so "de-CH-x-abc" gives the base "de-CH"
            // and the private keys "abc"; a tag with more than one "-x-" leaves privateKeys null.
            String[] parts = language.split("-x-");
            // Only a two-part tag such as "de-CH" yields a region; a tag with three or more
            // subtags builds a Locale from the language alone.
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
                // Locale expects a lower-case language and an upper-case region, so "de-ch"
                // becomes language "de" and region "CH".
                loc = new Locale(baseLang, langRegion[1].toUpperCase());
            } else {
                loc = new Locale(baseLang);
            }
            numberer = ICUNumbererPE.getNumberer(loc, privateKeys, config);
            // Whatever ICUNumbererPE returns is cached under the key as it is, so a null result is
            // stored and the next lookup falls through to building it again.
            numbererInstances.put(instanceKey, numberer);
            return numberer;
        } else {
            // Classes are chosen by language only; the country is applied afterwards through
            // setCountry, so "frbe" and "nlbe" are matched only when passed as the whole language.
            Class numbererClass = numbererClasses.get(classKey);
            if (numbererClass == null) {
                // Recursion stops once the defaults themselves have no class, so an unknown
                // default language yields null instead of looping for ever.
                if (country.equals(defaultCountry) && language.equals(defaultLanguage)) {
                    return null;    // can't find one for either the required or default language/country
                } else {
                    // The fallback result is cached under the default key, not under this
                    // request's key, so each later request for the same unknown language repeats
                    // this lookup.
                    return getNumberer(defaultLanguage, defaultCountry);
                }
            }

            try {
                // Every table entry must have a public no-argument constructor; if that fails an
                // uncached English Numberer is returned.
                numberer = (Numberer) numbererClass.newInstance();
                numberer.setCountry(country);
                numbererInstances.put(instanceKey, numberer);
                return numberer;
            } catch (InstantiationException e) {
                return new Numberer_en();   // shouldn't happen
            } catch (IllegalAccessException e) {
                return new Numberer_en();
            }
        }
    }

    /**
     * Produce a copy of this LocalizerFactory
     * @return the copy
     */

    @Override
    public DotNetLocalizerFactory copy() {
        DotNetLocalizerFactory f = new DotNetLocalizerFactory(config);
        // The class table is shared with the copy, not duplicated, while the copy starts with an
        // empty instance cache.
        f.numbererClasses = numbererClasses;
        return f;
    }

}
