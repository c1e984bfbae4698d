package com.welromex.config;

import com.welromex.ee.domino.DominoTreeModel;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMObjectModel;

/**
 * The Java platform implementation for Enterprise Edition; in addition to the
 * Professional Edition setup it registers the Domino tree model.
 */

public class JavaPlatformEE extends JavaPlatformPE {

    /**
     * Perform platform-specific initialization of the configuration
     * @param config the configuration to be initialized
     */

    @Override
    public void initialize(Configuration config) {
        // The Professional Edition setup runs first, then the Domino tree model is added to this
        // configuration's external object models.
        super.initialize(config);
        // The Domino model extends the host's DOM model and takes its place
        config.getExternalObjectModels().removeIf(model -> model.getClass() == DOMObjectModel.class);
        config.registerExternalObjectModel(DominoTreeModel.getInstance());
    }


}
