/*
 * Tests schema validation of XML instance documents against components loaded from six compiled
 * schema files. Before each test, loadSchema copies all six into the configuration's super-schema,
 * so every document is checked against their union. The validate helper sends parser events
 * through the document validator into a TinyBuilder, and a Collector gathers the reported
 * invalidities. A ValidationException at the end of an invalid document counts only if at least
 * one report was collected; a valid document instead yields its root element as the element that
 * got the schema type. single narrows validate to documents that must give exactly one report, and
 * the tests check type annotations, facet names in messages, and constraint names with clause
 * numbers.
 */
package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaModelLoader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.Invalidity;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.ValidationException;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Instance validation through the validator pipeline that {@code getDocumentValidator} builds. The schema
 * components are loaded from a compiled schema (SCM) and added to the super-schema behind the licence
 * check, as {@code importComponents} does after it.
 */
public class InstanceValidationTest {

    /**
     * Rebuilt by loadSchema before every test, so schema components and settings never carry over
     * between tests.
     */
    private EnterpriseConfiguration config;

    @Before
    public void loadSchema() throws Exception {
        config = new EnterpriseConfiguration();
        // Set before any schema is loaded; the assertions, type alternatives and open content
        // tested below are XSD 1.1 features.
        config.setConfigurationProperty(Feature.XSD_VERSION, "1.1");
        for (String scm : new String[]{"/scm/list.scm", "/scm/facets.scm", "/scm/structures.scm",
            "/scm/identity.scm", "/scm/open.scm", "/scm/range.scm"}) {
            // A fresh loader is made for each compiled file; the resource is located on the test
            // classpath beside this class.
            PreparedSchema schema = new SchemaModelLoader(config).load(
                    new StreamSource(getClass().getResource(scm).toString()));
            // Adds this file's components to the super-schema that getDocumentValidator validates
            // against, so a later file can use components from an earlier one.
            schema.copyTo(config.getSuperSchema(), config.newSchemaCompiler());
        }
    }

    /** Collects the reported invalidities instead of failing at the first. */
    private static class Collector implements InvalidityHandler {
        /**
         * Keeps reports in the order they arrive; structuralErrorsNameTheirConstraint relies on
         * that order when it reads entries 0 and 1.
         */
        final List<Invalidity> found = new ArrayList<Invalidity>();

        public void startReporting(String systemId) {
        }

        public void reportInvalidity(Invalidity failure) {
            found.add(failure);
        }

        public Sequence<?> endReporting() {
            return null;
        }
    }

