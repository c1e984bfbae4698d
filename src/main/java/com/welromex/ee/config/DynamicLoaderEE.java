package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.DynamicLoaderPE;

/**
 * This class is responsible for dynamic loading of classes.
 */

public class DynamicLoaderEE extends DynamicLoaderPE {

    public DynamicLoaderEE() {
        super();
    }

    /**
     * Load the required classes into a map keyed by class name
     */

    @Override
    protected void registerKnownClasses() {
        // Superclass registrations run first, so this map entry adds the enterprise configuration
        // class to everything the parent loader already knows.
        super.registerKnownClasses();
        knownClasses.put("com.welromex.config.EnterpriseConfiguration", EnterpriseConfiguration.class);
    }

}
