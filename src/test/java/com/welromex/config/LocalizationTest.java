package com.welromex.config;

import java.io.StringReader;
import java.util.Locale;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.config.pe.ICUNumbererPE;
import com.welromex.config.pe.ICUNumberer_de;

import net.sf.saxon.lib.Numberer;
import net.sf.saxon.regex.UnicodeString;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 18: localised numbering and dates through JavaLocalizerFactory and the numberers.
 */
public class LocalizationTest {

    private static final String BODY = "<xsl:template match='/'><r>"
            + "<xsl:number value='3' format='w' lang='{lang}'/>|"
            + "<xsl:number value='21' format='Ww' ordinal='yes' lang='{lang}'/>|"
            + "<xsl:value-of select=\"format-date(xs:date('2020-03-02'), '[MNn] [FNn]', '{lang}', (), ())\""
            + " xmlns:xs='http://www.w3.org/2001/XMLSchema'/></r></xsl:template>";

    private static String run(EnterpriseTransformerFactory factory, String lang) throws Exception {
        return TransformTest.transform(factory, BODY.replace("{lang}", lang), "<a/>");
    }

    @Test
    public void withoutLicenceGermanFallsBackToEnglish() throws Exception {
        EnterpriseTransformerFactory factory = new EnterpriseTransformerFactory();
        assertTrue(factory.getConfiguration().getLocalizerFactory() instanceof JavaLocalizerFactory);
        assertEquals("<r>three|Twenty-First|[Language: en]March Monday</r>", run(factory, "de"));
    }

    @Test
    public void registeredNumbererIsFoundForLanguageVariants() throws Exception {
        EnterpriseConfiguration config = (EnterpriseConfiguration) new ConfigurationReaderPE().makeConfiguration(
                new StreamSource(new StringReader("<configuration xmlns='http://saxon.sf.net/ns/configuration'"
                        + " edition='EE'><localizations><localization lang='de'"
                        + " class='net.sf.saxon.option.local.Numberer_de'/></localizations></configuration>")));
        EnterpriseTransformerFactory factory = new EnterpriseTransformerFactory(config);
        String german = run(factory, "de");
        assertTrue(german, german.contains("|M\u00e4rz Montag</r>"));
        // a region and a private-use suffix are cut back to the registered language
        assertEquals(german, run(factory, "de-AT"));
        assertEquals(german, run(factory, "de-x-foo"));
        // an invalid language is replaced by the default language
        JavaLocalizerFactory localizers = (JavaLocalizerFactory) config.getLocalizerFactory();
        // zero in words is German too (the host's toWords(long, int) writes English "zero")
        assertEquals("null", localizers.getNumberer("de", null)
                .format(0, UnicodeString.makeUnicodeString("w"), 0, null, null, null));
        Numberer invalid = localizers.getNumberer("not a language!", null);
        assertEquals("March", invalid.monthName(3, 1, 20));
        // a class that cannot be loaded falls back to English
        localizers.setLocalizationClass("fr", "no.such.Numberer");
        assertEquals("March", localizers.getNumberer("fr", "FR").monthName(3, 1, 20));
        // copies keep the registrations
        assertEquals("M\u00e4rz", localizers.copy().getNumberer("DE", null).monthName(3, 1, 20));
    }

    @Test
    public void icuNumberersBehindTheLicenceCheck() {
        // created as JavaLocalizerFactory creates them when the licence allows ICU numbering
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        ICUNumbererPE de = ICUNumbererPE.getNumberer(Locale.GERMAN, null, config);
        assertTrue(de instanceof ICUNumberer_de);
        assertEquals("einundzwanzig", de.toWords(21));
        assertEquals("Einundzwanzigste", de.toOrdinalWords("yes", 21, 2));
        assertEquals("dritte", de.format(3, UnicodeString.makeUnicodeString("w"), 0, null, null, "yes"));
        // an ordinal parameter picks the ruleset by the ending or the whole word it gives for 2
        assertEquals("dritter", de.toOrdinalWords("-r", 3, 1));
        assertEquals("drittes", de.toOrdinalWords("2=zweites", 3, 1));
        assertEquals("dritte", de.toOrdinalWords("-q", 3, 1));
        assertEquals("M\u00e4rz", de.monthName(3, 1, 20));
        assertEquals("Sonntag", de.dayName(7, 1, 20));
        assertNull(de.defaultedLocale());

        ICUNumbererPE en = ICUNumbererPE.getNumberer(Locale.ENGLISH, null, config);
        assertEquals("twenty one", en.toWords(21));
        assertEquals("Mar", en.monthName(3, 1, 3));
        assertEquals("3rd", en.format(3, UnicodeString.makeUnicodeString("1"), 0, null, null, "yes"));
        assertEquals("twenty-one", ICUNumbererPE.getNumberer(Locale.ENGLISH, "hyphen", config).toWords(21));
        // a digits-ordinal scheme code picks the ordinal suffix and leaves the words alone
        ICUNumbererPE digits = ICUNumbererPE.getNumberer(Locale.ENGLISH, "do", config);
        assertEquals("twenty one", digits.toWords(21));
        assertEquals("nd", digits.ordinalSuffix(null, 22));
        // a language without ICU data uses the configuration's default language
        ICUNumbererPE unknown = ICUNumbererPE.getNumberer(new Locale("xx"), null, config);
        assertEquals(new Locale("en"), unknown.defaultedLocale());
        assertEquals("three", unknown.toWords(3));
    }
}