    /**
     * Validate a document strictly. The invalidities go to the handler, and the end of the document
     * then fails with one summary exception; a valid document's element is put in result.
     */
    private List<Invalidity> validate(String xml, NodeInfo[] result) throws XPathException {
        // A new collector for each call, so reports from an earlier document never appear in a
        // later result.
        Collector collector = new Collector();
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.STRICT);
        options.setInvalidityHandler(collector);
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder(pipe);
        // The validator sits in front of the builder: each event is checked and annotated before
        // the tree is built.
        Receiver validator = config.getDocumentValidator(builder, null, options, null);
        try {
            // The plain ParseOptions here only controls parsing; strict validation comes from the
            // options given to the validator above.
            Sender.send(new StreamSource(new StringReader(xml)), validator, new ParseOptions());
        } catch (ValidationException e) {
            // The summary exception is accepted only when the handler saw at least one invalidity;
            // its message becomes the assertion text otherwise.
            assertTrue(e.getMessage(), !collector.found.isEmpty());
            // On an invalid document result is left untouched, so a caller must not read result[0]
            // after a failure.
            return collector.found;
        }
        if (result != null) {
            // The first child of the built document node is the validated root element, returned
            // through the one-slot array.
            result[0] = builder.getCurrentRoot().iterateAxis(AxisInfo.CHILD).next();
        }
        // No exception was raised, so the list is expected to be empty here.
        return collector.found;
    }

    private Invalidity single(String xml) throws XPathException {
        List<Invalidity> found = validate(xml, null);
        // The message shows the document and the actual count, e.g. "<n>x</n> gave 2 reports" when
        // two reports arrive.
        assertEquals(xml + " gave " + found.size() + " reports", 1, found.size());
        return found.get(0);
    }

    @Test
    public void validDocumentIsTyped() throws XPathException {
        NodeInfo[] result = new NodeInfo[1];
        assertTrue(validate("<list><item id='a'/><item id='b'/><ref to='a'/></list>", result).isEmpty());
        assertEquals("listType", result[0].getSchemaType().getName());
        assertTrue(validate("<n>10</n>", result).isEmpty());
        assertEquals("small", result[0].getSchemaType().getName());
        // an element whose type has empty content has no typed value
        assertTrue(validate("<list><item id='a'/></list>", result).isEmpty());
        // The first child of list is the item element; an empty-content type atomizes to a
        // sequence of length 0.
        assertEquals(0, result[0].iterateAxis(AxisInfo.CHILD).next().atomize().getLength());
    }

    @Test
    public void failingFacetIsNamed() throws XPathException {
        // 11 breaks the maxInclusive facet of the type of n, whereas 10 was valid above.
        Invalidity bound = single("<n>11</n>");
        assertTrue(bound.getMessage(), bound.getMessage().contains("maxInclusive"));
        assertEquals("cvc-datatype-valid", bound.getConstraintName());
        Invalidity pattern = single("<c>abc</c>");
        assertTrue(pattern.getMessage(), pattern.getMessage().contains("pattern"));
        Invalidity lexical = single("<n>x</n>");
        assertEquals("cvc-datatype-valid", lexical.getConstraintName());
        // the receivers further on finish the invalid document before the summary failure
        final boolean[] ended = new boolean[1];
        // Records whether endDocument reached the receiver behind the validator before the summary
        // exception.
        Receiver out = new ProxyReceiver(new TinyBuilder(config.makePipelineConfiguration())) {
            @Override
            public void endDocument() throws XPathException {
                ended[0] = true;
                super.endDocument();
            }
        };
        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.STRICT);
        // A throwaway collector: only the timing of endDocument matters in this part.
        options.setInvalidityHandler(new Collector());
        try {
            Sender.send(new StreamSource(new StringReader("<n>11</n>")),
                    config.getDocumentValidator(out, null, options, null), new ParseOptions());
            fail("invalid document accepted");
        } catch (ValidationException e) {
            // Proves that the end-document event was passed down before the validator threw.
            assertTrue(ended[0]);
        }
    }

    @Test
    public void eachFacetKindIsChecked() throws XPathException {
        // Each pair holds a document with one fault and the word its single report must contain.
        String[][] cases = {{"<code>blue</code>", "enumeration"}, {"<pair>red</pair>", "length"},
            {"<pair>red blue</pair>", "enumeration"}, {"<money>1.234</money>", "fractionDigits"},
            {"<short>a</short>", "minLength"}, {"<short>abcd</short>", "maxLength"},
            {"<even>3</even>", "assertion"}, {"<num>x</num>", "union"}};
        for (String[] c : cases) {
            Invalidity failure = single(c[0]);
            assertTrue(c[0] + ": " + failure.getMessage(), failure.getMessage().contains(c[1]));
        }
        // Valid counterparts; "<n> 5 </n>" passes because whitespace around an integer is
        // collapsed.
        String[] valid = {"<code>red</code>", "<pair>green red</pair>", "<money>123.45</money>", "<num>true</num>",
            "<even>4</even>", "<n> 5 </n>"};
        for (String xml : valid) {
            assertTrue(xml, validate(xml, null).isEmpty());
        }
    }

    @Test
    public void valueConstraintsAndNil() throws XPathException {
        NodeInfo[] result = new NodeInfo[1];
        // The report list is ignored; only the default attribute value added to the element is
        // checked.
        validate("<att/>", result);
        assertEquals("en", result[0].getAttributeValue("", "lang"));
        validate("<fix/>", result);
        // An empty element with a fixed value gets that value as its string value.
        assertEquals("abc", result[0].getStringValue());
        assertTrue(single("<fix>abd</fix>").getMessage().contains("fixed value"));
        String xsi = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";
        assertTrue(validate("<nil xsi:nil='true'" + xsi + "/>", null).isEmpty());
        // get(0) is used instead of single because the number of reports for this document is not
        // fixed by the test.
        assertTrue(validate("<nil xsi:nil='true'" + xsi + ">3</nil>", null).get(0).getMessage().contains("xsi:nil"));
        // xs:integer is not derived from the declared type of n, so the xsi:type is refused.
        assertTrue(single("<n xsi:type='xs:integer' xmlns:xs='http://www.w3.org/2001/XMLSchema'" + xsi + ">5</n>")
                .getMessage().contains("not validly derived"));
    }

    @Test
    public void contentModelsAndTypeAlternatives() throws XPathException {
        NodeInfo[] result = new NodeInfo[1];
        assertTrue(validate("<subs><m2>3</m2><m1>x</m1><zz/></subs>", result).isEmpty());
        // The first child, m2, is annotated integer, its own declared type and not that of the
        // group head.
        assertEquals("integer", result[0].iterateAxis(AxisInfo.CHILD).next().getSchemaType().getName());
        assertTrue(single("<subs><head>x</head></subs>").getMessage().contains("abstract"));
        assertTrue(single("<subs><m1>x</m1><n>11</n></subs>").getMessage().contains("maxInclusive"));
        assertTrue(validate("<all><b/><a/></all>", null).isEmpty());
        // The all group requires a, so b alone is reported as missing it.
        assertTrue(single("<all><b/></all>").getMessage().contains("<a> is not present"));
        // A second a exceeds the maxOccurs of a in the all group.
        assertTrue(single("<all><a/><a/></all>").getMessage().contains("maxOccurs"));
        // text in mixed content is not a member of an optional all group
        assertTrue(validate("<mixedAll>text</mixedAll>", null).isEmpty());
        // Text alone satisfies the optional group, but once b appears, a becomes required.
        assertTrue(single("<mixedAll>text<b/></mixedAll>").getMessage().contains("<a> is not present"));
        // The kind attribute selects the intKinded alternative; with no kind, the default type
        // kinded applies.
        assertTrue(validate("<val kind='int'>5</val>", result).isEmpty());
        assertEquals("intKinded", result[0].getSchemaType().getName());
        assertTrue(validate("<val>x</val>", result).isEmpty());
        assertEquals("kinded", result[0].getSchemaType().getName());
        // Under intKinded the content must be an integer, so x fails.
        assertTrue(single("<val kind='int'>x</val>").getMessage().contains("integer"));
        assertTrue(validate("<ext kind='k'>x</ext>", null).isEmpty());
    }

    @Test
    public void wildcardsAndOpenContent() throws XPathException {
        // Open content lets b and z sit among the a elements the model declares.
        assertTrue(validate("<open x='1'><b/><a/><z/><a/></open>", null).isEmpty());
        // The attribute in namespace urn:q is matched by the wildcard; the unqualified y below is
        // not.
        assertTrue(validate("<open x='1' q:y='2' xmlns:q='urn:q'><a/></open>", null).isEmpty());
        Invalidity attribute = single("<open x='1' y='2'><a/></open>");
        // The constraint name and clause number are joined with one space before comparing.
        assertEquals("cvc-complex-type 3.2.1", attribute.getConstraintName() + " " + attribute.getConstraintClauseNumber());
        // Q{} is the empty namespace, so the expected element is a with no namespace.
        assertTrue(single("<open x='1'><b/></open>").getMessage().contains("Expected <Q{}a>"));
        // the lax open content validates an element that has a global declaration
        assertTrue(single("<open x='1'><a/><c>abc</c></open>").getMessage().contains("pattern"));
    }

    @Test
    public void structuralErrorsNameTheirConstraint() throws XPathException {
        // zz has no global declaration, so strict validation fails under cvc-elt.
        assertEquals("cvc-elt", single("<zz/>").getConstraintName());
        Invalidity order = single("<list><ref to='a'/><item id='a'/></list>");
        // ref before item breaks the sequence order of the content model.
        assertEquals("cvc-complex-type 2.4", order.getConstraintName() + " " + order.getConstraintClauseNumber());
        // a missing required attribute also leaves the key field without a value
        List<Invalidity> missing = validate("<list><item/></list>", null);
        // Two reports: the missing attribute first, then the empty key field, which is only found
        // when the key is checked.
        assertEquals(2, missing.size());
        assertEquals("cvc-complex-type 4", missing.get(0).getConstraintName() + " " + missing.get(0).getConstraintClauseNumber());
        assertEquals("cvc-identity-constraint 4.2.1", missing.get(1).getConstraintName() + " " + missing.get(1).getConstraintClauseNumber());
    }

    @Test
    public void keyAndKeyrefViolations() throws XPathException {
        // Two items with id a give a duplicate key value, clause 4.2.2.
        Invalidity duplicate = single("<list><item id='a'/><item id='a'/></list>");
        assertEquals("cvc-identity-constraint", duplicate.getConstraintName());
        assertEquals("4.2.2", duplicate.getConstraintClauseNumber());
        // A reference to b with no matching key is clause 4.3, and the message quotes the value.
        Invalidity dangling = single("<list><item id='a'/><ref to='b'/></list>");
        assertEquals("cvc-identity-constraint", dangling.getConstraintName());
        assertEquals("4.3", dangling.getConstraintClauseNumber());
        assertTrue(dangling.getMessage(), dangling.getMessage().contains("\"b\""));
        // rows without a key value are reported as missing, not as duplicates of each other
        assertEquals(4, validate("<list><item/><item/></list>", null).size());
    }

    @Test
    public void identityConstraintPathsAndTypedValues() throws XPathException {
        // integer fields compare by value, through a descendant selector
        assertTrue(single("<db><t n='1'/><t n='01'/></db>").getMessage().contains("constraint tk"));
        // 01 and 1 are equal as integers, so the r reference matches the key of t.
        assertTrue(validate("<db><t n='1'/><r n='01'/></db>", null).isEmpty());
        // The descendant selector reaches t inside both g elements, so the two values 5 collide.
        assertTrue(single("<db><g><t n='5'/></g><g><t n='5'/></g></db>").getMessage().contains("tk"));
        assertTrue(validate("<db><t n='1'/><g><r n='1'/></g></db>", null).isEmpty());
        // 3 matches no t, so the keyref tr is broken.
        assertTrue(single("<db><t n='1'/><r n='3'/></db>").getMessage().contains("keyRef {tr}"));
        // the child selector of cu does not reach t inside g; an absent unique field is allowed
        assertTrue(validate("<db><t n='2' u='x'/><g><t n='1' u='x'/></g></db>", null).isEmpty());
        // Both top-level t carry u='y', so cu fails, while the earlier x pair differed in level.
        assertTrue(single("<db><t n='3' u='y'/><t n='2' u='y'/></db>").getMessage().contains("cu"));
        // Neither t has u, so there is nothing to compare for cu.
        assertTrue(validate("<db><t n='3'/><t n='2'/></db>", null).isEmpty());
    }

    @Test
    public void assertionIsChecked() throws XPathException {
        // Four items make count(item) le 3 false, giving one assertion report.
        Invalidity failed = single("<list><item id='a'/><item id='b'/><item id='c'/><item id='d'/></list>");
        assertTrue(failed.getMessage(), failed.getMessage().contains("count(item) le 3"));
    }

    @Test
    public void assertionComparesTypedChildren() throws XPathException {
        // the integers compare as numbers: 2 le 10 holds, 3 le 2 does not
        assertTrue(validate("<range><min>2</min><qty>10</qty></range>", null).isEmpty());
        // Compared as numbers, 3 le 2 is false; as strings "10" would sort before "2", so the
        // valid case above shows the typed comparison.
        assertTrue(single("<range><min>3</min><qty>2</qty></range>").getMessage().contains("min le qty"));
    }
}
