/*
 * Adds three classes to the inherited table of classes that may be loaded by name: the
 * professional configuration, the verifier and the English numberer.
 */
package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.config.Verifier;

import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.trans.DynamicLoader;

/**
 * This class manages a list of Classes that are permissible to load dynamically.
 */
public class DynamicLoaderPE extends DynamicLoader {

    @Override
    protected void registerKnownClasses() {
        super.registerKnownClasses();
        knownClasses.put("com.welromex.config.ProfessionalConfiguration", ProfessionalConfiguration.class);
        knownClasses.put("com.welromex.config.Verifier", Verifier.class);
        knownClasses.put("net.sf.saxon.expr.number.Numberer_en", Numberer_en.class);
    }


}
