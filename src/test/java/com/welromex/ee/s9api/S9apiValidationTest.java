package com.welromex.ee.s9api;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaModelLoader;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaValidator;
import net.sf.saxon.s9api.XdmDestination;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The s9api schema manager and validator. Without a licence loading a schema fails with the licence
 * message; behind the check the validator from newSchemaValidator() validates against components added
 * to the super-schema.
 */
public class S9apiValidationTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();

    @Test
    public void unlicensedLoadFails() throws SaxonApiException {
        SchemaManagerImpl manager = new SchemaManagerImpl(new Processor(new EnterpriseConfiguration()));
        try {
            manager.load(new StreamSource(new StringReader("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>")));
            fail("schema loaded without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("license"));
        }
    }

    /** Run a document through the validator's receiver; return the failure message or null. */
    private String validate(SchemaValidator validator, String xml) throws SaxonApiException {
        Receiver receiver = validator.getReceiver(config.makePipelineConfiguration(), new SerializationProperties());
        try {
            Sender.send(new StreamSource(new StringReader(xml)), receiver, new ParseOptions());
            return null;
        } catch (XPathException e) {
            return e.getMessage();
        }
    }

    @Test
    public void validatorOptions() throws Exception {
        PreparedSchema schema = new SchemaModelLoader(config).load(
                new StreamSource(getClass().getResource("/scm/list.scm").toString()));
        schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        Processor processor = new Processor(config);
        SchemaValidator validator = new SchemaManagerImpl(processor).newSchemaValidator();

        XdmDestination result = new XdmDestination();
        validator.setDestination(result);
        assertNull(validate(validator, "<n>7</n>"));
        assertEquals("Q{}small", result.getXdmNode().axisIterator(Axis.CHILD).next()
                .getUnderlyingNode().getSchemaType().getStructuredQName().getEQName());

        validator = new SchemaManagerImpl(processor).newSchemaValidator();
        String message = validate(validator, "<zz/>");
        assertTrue(message, message != null);
        validator.setLax(true);
        assertNull(validate(validator, "<zz/>"));

        validator = new SchemaManagerImpl(processor).newSchemaValidator();
        validator.setDocumentElementName(new QName("list"));
        message = validate(validator, "<n>7</n>");
        assertTrue(message, message != null);
    }

    @Test
    public void validityReportAndStatistics() throws Exception {
        for (String scm : new String[]{"/scm/list.scm", "/scm/structures.scm"}) {
            PreparedSchema schema = new SchemaModelLoader(config).load(
                    new StreamSource(getClass().getResource(scm).toString()));
            schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        }
        Processor processor = new Processor(config);
        SchemaValidator validator = new SchemaManagerImpl(processor).newSchemaValidator();
        StringWriter report = new StringWriter();
        validator.setValidityReporting(processor.newSerializer(report));
        validator.setCollectStatistics(true);

        assertTrue(validate(validator, "<list><item id='a'/><item id='a'/><ref to='b'/><ref/></list>") != null);
        String xml = report.toString();
        assertTrue(xml, xml.contains("constraint=\"cvc-identity-constraint.4.2.2\""));
        assertTrue(xml, xml.contains("constraint=\"cvc-identity-constraint.4.3\""));
        assertTrue(xml, xml.contains("constraint=\"cvc-complex-type.4\""));
        assertTrue(xml, xml.contains("errors=\"3\""));

        // the outermost element counts, and an element matched by a lax wildcard has no declaration to count
        assertNull(validate(validator, "<subs><m1>x</m1><m1>y</m1><zz/></subs>"));
        StringWriter stats = new StringWriter();
        validator.reportValidationStatistics(processor.newSerializer(stats));
        String coverage = stats.toString();
        assertTrue(coverage, coverage.contains("kind=\"element\" namespace=\"\" name=\"subs\" count=\"1\""));
        assertTrue(coverage, coverage.contains("kind=\"complexType\" namespace=\"\" name=\"subsType\" count=\"1\""));
        assertTrue(coverage, coverage.contains("kind=\"element\" namespace=\"\" name=\"m1\" count=\"2\""));
    }
}
