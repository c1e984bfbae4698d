package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaModelLoader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.lib.Validation;
import net.sf.saxon.trans.LicenseException;

import org.junit.Test;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The JAXP front ends. Without a licence the schema factory does not claim XML Schema and cannot load
 * one; behind the check, a schema built from compiled components validates through the
 * ValidatorHandler and the ValidatingReader.
 */
public class JaxpValidationTest {

    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:element name='n' type='xs:int'/></xs:schema>";

    @Test
    public void unlicensedFactoryRefusesSchemas() throws SAXException {
        SchemaFactoryImpl factory = new SchemaFactoryImpl();
        assertFalse(factory.isSchemaLanguageSupported(XMLConstants.W3C_XML_SCHEMA_NS_URI));
        try {
            factory.newSchema(new StreamSource(new StringReader(XSD)));
            fail("schema loaded without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("license"));
        }
        try {
            new SchemaFactoryImpl(new EnterpriseConfiguration());
            fail("factory built on a configuration without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("license"));
        }
    }

    private static EnterpriseConfiguration configWithSchema() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = new SchemaModelLoader(config).load(
                new StreamSource(JaxpValidationTest.class.getResource("/scm/list.scm").toString()));
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        return config;
    }

    private static XMLReader parser() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newSAXParser().getXMLReader();
    }

    private static String failure(XMLReader reader, String xml) throws Exception {
        try {
            reader.parse(new InputSource(new StringReader(xml)));
            return null;
        } catch (SAXException e) {
            return e.getMessage();
        }
    }

    @Test
    public void validatorHandlerReportsInvalidContent() throws Exception {
        EnterpriseConfiguration config = configWithSchema();
        ValidatorHandler handler = new SchemaReference(config.getSuperSchema()).newValidatorHandler();
        XMLReader reader = parser();
        reader.setContentHandler(handler);
        String message = failure(reader, "<n>11</n>");
        assertTrue(message, message != null && message.contains("maxInclusive"));

        // the same handler is reused for the next document
        assertTrue(failure(reader, "<list><item id='a'/></list>") == null);

        Validator validator = new SchemaReference(config.getSuperSchema()).newValidator();
        validator.validate(new StreamSource(new StringReader("<list><item id='a'/></list>")));
        try {
            validator.validate(new StreamSource(new StringReader("<n>11</n>")));
            fail("invalid document accepted by the Validator");
        } catch (SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("maxInclusive"));
        }
    }

    @Test
    public void validatingReaderStrictAndLax() throws Exception {
        EnterpriseConfiguration config = configWithSchema();
        ValidatingReader reader = new ValidatingReader(config, parser());
        String message = failure(reader, "<list><item id='a'/><ref to='b'/></list>");
        assertTrue(message, message != null && message.contains("keyRef"));
        assertTrue(failure(reader, "<zz/>") != null);

        config.setSchemaValidationMode(Validation.LAX);
        assertTrue(failure(reader, "<zz><n>3</n></zz>") == null);
        message = failure(reader, "<zz><n>30</n></zz>");
        assertTrue(message, message != null && message.contains("maxInclusive"));

        // a parser feature is passed on to the parser that the reader wraps
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        message = failure(reader, "<!DOCTYPE list><list><item id='a'/></list>");
        assertTrue(message, message != null && message.contains("DOCTYPE"));
    }

    /** A document with a duplicate key, a missing attribute and key field, and a dangling keyref. */
    private static final String FOUR_ERRORS = "<list>\n<item id='a'/>\n<item id='a'/>\n<item/>\n<ref to='b'/>\n</list>";

    private static final String[] REPORTED = {"Non-unique value found for constraint k",
        "Required attribute @Q{}id is missing", "The field in constraint {k} has no value",
        "No referenced value found for keyRef {kr}"};

    /** Keeps the errors handed to it, and lets validation go on. */
    private static class Recorder implements ErrorHandler {
        final List<SAXParseException> errors = new ArrayList<SAXParseException>();

        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) {
            errors.add(e);
        }

        public void fatalError(SAXParseException e) {
        }
    }

    private static void assertAllReported(List<SAXParseException> errors) {
        assertEquals(errors.toString(), REPORTED.length, errors.size());
        for (int i = 0; i < REPORTED.length; i++) {
            SAXParseException e = errors.get(i);
            assertTrue(e.getLineNumber() + ": " + e.getMessage(),
                    e.getMessage().startsWith(REPORTED[i]) && e.getLineNumber() >= 3);
        }
    }

    @Test
    public void validatorHandsIdentityErrorsToTheErrorHandler() throws Exception {
        Validator validator = new SchemaReference(configWithSchema().getSuperSchema()).newValidator();
        Recorder recorder = new Recorder();
        validator.setErrorHandler(recorder);
        try {
            validator.validate(new StreamSource(new StringReader(FOUR_ERRORS)));
            fail("invalid document accepted by the Validator");
        } catch (SAXException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Four validation errors"));
        }
        assertAllReported(recorder.errors);
    }

    @Test
    public void reusedValidatorHandlerReportsLines() throws Exception {
        ValidatorHandler handler = new SchemaReference(configWithSchema().getSuperSchema()).newValidatorHandler();
        Recorder recorder = new Recorder();
        handler.setErrorHandler(recorder);
        XMLReader reader = parser();
        reader.setContentHandler(handler);
        for (int i = 0; i < 2; i++) {
            recorder.errors.clear();
            assertTrue(failure(reader, FOUR_ERRORS) != null);
            assertAllReported(recorder.errors);
        }
    }
}
