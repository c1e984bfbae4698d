/*
 * Writes every global component of the configuration's super-schema as a tree of elements in the
 * scm namespace, then adds a processing instruction holding a checksum of that tree. serialize
 * walks the schema's types, element and attribute declarations, model groups, attribute groups and
 * notations, and calls each component's own serialize method, which calls back into startElement,
 * emitAttribute, endElement and getId. getId gives out sequential IDs and queues components that
 * are referenced before they are written; serialize drains that queue last. The inStartTag flag
 * tracks whether the current element can still take attributes.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;

/**
 * Serializes the components of the configuration's super-schema in SCM format, followed by a
 * checksum processing instruction.
 */
public class SchemaModelSerializer {

    private EnterpriseConfiguration config;
    private Receiver receiver;
    /**
     * Components that got an ID through a reference (getId with forSelf false) and may not be
     * written yet; serialize drains it first-in first-out after all global components.
     */
    private LinkedList<SchemaComponent> pendingComponents = new LinkedList<SchemaComponent>();
    /**
     * Identity-keyed, so two distinct component objects always get different IDs even if they
     * compare equal.
     */
    private IdentityHashMap<SchemaComponent, String> componentToIdMap = new IdentityHashMap<SchemaComponent, String>(200);
    /**
     * Only the presence of a key matters; the empty-string value just marks the component as
     * already written.
     */
    private IdentityHashMap<SerializableSchemaComponent, String> serializedComponents = new IdentityHashMap<SerializableSchemaComponent, String>(200);
    /**
     * Source of IDs: the first ID is "C0", the next "C1", and so on.
     */
    private int nextComponent = 0;
    /**
     * True from startElement until startContent is sent by the next startElement or endElement;
     * emitAttribute throws unless it is true.
     */
    private boolean inStartTag = false;


    public SchemaModelSerializer(Configuration config, Receiver out) {
        config.checkLicensedFeature(1, "schema processing", -1);
        this.config = (EnterpriseConfiguration) config;
        NamespaceReducer reducer = new NamespaceReducer(out);
        // Events pass through the checksum filter first and then the namespace reducer, so the
        // checksum covers everything written to receiver.
        receiver = new CheckSumFilter(reducer);
    }

