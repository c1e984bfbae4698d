package com.welromex.config;

import net.sf.saxon.Configuration;
import net.sf.saxon.java.JavaPlatform;

/**
 * The Java platform implementation for Professional Edition. In addition to the host's Java
 * setup it installs the {@link JavaLocalizerFactory}, and it reports that ICU4J numbering is
 * available, so that numbers and dates in other languages can be formatted through ICU where the
 * configuration is licensed to do so.
 */

public class JavaPlatformPE extends JavaPlatform {

    /**
     * Perform platform-specific initialization of the configuration
     * @param config the configuration to be initialized
     */

    @Override
    public void initialize(Configuration config) {
        super.initialize(config);
        config.setLocalizerFactory(new JavaLocalizerFactory(config));
    }

    /**
     * Say whether ICU4J numbering is available on this platform: it is, since ICU4J is a
     * dependency of this library.
     * @return true
     */

    @Override
    public boolean hasICUNumberer() {
        return true;
    }

}
