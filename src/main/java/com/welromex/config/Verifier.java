package com.welromex.config;

import java.io.BufferedReader;
import java.io.File;
import java.net.URI;

import net.sf.saxon.trans.LicenseException;

/**
 * The licence verifier held by a {@link ProfessionalConfiguration}.
 *
 * <p>This build holds no key with which a licence could be verified. No primary licence is
 * looked for or found: every attempt to load one fails with a {@link LicenseException} of reason
 * {@link LicenseException#NOT_FOUND}, so that the configuration carries on with licensable
 * features disabled and prints its own message. A licence that is supplied (a licence file, the
 * text of a key, or a secondary licence) cannot be verified and is refused with a
 * {@link LicenseException} of another reason. No licence is ever accepted, so no licence feature
 * is ever available and no secondary licence allows a feature.</p>
 */

public class Verifier {

    private static final String NO_KEY =
            "this build holds no key with which a license could be verified";

    private boolean licensingDisabled = false;

    /**
     * Create a verifier that holds no licence.
     */

    public Verifier() {
    }

    /**
     * Load the primary licence for a configuration.
     *
     * @param config the configuration that needs the licence
     * @throws LicenseException always, with reason {@link LicenseException#NOT_FOUND}: no licence
     *                          is present
     */

    public void loadPrimaryLicense(ProfessionalConfiguration config) throws LicenseException {
        throw noLicense();
    }

    /**
     * Force a fresh search for the primary licence of a configuration.
     *
     * @param config the configuration that needs the licence
     * @throws LicenseException always, with reason {@link LicenseException#NOT_FOUND}: no licence
     *                          is present
     */

    public void loadLicense(ProfessionalConfiguration config) throws LicenseException {
        throw noLicense();
    }

    /**
     * Load a licence from a named file (the value of {@code LICENSE_FILE_LOCATION}).
     *
     * @param fileName the name of the licence file, or its {@code file:} URI
     * @throws LicenseException always: with reason {@link LicenseException#CANNOT_READ} if the file
     *                          cannot be read, otherwise with reason {@link LicenseException#INVALID}
     *                          because the licence cannot be verified
     */

    public void loadLicense(String fileName) throws LicenseException {
        File file = fileName == null ? null
                : fileName.startsWith("file:") ? new File(URI.create(fileName)) : new File(fileName);
        if (file == null || !file.canRead()) {
            throw new LicenseException("Cannot read license file " + fileName, LicenseException.CANNOT_READ);
        }
        throw new LicenseException("The license in " + fileName + " cannot be verified: " + NO_KEY,
                LicenseException.INVALID);
    }

    /**
     * Supply the text of a licence key directly.
     *
     * @param reader a reader supplying the text of the key
     * @throws LicenseException always, with reason {@link LicenseException#INVALID}: the key cannot
     *                          be verified
     */

    public void supplyLicenseKey(BufferedReader reader) throws LicenseException {
        throw new LicenseException("The supplied license key cannot be verified: " + NO_KEY,
                LicenseException.INVALID);
    }

    /**
     * Get the value of a named feature of the loaded licence.
     *
     * @param name   the name of the feature, for example "Evaluation"
     * @param config the configuration asking
     * @return never returns normally
     * @throws LicenseException always, with reason {@link LicenseException#NOT_FOUND}: no licence
     *                          is loaded, so it has no features
     */

    public String getFeature(String name, ProfessionalConfiguration config) throws LicenseException {
        throw noLicense();
    }

    /**
     * Get the serial number of the loaded licence.
     *
     * @return never returns normally
     * @throws LicenseException always, with reason {@link LicenseException#NOT_FOUND}: no licence
     *                          is loaded
     */

    public String getSerialNumber() throws LicenseException {
        throw noLicense();
    }

    /**
     * Disable licensing: no further search for a licence is made, and every later attempt to load
     * one reports that licensing is disabled.
     */

    public void disableLicensing() {
        licensingDisabled = true;
    }

    /**
     * Register a secondary (package-local) licence.
     *
     * @param dmk the encoded licence key
     * @return never returns normally
     * @throws LicenseException always, with reason {@link LicenseException#INVALID}: the licence
     *                          cannot be verified
     */

    public int registerSecondaryLicense(String dmk) throws LicenseException {
        throw new LicenseException("The package license cannot be verified: " + NO_KEY,
                LicenseException.INVALID);
    }

    /**
     * Ask whether a secondary licence allows a feature. Since no secondary licence can be
     * registered, none allows any feature.
     *
     * @param localLicenseId the identifier of the secondary licence
     * @param feature        the feature code
     * @return false
     */

    public boolean isFeatureAllowedBySecondaryLicense(int localLicenseId, int feature) {
        return false;
    }

    /**
     * Display a message describing the licence that will be used.
     *
     * @param config the configuration whose licence is described
     * @throws LicenseException always, with reason {@link LicenseException#NOT_FOUND}, so that the
     *                          configuration prints its own message saying that no licence was
     *                          found
     */

    public void displayLicenseMessage(ProfessionalConfiguration config) throws LicenseException {
        throw noLicense();
    }

    private LicenseException noLicense() {
        return new LicenseException(licensingDisabled
                ? "Licensing is disabled"
                : "No license file found", LicenseException.NOT_FOUND);
    }
}
