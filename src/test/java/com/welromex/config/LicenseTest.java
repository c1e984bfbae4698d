/*
 * Checks how the enterprise and professional configurations behave when no licence is present.
 * Every probed feature must report unlicensed, and feature checks must throw LicenseException with
 * a reason code. Any licence text supplied through any entry point must be refused, and the
 * printed licence message must describe the disabled state. The refused helper runs an action and
 * returns the LicenseException it throws, so each test can assert on its reason and message.
 * assertAllFeaturesOff probes one fixed set of feature numbers.
 */
package com.welromex.config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import net.sf.saxon.lib.Feature;
import net.sf.saxon.trans.LicenseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 5: licence handling. No licence is present and none can be verified, so licensable
 * features stay off with the configuration's own messages.
 */
public class LicenseTest {

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so the
     * licence files written below do not outlive the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the exception rather than asserting inside, so callers can check getReason and
     * getMessage. An action that completes normally fails the test with the AssertionError below,
     * and any other exception type propagates unchanged.
     */
    private static LicenseException refused(Runnable action) {
        try {
            action.run();
        } catch (LicenseException e) {
            return e;
        }
        throw new AssertionError("no LicenseException");
    }

    /**
     * Probes the feature numbers 1, 2, 4 and 8 one at a time, and the assertion message carries
     * the number so a failure shows which one was on. The parameter type also accepts
     * EnterpriseConfiguration, which the calls below pass in.
     */
    private static void assertAllFeaturesOff(ProfessionalConfiguration config) {
        for (int feature : new int[]{1, 2, 4, 8}) {
            assertFalse("feature " + feature, config.isLicensedFeature(feature));
        }
    }

    @Test
    public void withoutLicenceFeaturesAreOffAndChecksNameTheFeature() {
        EnterpriseConfiguration ee = new EnterpriseConfiguration();
        ProfessionalConfiguration pe = new ProfessionalConfiguration();
        assertAllFeaturesOff(ee);
        assertAllFeaturesOff(pe);
        // With no licence the reason is NOT_FOUND, and the message is built from the name given as
        // the second argument, so here it reads "A license is needed to use schema processing".
        LicenseException e = refused(() -> ee.checkLicensedFeature(1, "schema processing", -1));
        assertEquals(LicenseException.NOT_FOUND, e.getReason());
        assertTrue(e.getMessage(), e.getMessage().contains("A license is needed to use schema processing"));
        e = refused(() -> pe.checkLicensedFeature(8, "PE feature", -1));
        assertEquals(LicenseException.NOT_FOUND, e.getReason());
        // the professional edition refuses enterprise features whatever the licence
        e = refused(() -> pe.checkLicensedFeature(2, "streaming", -1));
        // WRONG_CONFIGURATION rather than NOT_FOUND shows that, for this feature, the edition
        // refusal is decided before any licence lookup.
        assertEquals(LicenseException.WRONG_CONFIGURATION, e.getReason());
        // only the two edition classes may be instantiated
        e = refused(() -> new ProfessionalConfiguration() { });
        // The anonymous subclass is refused in its constructor, so refused catches the exception
        // from the construction itself.
        assertEquals(LicenseException.WRONG_CONFIGURATION, e.getReason());
    }

    @Test
    public void suppliedLicencesAreRefused() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // No file is ever created at this path, so using it as the licence location fails when
        // reading, with CANNOT_READ.
        String missing = new File(tmp.getRoot(), "none.lic").getPath();
        LicenseException e = refused(() -> config.setConfigurationProperty(Feature.LICENSE_FILE_LOCATION, missing));
        assertEquals(LicenseException.CANNOT_READ, e.getReason());
        File file = tmp.newFile("saxon-license.lic");
        // A readable file whose key=value lines cannot be verified is refused as INVALID, not
        // CANNOT_READ.
        Files.write(file.toPath(), "Licensee=someone\nSAV=yes\nSAT=yes\nSAQ=yes\n".getBytes("UTF-8"));
        // The same licence location is set here by its property URI string instead of the Feature
        // constant, and it is expected to reach the same licence loading.
        e = refused(() -> config.setConfigurationProperty(
                "http://saxon.sf.net/feature/licenseFileLocation", file.getPath()));
        assertEquals(LicenseException.INVALID, e.getReason());
        // The other entry points for licence text (a reader, an OEM data property and a local
        // registration) each refuse the same unverifiable text with INVALID.
        e = refused(() -> config.supplyLicenseKey(new BufferedReader(new StringReader("SAV=yes"))));
        assertEquals(LicenseException.INVALID, e.getReason());
        e = refused(() -> config.setConfigurationProperty("http://welromex.com/oem-data", "SAV=yes"));
        assertEquals(LicenseException.INVALID, e.getReason());
        e = refused(() -> config.registerLocalLicense("SAV=yes"));
        assertEquals(LicenseException.INVALID, e.getReason());
        // After every refusal the configuration still reports no licence and keeps every probed
        // feature off, so a failed load leaves the earlier state in place.
        assertFalse(config.isLicenseFound());
        assertAllFeaturesOff(config);
    }

    @Test
    public void licenceMessageSaysFeaturesAreDisabled() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard error is redirected into an autoflushing buffer so the test can read exactly
        // what displayLicenseMessage printed. trim drops the trailing line separator.
        config.setStandardErrorOutput(new PrintStream(err, true));
        config.displayLicenseMessage();
        assertEquals("No license file found - running with licensable features disabled",
                err.toString().trim());
        assertTrue(config.isLicenseNotFound());
        assertAllFeaturesOff(config);

        ProfessionalConfiguration disabled = new ProfessionalConfiguration();
        // After disableLicensing the refusal message differs from the no-licence case. It is
        // checked with startsWith, so only its opening words are fixed.
        disabled.disableLicensing();
        assertAllFeaturesOff(disabled);
        LicenseException e = refused(() -> disabled.checkLicensedFeature(8, "PTree", -1));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Licensing is disabled"));
    }
}
