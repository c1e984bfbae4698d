package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Schema loading and component import. Without a licence every way in reports the licence; behind the
 * check a compiled schema (SCM) is loaded by the SchemaModelLoader, whose compilation reports broken
 * component constraints by name.
 */
public class SchemaComponentsTest {

    private static final String SCM = "<scm:schema xmlns:scm='http://ns.welromex.com/schema-component-model'"
            + " xsdVersion='1.1'>";

    private static final String EMPTY_COMPLEX = " base='#anyType' derivationMethod='restriction' block='0'"
            + " final='0' variety='element-only'";

    @Test
    public void unlicensedLoadingReportsTheLicence() throws Exception {
        try {
            new EnterpriseTransformerFactory().addSchema(new StreamSource(new StringReader(
                    "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'/>")));
            fail("schema added without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("license"));
        }
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        try {
            config.exportComponents(new Sink(config.makePipelineConfiguration()));
            fail("components exported without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("license"));
        }
        try {
            config.importComponents(new StreamSource(getClass().getResource("/scm/list.scm").toString()));
            fail("components imported without a licence");
        } catch (LicenseException e) {
            assertNull(config.getSuperSchema().getElementDecl(new StructuredQName("", "", "list")));
        }
        SchemaCompiler compiler = config.newSchemaCompiler();
        compiler.setPreparedSchema(new SchemaModelLoader(config).load(
                new StreamSource(getClass().getResource("/scm/list.scm").toString())));
        try {
            compiler.compile();
            fail("compiled schema added without a licence");
        } catch (LicenseException e) {
            assertNull(config.getSuperSchema().getElementDecl(new StructuredQName("", "", "list")));
        }
    }

    @Test
    public void compiledSchemaIsLoaded() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        PreparedSchema schema = new SchemaModelLoader(config).load(
                new StreamSource(getClass().getResource("/scm/list.scm").toString()));
        ElementDecl list = schema.getElementDecl(new StructuredQName("", "", "list"));
        assertNotNull(list);
        assertEquals("listType", list.getType().getName());
        assertEquals(1, ((UserComplexType) list.getType()).getAssertions().size());
        assertNotNull(schema.getIdentityConstraint(new StructuredQName("", "", "kr")));
        assertTrue(schema.getTargetNamespaces().contains(""));
    }

    /** Load an SCM body; return the errors reported while compiling it. */
    private static List<String> errors(String body) throws XPathException {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        List<String> messages = new ArrayList<String>();
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }

            public void error(TransformerException e) {
                messages.add(e.getMessage());
            }

            public void fatalError(TransformerException e) {
                messages.add(e.getMessage());
            }
        });
        try {
            new SchemaModelLoader(config).load(new StreamSource(new StringReader(SCM + body + "</scm:schema>")));
            fail("invalid schema accepted: " + body);
        } catch (SchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("invalid schema"));
        }
        return messages;
    }

    private static void assertNamed(String constraint, List<String> messages) {
        assertEquals(messages.toString(), 1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("(" + constraint + ")"));
    }

    @Test
    public void brokenConstraintsAreNamed() throws Exception {
        assertNamed("derivation-ok-restriction.5.4.2", errors(
                "<scm:element id='C0' name='a' global='false' type='#string' block='0' final='0'/>"
                        + "<scm:modelGroup id='C1' compositor='all'>"
                        + "<scm:elementParticle ref='C0' minOccurs='1' maxOccurs='1'/></scm:modelGroup>"
                        + "<scm:complexType id='C2' name='base'" + EMPTY_COMPLEX + ">"
                        + "<scm:modelGroupParticle ref='C1' minOccurs='1' maxOccurs='1'/></scm:complexType>"
                        + "<scm:modelGroup id='C3' compositor='sequence'>"
                        + "<scm:elementParticle ref='C0' minOccurs='1' maxOccurs='1'/></scm:modelGroup>"
                        + "<scm:complexType id='C4' name='derived' base='C2' derivationMethod='restriction' block='0'"
                        + " final='0' variety='element-only'>"
                        + "<scm:modelGroupParticle ref='C3' minOccurs='1' maxOccurs='unbounded'/></scm:complexType>"));
        assertNamed("cos-applicable-facets", errors(
                "<scm:simpleType id='C0' name='t' variety='atomic' base='#integer'><scm:maxLength value='3'/></scm:simpleType>"));
        assertNamed("st-props-correct.3", errors(
                "<scm:simpleType id='C0' name='t' variety='atomic' base='#integer' final='restriction'/>"
                        + "<scm:simpleType id='C1' name='u' variety='atomic' base='C0'><scm:maxInclusive value='5'/></scm:simpleType>"));
        assertNamed("e-props-correct.4", errors(
                "<scm:element id='C0' name='h' global='true' type='#string' block='0' final='0'/>"
                        + "<scm:element id='C1' name='m' global='true' type='#integer' block='0' final='0'>"
                        + "<scm:substitutionGroup ref='C0'/></scm:element>"));
        assertNamed("cos-nonambig", errors(
                "<scm:element id='C0' name='e' global='false' type='#string' block='0' final='0'/>"
                        + "<scm:modelGroup id='C1' compositor='sequence'>"
                        + "<scm:elementParticle ref='C0' minOccurs='0' maxOccurs='1'/>"
                        + "<scm:elementParticle ref='C0' minOccurs='1' maxOccurs='1'/></scm:modelGroup>"
                        + "<scm:complexType id='C2' name='ct'" + EMPTY_COMPLEX + ">"
                        + "<scm:modelGroupParticle ref='C1' minOccurs='1' maxOccurs='1'/></scm:complexType>"));
        assertNamed("cos-element-consistent", errors(
                "<scm:element id='C0' name='e' global='false' type='#string' block='0' final='0'/>"
                        + "<scm:element id='C1' name='e' global='false' type='#integer' block='0' final='0'/>"
                        + "<scm:modelGroup id='C2' compositor='choice'>"
                        + "<scm:elementParticle ref='C0' minOccurs='1' maxOccurs='1'/>"
                        + "<scm:elementParticle ref='C1' minOccurs='1' maxOccurs='1'/></scm:modelGroup>"
                        + "<scm:complexType id='C3' name='ct'" + EMPTY_COMPLEX + ">"
                        + "<scm:modelGroupParticle ref='C2' minOccurs='1' maxOccurs='1'/></scm:complexType>"));
    }

    @Test
    public void malformedModelsAreRejected() throws Exception {
        String[][] cases = {
            {"<schema/>", "outermost element must be scm:schema"},
            {SCM + "<scm:element id='C0' name='e' global='true' type='C9' block='0' final='0'/></scm:schema>",
                "component C9 that it does not define"},
            {SCM + "<scm:element id='C0' name='e' global='true' type='#nonsense' block='0' final='0'/></scm:schema>",
                "Unknown built-in type #nonsense"},
            {SCM + "<scm:element id='C0' name='e' global='true' type='#string' final='0'/></scm:schema>",
                "Attribute block is missing"}};
        for (String[] c : cases) {
            try {
                new SchemaModelLoader(new EnterpriseConfiguration()).load(new StreamSource(new StringReader(c[0])));
                fail("accepted " + c[0]);
            } catch (SchemaException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
    }

    @Test
    public void clashingDefinitionsAreNotMerged() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        String a = SCM + "<scm:element id='C0' name='e' global='true' type='#string' block='0' final='0'/></scm:schema>";
        String b = SCM + "<scm:element id='C0' name='e' global='true' type='#integer' block='0' final='0'/></scm:schema>";
        PreparedSchema s1 = new SchemaModelLoader(config).load(new StreamSource(new StringReader(a)));
        PreparedSchema s2 = new SchemaModelLoader(config).load(new StreamSource(new StringReader(b)));
        assertEquals(s1.getElementDecl(new StructuredQName("", "", "e")),
                PreparedSchema.merge(s1, s1).getElementDecl(new StructuredQName("", "", "e")));
        try {
            PreparedSchema.merge(s1, s2);
            fail("two definitions of one element merged");
        } catch (SchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("(sch-props-correct.2)"));
        }
    }

    /**
     * A named simple type read from a schema document (priceType restricting xs:decimal, with an
     * element of that type), built as the XSD reader builds it and compiled by the schema compiler,
     * then added to the super-schema behind the licence check as addSchema does
     */
    @Test
    public void compiledSimpleTypeDefinitionValidatesAndCasts() throws Exception {
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        SimpleTypeDefinition price = new SimpleTypeDefinition(config);
        price.setTypeName(new StructuredQName("", "urn:shop", "priceType"), config.getNamePool().allocateFingerprint("urn:shop", "priceType"));
        price.setDerivationMethodName("restriction");
        price.setBaseTypeReference(new TypeReference(StandardNames.XS_DECIMAL, config, null));
        Facet max = Facet.makeFacet("maxInclusive");
        max.setValue("100");
        price.setFacetList(Collections.singletonList(max));
        ElementDecl element = new ElementDecl(config, true);
        element.setElementName(new StructuredQName("", "urn:shop", "price"));
        element.setTypeReference(new TypeReference(price.getFingerprint(), config, null));
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "urn:shop");
        schema.addType(price);
        schema.addElementDecl(element);
        assertTrue(schema.compile(compiler));
        schema.copyTo(config.getSuperSchema(), compiler);

        ParseOptions options = new ParseOptions();
        options.setSchemaValidationMode(Validation.STRICT);
        Receiver validator = config.getDocumentValidator(new Sink(config.makePipelineConfiguration()), null, options, null);
        try {
            Sender.send(new StreamSource(new StringReader("<price xmlns='urn:shop'>120</price>")), validator, new ParseOptions());
            fail("a price above the maximum was accepted");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("maxInclusive"));
        }
        XPathEvaluator evaluator = new XPathEvaluator(config);
        IndependentContext env = (IndependentContext) evaluator.getStaticContext();
        env.declareNamespace("s", "urn:shop");
        env.setImportedSchemaNamespaces(Collections.singleton("urn:shop"));
        XPathExpression cast = evaluator.createExpression("string-join((xs:string('12.50' cast as s:priceType),"
                + " '5' cast as s:priceType instance of s:priceType, '120' castable as s:priceType), ' ')");
        assertEquals("12.5 true false", cast.evaluateSingle(cast.createDynamicContext()).getStringValue());

        // an element added later to the substitution group of head takes the element particle of
        // head in the content model of subs, compiled before it came, ahead of the lax wildcard
        new SchemaModelLoader(config).load(new StreamSource(getClass().getResource("/scm/structures.scm").toString()))
                .copyTo(config.getSuperSchema(), compiler);
        ElementDecl member = new ElementDecl(config, true);
        member.setElementName(new StructuredQName("", "", "m3"));
        member.setTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        member.addSubstitutionGroupName(new StructuredQName("", "", "head"));
        SingleNamespaceSchema later = new SingleNamespaceSchema(config, "");
        later.addElementDecl(member);
        assertTrue(later.compile(compiler));
        later.copyTo(config.getSuperSchema(), compiler);
        validator = config.getDocumentValidator(new Sink(config.makePipelineConfiguration()), null, options, null);
        Sender.send(new StreamSource(new StringReader("<subs><m1>x</m1><m3>y</m3><zz/></subs>")), validator, new ParseOptions());
    }
}