    public void serialize() throws XPathException {
        receiver.open();
        receiver.startDocument(0);
        startElement("schema");
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        emitAttribute("xsdVersion", config.getConfigurationProperty(Feature.XSD_VERSION));
        String dmk = config.getLicenseFeature("DMK");
        if (dmk != null) {
            emitAttribute("dmk", dmk);
        }
        PreparedSchema schema = config.getSuperSchema();

        // emit types
        Iterator iter = schema.iterateTypes();
        while (iter.hasNext()) {
            SchemaType type = (SchemaType) iter.next();
            // A SimpleTypeDefinition is replaced by the type it yields, because getId rejects
            // SimpleTypeDefinition; types that are not SerializableSchemaComponent are not written
            // here.
            if (type instanceof SimpleTypeDefinition) {
                type = ((SimpleTypeDefinition) type).getSimpleType();
            }
            if (type instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent) type);
            }
        }
        iter = schema.iterateElementDeclarations();
        while (iter.hasNext()) {
            ElementDecl decl = (ElementDecl) iter.next();
            serializeComponent(decl);
        }
        iter = schema.iterateAttributeDeclarations();
        while (iter.hasNext()) {
            AttributeDecl decl = (AttributeDecl) iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateModelGroups();
        while (iter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition) iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateAttributeGroups();
        while (iter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl) iter.next();
            serializeComponent(decl);
        }

        iter = schema.iterateNotations();
        while (iter.hasNext()) {
            Notation decl = (Notation) iter.next();
            serializeComponent(decl);
        }

        // Writing a pending component can call getId on further components and append them, so the
        // loop runs until no new references appear; the head is removed only after it is written,
        // and serializeComponent skips components already written.
        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent component = (SerializableSchemaComponent) pendingComponents.getFirst();
            serializeComponent(component);
            pendingComponents.removeFirst();
        }

        endElement();
        // The checksum is read after the root element closes, so it covers the whole tree but not
        // this processing instruction.
        if (receiver instanceof CheckSumFilter) {
            int c = ((CheckSumFilter) receiver).getChecksum();
            receiver.processingInstruction("Σ", Integer.toHexString(c), ExplicitLocation.UNKNOWN_LOCATION, 0);
        }
        receiver.endDocument();
        receiver.close();
    }

    public void startElement(String elementName) throws XPathException {
        // Opening a child closes the parent's start tag, so no more attributes can be added to the
        // parent after this.
        if (inStartTag) {
            receiver.startContent();
        }
        inStartTag = true;
        NodeName nc = new FingerprintedQName("scm", "http://ns.welromex.com/schema-component-model", elementName);
        receiver.startElement(nc, Untyped.getInstance(), ExplicitLocation.UNKNOWN_LOCATION, 0);
    }

    public void endElement() throws XPathException {
        // An element with no children still needs startContent before endElement to close its
        // start tag.
        if (inStartTag) {
            receiver.startContent();
            inStartTag = false;
        }
        receiver.endElement();
    }

    /**
     * Declares each prefix the resolver knows on the current element, so it should be called
     * before any child element is started.
     */
    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        Iterator iter = resolver.iteratePrefixes();
        while (iter.hasNext()) {
            String prefix = (String) iter.next();
            String uri = resolver.getURIForPrefix(prefix, false);
            declareNamespace(prefix, uri);
        }
    }

    public void declareNamespace(String prefix, String uri) throws XPathException {
        receiver.namespace(new NamespaceBinding(prefix, uri), 0);
    }

    public void emitAttribute(String attributeName, String value) throws XPathException {
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        NodeName nc;
        // Only xml:base is placed in the XML namespace; every other attribute name is put in no
        // namespace.
        if (attributeName.equals("xml:base")) {
            nc = XML_BASE;
        } else {
            nc = new NoNamespaceName(attributeName);
        }
        receiver.attribute(nc, BuiltInAtomicType.UNTYPED_ATOMIC, value, ExplicitLocation.UNKNOWN_LOCATION, 0);
    }

    private static FingerprintedQName XML_BASE = new FingerprintedQName("xml", "http://www.w3.org/XML/1998/namespace", "base", 385);

    /**
     * Lets a component that is written by other means be skipped later by serializeComponent.
     */
    public void setIsSerialized(SerializableSchemaComponent component) {
        serializedComponents.put(component, "");
    }

    /**
     * With forSelf true (a component asking for its own ID while being written) nothing is queued;
     * with forSelf false a new ID also queues the component. Example: getId(t, false) on a fresh t
     * returns "C0" and queues t; a second call returns "C0" without queuing it again.
     */
    public String getId(SchemaComponent component, boolean forSelf) {
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        }
        if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        }
        if (component instanceof SerializableSchemaComponent) {
            String existing = componentToIdMap.get(component);
            if (existing != null) {
                return existing;
            } else {
                String id = "C" + (nextComponent++);
                componentToIdMap.put(component, id);
                if (!forSelf) {
                    pendingComponents.add(component);
                }
                return id;
            }
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        // The component is marked only after its serialize method returns.
        if (serializedComponents.get(component) == null) {
            component.serialize(this);
            serializedComponents.put(component, "");
        }
    }

    /**
     * Each atomic value becomes an item element holding its primitive type name prefixed by '#',
     * its string value and, for a qualified name value, its namespace URI.
     */
    public void emitTypedValue(AtomicSequence value) throws XPathException {
        value.iterate().forEachOrFail(atom -> {
            startElement("item");
            AtomicType type = atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getStringValue());
            if (atom instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue) atom).getNamespaceURI());
            }
            endElement();
        });
    }

    /**
     * User-defined types are linked by ID, which also queues them for writing; any other type is
     * linked by '#' followed by its name.
     */
    public String getTypeLink(SchemaType type) {
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }
}
