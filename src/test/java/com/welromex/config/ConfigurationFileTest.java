/*
 * Checks that configuration documents pick the configuration class from their edition attribute
 * and carry their settings (label, line numbering, multithreading, extension elements) into the
 * result. The documents are read either directly through ConfigurationReaderPE or by naming a file
 * to a JAXP factory through the configuration-file attribute. The tests also check that a missing
 * file, an invalid licence or an unusable extension-element factory is rejected. They then set
 * enterprise configuration properties by URI string and by Feature, checking that accepted values
 * read back and that a rejected value leaves the earlier one in place. Each test builds its own
 * configuration, so tests share only the constants and the temporary folder rule.
 */
package com.welromex.config;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.ee.config.StandardSchemaResolver;
import com.welromex.xsltextn.style.SaxonElementFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.StandardURIResolver;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 4: configuration files (ConfigurationReaderPE, the JAXP configuration-file attribute) and
 * the configuration properties of both editions.
 */
public class ConfigurationFileTest {

    /**
     * Namespace declaration put on every configuration root element the tests build, so each
     * document is in the configuration namespace.
     */
    private static final String NS = "xmlns='http://saxon.sf.net/ns/configuration'";

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files such as config.xml
     * and my.lic never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a configuration document held in a string; problems in the document surface as
     * XPathException, which the tests catch to check the messages.
     */
    private static Configuration read(String text) throws XPathException {
        return new ConfigurationReaderPE().makeConfiguration(new StreamSource(new StringReader(text)));
    }

    /**
     * Both factory types get the same file, and both must end up with an EnterpriseConfiguration,
     * because the file's edition='EE' decides the class, not the factory.
     */
    @Test
    public void configurationFileSetsUpTheTransformerFactory() throws Exception {
        File file = tmp.newFile("config.xml");
        Files.write(file.toPath(), ("<configuration " + NS + " edition='EE' label='from-file'>"
                + "<global lineNumbering='true' allowMultiThreading='false'/></configuration>")
                .getBytes(StandardCharsets.UTF_8));
        for (TransformerFactory factory : new TransformerFactory[]{
                new EnterpriseTransformerFactory(), new ProfessionalTransformerFactory()}) {
            // Setting the attribute makes the factory take its configuration from the file, so the
            // configuration must be fetched after this call, not before.
            factory.setAttribute("http://saxon.sf.net/feature/configuration-file", file.getPath());
            Configuration config = ((net.sf.saxon.jaxp.SaxonTransformerFactory) factory).getConfiguration();
            assertTrue(config instanceof EnterpriseConfiguration);
            assertEquals("from-file", config.getLabel());
            assertTrue(config.isLineNumbering());
            // the file overrides the enterprise default of multithreading on
            assertFalse(config.getBooleanProperty(Feature.ALLOW_MULTITHREADING));
            // Running a small transform shows the configuration read from the file is usable for
            // compiling and running, not merely readable.
            assertEquals("<r/>", TransformTest.transform(factory,
                    "<xsl:template match='/'><r/></xsl:template>", "<a/>"));
            // A path to a file that does not exist must fail with IllegalArgumentException whose
            // cause is the XPathException from reading.
            try {
                factory.setAttribute("http://saxon.sf.net/feature/configuration-file",
                        new File(tmp.getRoot(), "missing.xml").getPath());
                fail("missing configuration file accepted");
            } catch (IllegalArgumentException e) {
                assertTrue(e.getCause() instanceof XPathException);
            }
        }
    }

    @Test
    public void editionFileKeepsClassLoaderAndLooksForItsLicence() throws Exception {
        // An empty URLClassLoader that delegates to the test's own loader; it serves only as a
        // distinct object whose identity assertSame can check.
        ClassLoader loader = new java.net.URLClassLoader(new java.net.URL[0], getClass().getClassLoader());
        ConfigurationReaderPE reader = new ConfigurationReaderPE();
        reader.setClassLoader(loader);
        Configuration config = reader.makeConfiguration(new StreamSource(new StringReader(
                "<configuration " + NS + " edition='EE'/>")));
        assertSame(loader, config.getDynamicLoader().getClassLoader());

        // The licence file holds a single Licensee line, and the configuration file refers to it
        // by the relative name my.lic.
        Files.write(tmp.newFile("my.lic").toPath(), "Licensee=someone\n".getBytes(StandardCharsets.UTF_8));
        File file = tmp.newFile("licensed.xml");
        Files.write(file.toPath(), ("<configuration " + NS + " edition='EE' licenseFileLocation='my.lic'/>")
                .getBytes(StandardCharsets.UTF_8));
        try {
            // Reading from a File source gives the document a location; the expected failure
            // reason is INVALID.
            new ConfigurationReaderPE().makeConfiguration(new StreamSource(file));
            fail("licence named in a configuration file accepted");
        } catch (LicenseException e) {
            assertEquals(e.getMessage(), LicenseException.INVALID, e.getReason());
        }
    }

