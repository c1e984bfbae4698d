package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.trans.XPathException;

/**
 * This subclass of TransformerFactoryImpl sets a Saxon Professional Configuration.
 * This ensures that features available only in the Professional Edition are accessible
 * if the user has an appropriate license.
 */

public class ProfessionalTransformerFactory extends TransformerFactoryImpl {

    /**
     * The configuration is given this factory as its processor before it is installed, so the two
     * refer to each other.
     */
    public ProfessionalTransformerFactory() {
        ProfessionalConfiguration config = new ProfessionalConfiguration();
        config.setProcessor(this);
        this.setConfiguration(config);
    }

    public ProfessionalTransformerFactory(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Allow the JAXP attribute http://saxon.sf.net/feature/configuration-file to be used to supply
     * the name of a configuration file.
     */

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        // Only this attribute is handled here; every other name goes to the base class unchanged.
        if (name.equals("http://saxon.sf.net/feature/configuration-file")) {
            ConfigurationReaderPE reader = new ConfigurationReaderPE();
            try {
                // The value must be a String file name. The reader builds a whole new
                // Configuration, which replaces the current one rather than being merged into it.
                setConfiguration(reader.makeConfiguration(new StreamSource(new File((String) value))));
            } catch (XPathException err) {
                // Read failures are reported as the IllegalArgumentException that the JAXP
                // setAttribute signature declares.
                throw new IllegalArgumentException(err);
            }
        } else {
            super.setAttribute(name, value);
        }
    }


}
