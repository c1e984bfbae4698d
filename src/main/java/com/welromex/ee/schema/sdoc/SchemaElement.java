package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.ValueConstraint;
import com.welromex.ee.schema.Wildcard;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * An element in a schema document. Each element of the XML Schema namespace is represented in the
 * tree built by {@link SchemaReader} by a subclass of this class, in the same way as the host's
 * stylesheet tree represents XSLT elements. Processing of a schema document goes through three
 * phases, each applied to the whole tree: {@link #prepareAttributes()} reads and checks the attributes
 * and creates the schema component, {@link #validateSubtree(SchemaCompiler)} checks the content of each
 * element, and {@link #postValidate(SchemaCompiler)} links the components of child elements into
 * those of their parents.
 */

public abstract class SchemaElement extends ElementImpl {

    /**
     * Read and check the attributes of this element
     *
     * @throws SchemaException if an error is found and the error listener chooses to stop
     */

    public abstract void prepareAttributes() throws SchemaException;

    /**
     * Check the content of this element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found and the error listener chooses to stop
     */

    public abstract void validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check this element and, recursively, the elements below it
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found and the error listener chooses to stop
     */

    public void validateSubtree(SchemaCompiler compiler) throws SchemaException {
        validate(compiler);
        validateChildren(compiler);
    }

    /**
     * Check the child elements of this element, in document order
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found and the error listener chooses to stop
     */

    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof SchemaElement) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Second-phase processing, once every element of the document has been validated: link the
     * components built by the children into the component of this element. The default does nothing.
     *
     * @param compiler the schema compiler
     * @throws SchemaException if an error is found and the error listener chooses to stop
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // no action by default
    }

    /**
     * Ask whether a state of the content model of this element (see
     * {@link #checkContentModel(int[][], int[][], boolean)}) is an accepting state
     *
     * @param state the state number
     * @return true if the content may end in this state. The default accepts state 0 only.
     */

    protected boolean isFinalState(int state) {
        return state == 0;
    }

    /**
     * Get the Enterprise configuration to which the schema document belongs
     *
     * @return the configuration
     */

    @Override
    public EnterpriseConfiguration getConfiguration() {
        return (EnterpriseConfiguration) super.getConfiguration();
    }

    /**
     * Get the xs:schema element of the schema document containing this element
     *
     * @return the outermost xs:schema element, or null if there is none
     */

    public XSDSchema getXSDSchema() {
        NodeImpl node = this;
        while (node != null && !(node instanceof XSDSchema)) {
            node = node.getParent();
        }
        return (XSDSchema) node;
    }

    /**
     * Get the schema into which the components of this schema document are compiled
     *
     * @return the single-namespace schema of the containing xs:schema element
     */

    public SingleNamespaceSchema getSchema() {
        return getXSDSchema().getSchema();
    }

    /**
     * Get the schema compiler in use
     *
     * @return the compiler of the containing schema document
     */

    protected SchemaCompiler getSchemaCompiler() {
        return getXSDSchema().getSchemaCompiler();
    }

    /**
     * Get the simple type definition being built by the nearest enclosing xs:simpleType, or by
     * the enclosing complex type with simple content
     *
     * @return the simple type definition
     * @throws SchemaException if there is no such enclosing element
     */

    protected SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        NodeImpl node = getParent();
        while (node instanceof SchemaElement) {
            if (node instanceof XSDSimpleType) {
                return ((XSDSimpleType) node).getSimpleTypeDefinition();
            }
            if (node instanceof XSDComplexType) {
                return ((XSDComplexType) node).getSimpleContentDefinition();
            }
            node = node.getParent();
        }
        throw new SchemaException("No containing simple type definition for " + getDisplayName(), saveLocation());
    }

    /**
     * Get the xs:complexType element whose xs:simpleContent or xs:complexContent child holds this
     * xs:extension or xs:restriction element
     *
     * @return the complex type element, or null if the grandparent is not one
     */

    protected XSDComplexType getContainingComplexType() {
        return getParent() != null && getParent().getParent() instanceof XSDComplexType
                ? (XSDComplexType) getParent().getParent() : null;
    }

    /**
     * Ask whether this element defines a global component: its parent is xs:schema or
     * xs:override, or xs:redefine for the kinds of component that can be redefined
     *
     * @param redefinable true for a kind of component that xs:redefine may hold (a simple or
     *                    complex type, a group or an attribute group)
     * @return true if the element is at the top level
     */

    protected boolean isTopLevel(boolean redefinable) {
        return getParent() instanceof XSDSchema || (redefinable && getParent() instanceof XSDRedefine) ||
                getParent() instanceof XSDOverride;
    }

    /**
     * Get the first child element of a given kind
     *
     * @param kind the class of the element wanted
     * @param <T>  the class of the element wanted
     * @return the first such child, or null if there is none
     */

    protected <T extends SchemaElement> T getChildElement(Class<T> kind) {
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (kind.isInstance(child)) {
                return kind.cast(child);
            }
        }
        return null;
    }

    /**
     * Make a type reference that is resolved already, to a type defined within the schema
     * document
     *
     * @param type       the type definition
     * @param definition the element that defines the type
     * @return the resolved reference
     */

    protected TypeReference makeInlineTypeReference(SchemaType type, SchemaElement definition) {
        TypeReference ref = new TypeReference(type.getFingerprint(), getConfiguration(), definition);
        ref.setTarget(type);
        return ref;
    }

    /**
     * Report an error in the schema document. The error is counted against the schema document
     * and passed to the schema compiler's error listener.
     *
     * @param message the error message
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void error(String message) throws SchemaException {
        XSDSchema schema = getXSDSchema();
        if (schema == null || schema.getSchemaCompiler() == null) {
            throw new SchemaException(message, saveLocation());
        }
        schema.incrementErrorCount();
        schema.getSchemaCompiler().error(message, saveLocation());
    }

    /**
     * Report a warning
     *
     * @param message the warning message
     */

    protected void warning(String message) {
        XSDSchema schema = getXSDSchema();
        if (schema != null && schema.getSchemaCompiler() != null) {
            schema.getSchemaCompiler().warning(message, saveLocation());
        }
    }

    /**
     * Check that every attribute of this element is allowed. Attributes in no namespace must be in
     * the supplied list; attributes in the XML Schema namespace are never allowed; attributes in
     * any other namespace are allowed.
     *
     * @param atts    the attributes of this element
     * @param allowed the local names of the attributes allowed in no namespace
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void allowAttributes(AttributeCollection atts, String[] allowed) throws SchemaException {
        for (int i = 0; i < atts.getLength(); i++) {
            String uri = atts.getURI(i);
            if (uri.isEmpty()) {
                if (!Arrays.asList(allowed).contains(atts.getLocalName(i))) {
                    error("Attribute @" + atts.getQName(i) + " is not allowed on element " + getDisplayName());
                }
            } else if (uri.equals(NamespaceConstant.SCHEMA)) {
                error("Attribute " + atts.getQName(i) + " in the XML Schema namespace is not allowed on element " + getDisplayName());
            }
        }
    }

    /**
     * Report an error if both of two attributes are present
     *
     * @param att1 the local name of the first attribute
     * @param att2 the local name of the second attribute
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void checkMutuallyExclusiveAttributes(String att1, String att2) throws SchemaException {
        if (getAttributeValue("", att1) != null && getAttributeValue("", att2) != null) {
            error("The attributes @" + att1 + " and @" + att2 + " on " + getDisplayName() + " are mutually exclusive");
        }
    }

    /**
     * Check the sequence of child elements against a content model expressed as a finite state
     * machine. Starting in state 0, each child element with fingerprint <code>terms[s][i]</code>
     * moves from state s to state <code>targets[s][i]</code>; a child that matches no term is an
     * error, and the content must end in a state for which {@link #isFinalState(int)} is true.
     * Text content other than whitespace is an error.
     *
     * @param terms            for each state, the fingerprints of the child elements allowed in it
     * @param targets          for each state, the state reached by each allowed child
     * @param allowForeignElements true if child elements outside the XML Schema namespace are skipped
     *                         rather than reported
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void checkContentModel(int[][] terms, int[][] targets, boolean allowForeignElements) throws SchemaException {
        int state = 0;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child.getNodeKind() == Type.TEXT) {
                if (!Whitespace.isWhite(child.getStringValueCS())) {
                    error("Text content is not allowed in " + getDisplayName());
                }
                continue;
            }
            if (child.getNodeKind() != Type.ELEMENT) {
                continue;
            }
            if (allowForeignElements && !child.getURI().equals(NamespaceConstant.SCHEMA)) {
                continue;
            }
            int fp = child.getFingerprint();
            int next = -1;
            for (int i = 0; i < terms[state].length; i++) {
                if (terms[state][i] == fp) {
                    next = targets[state][i];
                    break;
                }
            }
            if (next < 0) {
                illegalElement((NodeImpl) child);
                return;
            }
            state = next;
        }
        if (!isFinalState(state)) {
            error("The content of " + getDisplayName() + " is incomplete");
        }
    }

    /**
     * Report a child element that is not allowed here
     *
     * @param child the offending child element
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void illegalElement(NodeImpl child) throws SchemaException {
        error("Element " + child.getDisplayName() + " is not allowed as a child of " + getDisplayName());
    }

    /**
     * Report a child element that appears more than once
     *
     * @param name the local name of the repeated child element
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void duplicateElement(String name) throws SchemaException {
        error("Only one xs:" + name + " element is allowed within " + getDisplayName());
    }

    /**
     * Report a child element that must come before its siblings
     *
     * @param name the local name of the child element
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void mustBeFirstElement(String name) throws SchemaException {
        error("The xs:" + name + " element must be the first child of " + getDisplayName());
    }

    /**
     * Report a child element used together with an attribute that excludes it
     *
     * @param element   the local name of the child element
     * @param attribute the local name of the attribute
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void mutuallyExclusiveElementAndAttribute(String element, String attribute) throws SchemaException {
        error("The xs:" + element + " child and the @" + attribute + " attribute of " + getDisplayName() +
                " are mutually exclusive");
    }

    /**
     * Report two declarations of the same component
     *
     * @param kind the kind of component, for example "element declaration"
     * @param name the name of the component
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void duplicate(String kind, String name) throws SchemaException {
        error("Duplicate " + kind + " " + name);
    }

    /**
     * Report an invalid attribute value
     *
     * @param name   the attribute name
     * @param value  the value supplied
     * @param reason an explanation, or null
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void invalidAttributeValue(String name, String value, String reason) throws SchemaException {
        error("Invalid value for @" + name + " on " + getDisplayName() + ": '" + value + "'" +
                (reason == null ? "" : ". " + reason));
    }

    /**
     * Check the id attribute, if present: its value must be an NCName
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void processId() throws SchemaException {
        String id = getAttributeValue("", "id");
        if (id != null && !NameChecker.isValidNCName(Whitespace.trim(id))) {
            invalidAttributeValue("id", id, "Must be an NCName");
        }
    }

    /**
     * Read the value of a name attribute: it is trimmed, and must be an NCName
     *
     * @param value the value of the name attribute
     * @return the trimmed name
     * @throws SchemaException if the error listener chooses to stop
     */

    protected String processName(String value) throws SchemaException {
        String name = Whitespace.trim(value);
        if (!NameChecker.isValidNCName(name)) {
            invalidAttributeValue("name", name, "Must be an NCName");
        }
        return name;
    }

    /**
     * Make the value constraint written in the default or fixed attribute of an xs:element or
     * xs:attribute element
     *
     * @param atts the attributes of this element
     * @return the value constraint, or null if there is neither attribute (default wins if there
     *         are both, which is an error reported elsewhere)
     */

    protected ValueConstraint makeValueConstraint(AttributeCollection atts) {
        String defaultValue = atts.getValue("", "default");
        String fixedValue = atts.getValue("", "fixed");
        if (defaultValue != null) {
            return new ValueConstraint(ValueConstraint.Variety.DEFAULT, defaultValue);
        } else if (fixedValue != null) {
            return new ValueConstraint(ValueConstraint.Variety.FIXED, fixedValue);
        }
        return null;
    }

    /**
     * Work out the namespace of a declared element or attribute: the target namespace for a
     * top-level declaration; for a local one, the targetNamespace attribute (XSD 1.1) or the target
     * namespace of the schema if the form (or the form default) is qualified, and no namespace
     * otherwise
     *
     * @param atts        the attributes of this element
     * @param topLevel    true for a top-level declaration
     * @param formDefault the elementFormDefault or attributeFormDefault of the schema document
     * @return the namespace URI, "" for no namespace
     * @throws SchemaException if the error listener chooses to stop
     */

    protected String getDeclaredNamespace(AttributeCollection atts, boolean topLevel, String formDefault)
            throws SchemaException {
        XSDSchema schema = getXSDSchema();
        if (topLevel) {
            return schema.getTargetNamespace();
        }
        String tns = atts.getValue("", "targetNamespace");
        if (tns != null) {
            if (atts.getValue("", "form") != null) {
                error("The form and targetNamespace attributes are mutually exclusive");
            }
            return Whitespace.trim(tns);
        }
        String form = atts.getValue("", "form");
        if (form == null) {
            form = formDefault;
        } else if (!form.equals("qualified") && !form.equals("unqualified")) {
            invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
        }
        return "qualified".equals(form) ? schema.getTargetNamespace() : "";
    }

    /**
     * Name a type definition, and add an anonymous one to the schema. A top-level definition is
     * named by its name attribute in the target namespace; a local one, or a top-level one
     * without a name (which is an error), is given a generated name.
     *
     * @param type     the type definition
     * @param nameAtt  the value of the name attribute, or null if there is none
     * @param topLevel true for a top-level definition
     * @param kind     the element name for the error message, for example "xs:simpleType"
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void nameTypeDefinition(UserDefinedType type, String nameAtt, boolean topLevel, String kind)
            throws SchemaException {
        StructuredQName name;
        if (topLevel) {
            if (nameAtt == null) {
                error("A top-level " + kind + " must have a name attribute");
                name = makeAnonymousTypeName();
            } else {
                name = new StructuredQName("", getXSDSchema().getTargetNamespace(), processName(nameAtt));
            }
        } else {
            name = makeAnonymousTypeName();
        }
        type.setTypeName(name, getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart()));
        if (!topLevel) {
            getSchema().addAnonymousType(type);
        }
    }

    /**
     * Resolve a lexical QName used in this element to refer to a schema component. An unprefixed
     * name takes the default namespace; in a chameleon schema document an unprefixed name in no
     * namespace takes the target namespace of the including document.
     *
     * @param lexicalName the lexical QName
     * @param mode        0 to require that the namespace is the target namespace, the XML Schema or XML
     *                    namespace, or a namespace imported by this schema document; any other value
     *                    skips that check (used for a provisional resolution)
     * @return the name of the component
     * @throws SchemaException if the name is not a valid QName, its prefix is undeclared, or its
     *                         namespace is not available
     */

    protected StructuredQName getComponentName(String lexicalName, int mode) throws SchemaException {
        StructuredQName name;
        try {
            name = StructuredQName.fromLexicalQName(Whitespace.trim(lexicalName), true, false, this);
        } catch (XPathException e) {
            throw new SchemaException("Invalid QName '" + lexicalName + "': " + e.getMessage(), saveLocation());
        }
        XSDSchema schema = getXSDSchema();
        if (name.hasURI("") && schema.isChameleon()) {
            name = new StructuredQName("", schema.getTargetNamespace(), name.getLocalPart());
        }
        if (mode == 0) {
            String uri = name.getURI();
            if (!uri.equals(schema.getTargetNamespace()) && !uri.equals(NamespaceConstant.SCHEMA) &&
                    !uri.equals(NamespaceConstant.XML) && !schema.isImportedNamespace(uri)) {
                throw new SchemaException("The name " + lexicalName + " refers to namespace '" + uri +
                        "', which is not imported by this schema document", saveLocation());
            }
        }
        return name;
    }

    /**
     * Resolve a lexical QName referring to a schema component, returning its fingerprint
     *
     * @param lexicalName the lexical QName
     * @param mode        as for {@link #getComponentName(String, int)}
     * @return the fingerprint of the name in the name pool
     * @throws SchemaException if the name cannot be resolved
     */

    protected int getFingerprint(String lexicalName, int mode) throws SchemaException {
        StructuredQName name = getComponentName(lexicalName, mode);
        return getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart());
    }

    /**
     * Read a schema document referenced by this xs:include, xs:import, xs:redefine or xs:override
     * element. A document that is being read already (a cycle of references) is not read again,
     * and a document already read for the same target namespace is reused.
     *
     * @param location          the schemaLocation, resolved against the base URI of this element
     * @param expectedNamespace the target namespace sought: the namespace of an import, or null for
     *                          an include, redefine or override
     * @param documentNamespace the target namespace under which the document is registered once read
     * @return the xs:schema element of the document read, or null if it is being read already, no
     *         document was found at the location, or it could not be read (a warning is then issued
     *         for an import, an error otherwise)
     * @throws SchemaException if the document is found but cannot be read as a schema document
     */

    protected XSDSchema readReferencedDocument(String location, String expectedNamespace, String documentNamespace)
            throws SchemaException {
        SchemaCompiler compiler = getSchemaCompiler();
        PipelineConfiguration pipe = compiler.getPipelineConfiguration();
        Source[] sources = SchemaReader.getSources(getBaseURI(),
                location == null ? new String[0] : new String[]{location}, pipe, expectedNamespace);
        Source source = sources.length == 0 ? null : sources[0];
        if (source == null) {
            if (location != null) {
                warning("No schema document was found at location " + location);
            }
            return null;
        }
        String systemId = source.getSystemId();
        if (systemId != null) {
            if (compiler.isBeingRead(systemId)) {
                return null;
            }
            XSDSchema existing = compiler.getExistingSchemaDocument(systemId, documentNamespace);
            if (existing != null) {
                return existing;
            }
        }
        SchemaDocument document;
        try {
            document = SchemaReader.read(source, compiler, pipe, this);
        } catch (SchemaException e) {
            if (!(e.getException() instanceof IOException)) {
                throw e;
            }
            // the location of an import is only a hint; an include that cannot be read is an error
            if (this instanceof XSDImport) {
                warning(e.getMessage());
            } else {
                error(e.getMessage());
            }
            return null;
        }
        if (document.isCompiledSchemaDocument()) {
            error("The document at " + location + " is a compiled schema, not a schema document");
            return null;
        }
        checkReferencedDocument(document.getXSDSchema(), location);
        return document.getXSDSchema();
    }

    /**
     * Report an error against this element if a schema document it refers to had errors, so that
     * they count against the referring document too
     *
     * @param document the xs:schema element of the document read
     * @param location the schemaLocation, for the message
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void checkReferencedDocument(XSDSchema document, String location) throws SchemaException {
        if (document != null && document.getErrorCount() > 0) {
            error("Errors were found in the schema document at " + location);
        }
    }

    /**
     * Read the attributes of an xs:redefine or xs:override element and find the schema document
     * named by its schemaLocation attribute, which is required
     *
     * @param kind the element name for the error message, for example "xs:redefine"
     * @return the source of the document, or null if there is no schemaLocation attribute, no
     *         document was found at the location (a warning is then issued), or the document is
     *         being read already
     * @throws SchemaException if the error listener chooses to stop
     */

    protected Source locateReplacedDocument(String kind) throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"id", "schemaLocation"});
        processId();
        String location = atts.getValue("", "schemaLocation");
        if (location == null) {
            error("The schemaLocation attribute of " + kind + " is required");
            return null;
        }
        SchemaCompiler compiler = getSchemaCompiler();
        Source source = SchemaReader.getSource(getBaseURI(), location, compiler.getPipelineConfiguration(), null);
        if (source == null) {
            warning("No schema document was found at location " + location);
            return null;
        }
        if (source.getSystemId() != null && compiler.isBeingRead(source.getSystemId())) {
            return null;
        }
        return source;
    }

    /**
     * Read the namespace constraint of a wildcard element: its namespace, notNamespace and notQName
     * attributes, of which namespace and notNamespace exclude each other
     *
     * @param atts     the attributes of the element
     * @param wildcard the wildcard to which the constraint is given
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void processNamespaceConstraint(AttributeCollection atts, Wildcard wildcard) throws SchemaException {
        checkMutuallyExclusiveAttributes("namespace", "notNamespace");
        String attValue = atts.getValue("", "namespace");
        if (attValue != null) {
            processAllowedNamespaces(attValue, wildcard);
        }
        attValue = atts.getValue("", "notNamespace");
        if (attValue != null) {
            processDisallowedNamespaces(attValue, wildcard);
        }
        attValue = atts.getValue("", "notQName");
        if (attValue != null) {
            processDisallowedQNames(attValue, wildcard);
        }
    }

    /**
     * Set the namespace constraint of a wildcard from the namespace attribute of xs:any or
     * xs:anyAttribute: "##any", "##other", or a list of URIs, "##targetNamespace" and "##local"
     *
     * @param value    the attribute value
     * @param wildcard the wildcard to be set
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void processAllowedNamespaces(String value, Wildcard wildcard) throws SchemaException {
        String trimmed = Whitespace.trim(value);
        String targetNamespace = getXSDSchema().getTargetNamespace();
        if (trimmed.equals("##any")) {
            wildcard.setNamespaceConstraint(Wildcard.ANY, new HashSet<String>());
        } else if (trimmed.equals("##other")) {
            Set<String> excluded = new HashSet<String>();
            excluded.add(targetNamespace);
            excluded.add("");
            wildcard.setNamespaceConstraint(Wildcard.NOT, excluded);
        } else {
            wildcard.setNamespaceConstraint(Wildcard.ENUMERATION, parseNamespaceList("namespace", value, targetNamespace));
        }
    }

    /**
     * Set the namespace constraint of a wildcard from the XSD 1.1 notNamespace attribute: a list of
     * URIs, "##targetNamespace" and "##local" naming the namespaces excluded
     *
     * @param value    the attribute value
     * @param wildcard the wildcard to be set
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void processDisallowedNamespaces(String value, Wildcard wildcard) throws SchemaException {
        wildcard.setNamespaceConstraint(Wildcard.NOT,
                parseNamespaceList("notNamespace", value, getXSDSchema().getTargetNamespace()));
    }

    private Set<String> parseNamespaceList(String attName, String value, String targetNamespace) throws SchemaException {
        Set<String> result = new HashSet<String>();
        StringTokenizer st = new StringTokenizer(value, " \t\n\r");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("##targetNamespace")) {
                result.add(targetNamespace);
            } else if (token.equals("##local")) {
                result.add("");
            } else if (token.startsWith("##")) {
                invalidAttributeValue(attName, value, "Unknown keyword " + token);
            } else {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * Set the disallowed names of a wildcard from the XSD 1.1 notQName attribute: a list of QNames
     * and the keywords "##defined" and "##definedSibling" (the latter for element wildcards only)
     *
     * @param value    the attribute value
     * @param wildcard the wildcard to be set
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void processDisallowedQNames(String value, Wildcard wildcard) throws SchemaException {
        StringTokenizer st = new StringTokenizer(value, " \t\n\r");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("##defined")) {
                wildcard.setDisallowDefined(true);
            } else if (token.equals("##definedSibling")) {
                if (this instanceof XSDAnyAttribute) {
                    invalidAttributeValue("notQName", value, "##definedSibling is not allowed on xs:anyAttribute");
                } else {
                    wildcard.setDisallowDefinedSiblings(true);
                }
            } else {
                try {
                    wildcard.addDisallowedName(getComponentName(token, 1));
                } catch (SchemaException e) {
                    error(e.getMessage());
                }
            }
        }
    }

    /**
     * Make the static context for an XPath expression (an assertion, or a saxon:preprocess facet)
     * written on this element: its in-scope namespaces, the default element namespace given by the
     * xpathDefaultNamespace attribute of this element or of the xs:schema element, its base URI,
     * and the global parameters of the schema document
     *
     * @return the static context
     */

    protected XPathStaticContext makeXPathStaticContext() {
        XSDSchema schema = getXSDSchema();
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setNamespaces(this);
        String defaultNamespace = getAttributeValue("", "xpathDefaultNamespace");
        if (defaultNamespace == null) {
            defaultNamespace = schema.getXPathDefaultNamespace();
        }
        switch (defaultNamespace) {
            case "##defaultNamespace":
                defaultNamespace = getURIForPrefix("", true);
                break;
            case "##targetNamespace":
                defaultNamespace = schema.getTargetNamespace();
                break;
            case "##local":
                defaultNamespace = "";
                break;
            default:
                break;
        }
        env.setDefaultElementNamespace(defaultNamespace);
        env.setBaseURI(getBaseURI());
        env.setXPathLanguageLevel(schema.getAllowedExtensions().contains("any-xpath-version") ? 31 : 20);
        for (GlobalParam param : schema.getGlobalParams()) {
            env.declareVariable(param.getVariableQName());
        }
        return env;
    }

    /**
     * Make a name for an anonymous type defined by this element. The name is in the reserved
     * namespace of anonymous types, and is unique within the configuration; it is the name that
     * annotates nodes validated against the type.
     *
     * @return the generated name
     */

    protected StructuredQName makeAnonymousTypeName() {
        FastStringBuffer id = new FastStringBuffer(16);
        generateId(id);
        return new StructuredQName("anon", ANONYMOUS_TYPE_NAMESPACE, "_anon_" + id);
    }

    private static final String ANONYMOUS_TYPE_NAMESPACE = "http://ns.welromex.com/anonymous-type";

    /**
     * Make a namespace resolver holding the namespaces in scope for this element
     *
     * @return the namespace context
     */

    protected NamespaceResolver makeNamespaceContext() {
        return getSchemaCompiler().makeNamespaceResolver(this);
    }

    /**
     * Parse the value of a final, block, finalDefault or blockDefault attribute
     *
     * @param attName the attribute name, for error messages
     * @param value   the attribute value: "#all" or a list of derivation names
     * @param allowed the derivations allowed in this attribute, as a bit-significant combination of
     *                {@link SchemaType#DERIVATION_RESTRICTION}, {@link SchemaType#DERIVATION_EXTENSION},
     *                {@link SchemaType#DERIVATION_UNION}, {@link SchemaType#DERIVATION_LIST} and
     *                {@link SchemaType#DERIVE_BY_SUBSTITUTION}
     * @return the derivations named, as a bit-significant integer
     * @throws SchemaException if the error listener chooses to stop
     */

    protected int parseFinalOrBlock(String attName, String value, int allowed) throws SchemaException {
        String trimmed = Whitespace.trim(value);
        if (trimmed.equals("#all")) {
            return allowed;
        }
        int result = 0;
        StringTokenizer st = new StringTokenizer(trimmed, " \t\n\r");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            int bit;
            switch (token) {
                case "restriction":
                    bit = SchemaType.DERIVATION_RESTRICTION;
                    break;
                case "extension":
                    bit = SchemaType.DERIVATION_EXTENSION;
                    break;
                case "union":
                    bit = SchemaType.DERIVATION_UNION;
                    break;
                case "list":
                    bit = SchemaType.DERIVATION_LIST;
                    break;
                case "substitution":
                    bit = SchemaType.DERIVE_BY_SUBSTITUTION;
                    break;
                default:
                    bit = 0;
            }
            if ((bit & allowed) == 0) {
                invalidAttributeValue(attName, value, "'" + token + "' is not allowed here");
            } else {
                result |= bit;
            }
        }
        return result;
    }

    /**
     * Parse the value of an attribute of type xs:boolean
     *
     * @param attName the attribute name, for error messages
     * @param value   the attribute value
     * @return the boolean value (false if the value is invalid)
     * @throws SchemaException if the error listener chooses to stop
     */

    protected boolean processBoolean(String attName, String value) throws SchemaException {
        String trimmed = Whitespace.trim(value);
        if (trimmed.equals("true") || trimmed.equals("1")) {
            return true;
        }
        if (!trimmed.equals("false") && !trimmed.equals("0")) {
            invalidAttributeValue(attName, value, "Must be a boolean");
        }
        return false;
    }

    /**
     * Parse the value of a minOccurs attribute
     *
     * @param value the attribute value
     * @return the minimum number of occurrences (1 if the value is invalid)
     * @throws SchemaException if the error listener chooses to stop
     */

    protected int processMinOccurs(String value) throws SchemaException {
        try {
            int min = Integer.parseInt(Whitespace.trim(value));
            if (min >= 0) {
                return min;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        invalidAttributeValue("minOccurs", value, "Must be a non-negative integer");
        return 1;
    }

    /**
     * Parse the value of a maxOccurs attribute
     *
     * @param value the attribute value
     * @return the maximum number of occurrences, or -1 for "unbounded" (1 if the value is invalid)
     * @throws SchemaException if the error listener chooses to stop
     */

    protected int processMaxOccurs(String value) throws SchemaException {
        String trimmed = Whitespace.trim(value);
        if (trimmed.equals("unbounded")) {
            return -1;
        }
        try {
            int max = Integer.parseInt(trimmed);
            if (max >= 0) {
                return max;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        invalidAttributeValue("maxOccurs", value, "Must be a non-negative integer or 'unbounded'");
        return 1;
    }

    /**
     * Set the occurrence limits of a particle from the minOccurs and maxOccurs attributes, if
     * present, and check that the maximum is not less than the minimum
     *
     * @param atts     the attributes of this element
     * @param particle the particle made by this element
     * @throws SchemaException if the error listener chooses to stop
     */

    protected void processOccurrenceLimits(AttributeCollection atts, Particle particle) throws SchemaException {
        String minOccurs = atts.getValue("", "minOccurs");
        if (minOccurs != null) {
            particle.setMinOccurs(processMinOccurs(minOccurs));
        }
        String maxOccurs = atts.getValue("", "maxOccurs");
        if (maxOccurs != null) {
            particle.setMaxOccurs(processMaxOccurs(maxOccurs));
        }
        if (particle.getMaxOccurs() != -1 && particle.getMinOccurs() > particle.getMaxOccurs()) {
            error("maxOccurs must not be less than minOccurs");
        }
    }

}