    @Test
    public void editionSelectsTheConfigurationClassAndExtensionElementsAreRegistered() throws Exception {
        Configuration ee = read("<configuration " + NS + " edition='EE'><xslt>"
                + "<extensionElement namespace='urn:ext' factory='" + SaxonElementFactory.class.getName() + "'/>"
                + "</xslt></configuration>");
        assertTrue(ee instanceof EnterpriseConfiguration);
        assertTrue(((EnterpriseConfiguration) ee).getExtensionElementFactory("urn:ext") instanceof SaxonElementFactory);
        Configuration pe = read("<configuration " + NS + " edition='PE'/>");
        assertSame(ProfessionalConfiguration.class, pe.getClass());
        // With no edition attribute the reader gives a plain Configuration, not a subclass.
        assertSame(Configuration.class, read("<configuration " + NS + "/>").getClass());
        // Two rejected factories: a class name that cannot be loaded, and a real factory
        // registered against the XSLT namespace; each error message must name the factory class.
        String[][] bad = {{"urn:ext", "no.such.Factory"},
                {"http://www.w3.org/1999/XSL/Transform", SaxonElementFactory.class.getName()}};
        for (String[] b : bad) {
            try {
                read("<configuration " + NS + " edition='PE'><xslt><extensionElement namespace='" + b[0]
                        + "' factory='" + b[1] + "'/></xslt></configuration>");
                fail("extension element factory accepted: " + b[0] + " " + b[1]);
            } catch (XPathException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(b[1]));
            }
        }
    }

    @Test
    public void enterprisePropertiesAreCheckedAndReadBack() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        // The limits are two comma-separated numbers; the value is set through the property's URI
        // string and read back through the Feature.
        config.setConfigurationProperty("http://saxon.sf.net/feature/occurrenceLimits", "100,250");
        assertEquals("100,250", config.getConfigurationProperty(Feature.OCCURRENCE_LIMITS));
        // Each bad value lacks one of the two numbers or is not numeric; after every rejection the
        // earlier "100,250" must still be stored.
        for (String bad : new String[]{"100", ",250", "a,b"}) {
            try {
                config.setConfigurationProperty(Feature.OCCURRENCE_LIMITS, bad);
                fail("accepted occurrence limits " + bad);
            } catch (IllegalArgumentException e) {
                assertEquals("100,250", config.getConfigurationProperty(Feature.OCCURRENCE_LIMITS));
            }
        }
        config.setConfigurationProperty(Feature.RESULT_DOCUMENT_THREADS, 3);
        assertEquals(Integer.valueOf(3), config.getConfigurationProperty(Feature.RESULT_DOCUMENT_THREADS));

        String resolver = StandardSchemaResolver.class.getName();
        config.setConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS, resolver);
        assertEquals(resolver, config.getConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS));
        try {
            // A StandardURIResolver is refused as a schema URI resolver, and the class name set
            // earlier stays in place.
            config.setConfigurationProperty("http://saxon.sf.net/feature/schemaURIResolver", new StandardURIResolver());
            fail("a URIResolver accepted as a schema URI resolver");
        } catch (IllegalArgumentException e) {
            assertEquals(resolver, config.getConfigurationProperty(Feature.SCHEMA_URI_RESOLVER_CLASS));
        }

        // Byte code generation is switched by the property, but stays off without a licence.
        config.setConfigurationProperty(Feature.GENERATE_BYTE_CODE, false);
        assertEquals(Boolean.FALSE, config.getConfigurationProperty(Feature.GENERATE_BYTE_CODE));
        config.setConfigurationProperty("http://saxon.sf.net/feature/generateByteCode", "yes");
        // The string "yes" is accepted for a boolean property and reads back as Boolean.TRUE.
        assertEquals(Boolean.TRUE, config.getConfigurationProperty(Feature.GENERATE_BYTE_CODE));
        assertFalse(config.isGenerateByteCode(50));
    }

    /**
     * Streamability defaults to "off", reported as level 0; "standard" needs a licence and leaves
     * "off" in place on refusal, "extended" is refused outright with a message, and "off" is
     * always accepted.
     */
    @Test
    public void streamabilityIsOffWithoutLicence() {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        assertEquals("off", config.getConfigurationProperty(Feature.STREAMABILITY));
        assertEquals(0, config.getStreamability());
        try {
            config.setConfigurationProperty(Feature.STREAMABILITY, "standard");
            fail("streaming switched on without a licence");
        } catch (LicenseException e) {
            assertEquals("off", config.getConfigurationProperty(Feature.STREAMABILITY));
        }
        try {
            config.setConfigurationProperty(Feature.STREAMABILITY, "extended");
            fail("extended streamability accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("no longer recognized"));
        }
        config.setConfigurationProperty(Feature.STREAMABILITY, "off");
        assertEquals("off", config.getConfigurationProperty(Feature.STREAMABILITY));
    }
}
