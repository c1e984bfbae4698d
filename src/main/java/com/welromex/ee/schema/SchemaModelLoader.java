/*
 * Rebuilds schema components from a schema component model document in two passes over the
 * children of scm:schema. The first pass indexes each child element by its id in definitions. The
 * second pass resolves every child through component(), which creates the object on first request
 * and then populates it once; population resolves further ids recursively, so references can point
 * forwards or back. Top-level results are registered with the PreparedSchema by kind. The schema
 * is then compiled, and a compile failure becomes a SchemaException.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.XPathStaticContext;
import com.welromex.ee.schema.sdoc.XSDFieldOrSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Whitespace;

/**
 * Reads a schema component model (SCM) document, as written by {@link SchemaModelSerializer}, and
 * rebuilds the schema components it describes. Components refer to each other by their "id"
 * attributes ("C0", "C1", ...); built-in types are written as "#" followed by the local name. The
 * rebuilt components are compiled (validated, and their finite state machines built) before the
 * schema is returned, ready to be added to the configuration.
 */
public class SchemaModelLoader {

    /**
     * Namespace the outermost element must be in; load rejects any other document.
     */
    private static final String SCM = "http://ns.welromex.com/schema-component-model";
    /**
     * Namespace of the names that setTypeName invents for types that have no name attribute.
     */
    private static final String ANONYMOUS = "http://ns.welromex.com/anonymous-type";

    private final EnterpriseConfiguration config;
    /**
     * Maps each id to the element that defines it; filled completely by the first pass of load
     * before any component is created.
     */
    private final Map<String, NodeInfo> definitions = new HashMap<String, NodeInfo>();
    /**
     * Maps each id to its created object; an entry exists as soon as create returns, even while
     * that object is still being populated.
     */
    private final Map<String, Object> components = new HashMap<String, Object>();
    /**
     * Ids whose population has begun; adding the id before populate runs is what stops cyclic
     * references from recursing forever.
     */
    private final Set<String> populated = new HashSet<String>();
    /**
     * Target of register(); load sets it before the second pass, so it must be set before any
     * component is registered.
     */
    private PreparedSchema schema;

    /**
     * Create a loader
     *
     * @param config the configuration into which the schema will be loaded
     */

    public SchemaModelLoader(EnterpriseConfiguration config) {
        this.config = config;
    }

    /**
     * Load a schema component model document
     *
     * @param source the SCM document (or its root node)
     * @return the compiled schema
     * @throws SchemaException if the document cannot be read, is not a schema component model, or
     *                         describes an invalid schema
     */

    public PreparedSchema load(Source source) throws SchemaException {
        NodeInfo root;
        try {
            // A NodeInfo source is used as is; any other source is parsed into a tree through the
            // configuration, and a parse error is rethrown as a SchemaException.
            root = source instanceof NodeInfo ? (NodeInfo) source : config.buildDocumentTree(source).getRootNode();
        } catch (XPathException e) {
            throw new SchemaException(e);
        }
        // For a document node the outermost element is its first element child, since children()
        // skips text and comments; an element passed in directly is taken as the outermost element
        // itself.
        NodeInfo top = root.getNodeKind() == Type.DOCUMENT ? firstChild(root) : root;
        // top is null when the document has no element child at all.
        if (top == null || !top.getURI().equals(SCM) || !top.getLocalPart().equals("schema")) {
            throw new SchemaException("The document is not a schema component model: its outermost element must be scm:schema");
        }
        schema = new PreparedSchema(config);
        schema.setSystemId(root.getSystemId());
        List<NodeInfo> children = children(top);
        // Indexing every id before creating anything lets a component refer to a sibling that
        // appears later in the document.
        for (NodeInfo child : children) {
            String id = child.getAttributeValue("", "id");
            if (id != null) {
                definitions.put(id, child);
            }
        }
        // Every top-level child is resolved, including those already built through an earlier
        // reference; component() then returns the cached object without populating it again. A
        // top-level child with no id fails here, because definitions has no entry for a null key.
        for (NodeInfo child : children) {
            Object component = component(child.getAttributeValue("", "id"));
            register(child, component);
        }
        SchemaCompiler compiler = config.newSchemaCompiler();
        // Only the exact value "1.1" selects version 11; any other value, or no xsdVersion
        // attribute, selects 10.
        compiler.setLanguageVersion("1.1".equals(top.getAttributeValue("", "xsdVersion")) ? 11 : 10);
        if (!schema.compile(compiler)) {
            throw new SchemaException("The schema component model describes an invalid schema");
        }
        return schema;
    }

    /**
     * Only top-level children pass through here. Elements and attributes are added only when their
     * declaration is global, types and attribute groups only when the node has a name, and model
     * group definitions, notations and identity constraints always. Anything else, such as an
     * anonymous type or a wildcard, stays reachable only through the components that refer to it.
     */
    private void register(NodeInfo node, Object component) {
        if (component instanceof ElementDecl && ((ElementDecl) component).isGlobal()) {
            schema.addElementDecl((ElementDecl) component);
        } else if (component instanceof AttributeDecl && ((AttributeDecl) component).isGlobal()) {
            schema.addAttributeDecl((AttributeDecl) component);
        } else if (component instanceof SchemaType && node.getAttributeValue("", "name") != null) {
            schema.addType((SchemaType) component);
        } else if (component instanceof ModelGroupDefinition) {
            schema.addGroup((ModelGroupDefinition) component);
        } else if (component instanceof AttributeGroupDecl && node.getAttributeValue("", "name") != null) {
            schema.addAttributeGroup((AttributeGroupDecl) component);
        } else if (component instanceof Notation) {
            schema.addNotation((Notation) component);
        } else if (component instanceof IdentityConstraint) {
            schema.addIdentityConstraint((IdentityConstraint) component);
        }
    }

    // ------------------------------------------------------------------------------------
    // Creating and populating components
    // ------------------------------------------------------------------------------------

    /**
     * Get the component with a given id, creating and populating it on first use
     */

    private Object component(String id) throws SchemaException {
        // Repeated requests return the same object, so every reference to one id shares one
        // component.
        Object c = components.get(id);
        if (c == null) {
            NodeInfo node = definitions.get(id);
            if (node == null) {
                throw new SchemaException("The schema component model refers to a component " + id + " that it does not define");
            }
            // If create throws, nothing is stored under the id.
            c = create(node);
            components.put(id, c);
        }
        // Population runs once per id. Because the id is recorded first, a reference back to it
        // during its own population returns the partly filled object. Example: complex type C1
        // whose particle refers to element C2 of type C1; populating C1 resolves C2, populating C2
        // calls type("C1"), and component("C1") returns C1 at once.
        if (populated.add(id)) {
            populate(definitions.get(id), c);
        }
        return c;
    }

    /**
     * Builds an empty object of the right class from the element's local name, plus variety or
     * compositor where they decide the class; all content is filled in later by populate.
     */
    private Object create(NodeInfo node) throws SchemaException {
        String kind = node.getLocalPart();
        switch (kind) {
            case "simpleType":
                // A missing variety throws; any value other than list or union yields an atomic
                // type.
                switch (attribute(node, "variety")) {
                    case "list":
                        return new UserListType(config);
                    case "union":
                        return new UserUnionType(config);
                    default:
                        return new UserAtomicType(config);
                }
            case "complexType":
                return new UserComplexType(config, null);
            case "element":
                // Whether the declaration is global is fixed at construction; only the exact value
                // "true" counts.
                return new ElementDecl(config, "true".equals(node.getAttributeValue("", "global")));
            case "attribute":
                return new AttributeDecl(config, "true".equals(node.getAttributeValue("", "global")));
            case "attributeGroup":
                return new AttributeGroupDecl(config);
            case "modelGroupDefinition":
                return new ModelGroupDefinition(config, null);
            case "modelGroup": {
                ModelGroup group;
                // Any compositor other than choice or all yields a sequence group.
                switch (attribute(node, "compositor")) {
                    case "choice":
                        group = new ChoiceModelGroup();
                        break;
                    case "all":
                        group = new AllModelGroup();
                        break;
                    default:
                        group = new SequenceModelGroup();
                        break;
                }
                group.setConfiguration(config);
                return group;
            }
            case "notation":
                return new Notation();
            case "wildcard": {
                Wildcard w = new Wildcard();
                w.setConfiguration(config);
                return w;
            }
            case "key":
                return new Key();
            case "unique":
                return new Unique();
            case "keyref":
                return new KeyRef();
            default:
                throw new SchemaException("Unknown component " + kind + " in schema component model");
        }
    }

    /**
     * Dispatches on the class that create() produced; the order of the tests decides which branch
     * a component takes when more than one type test would match.
     */
    private void populate(NodeInfo node, Object c) throws SchemaException {
        if (c instanceof UserSimpleType) {
            populateSimpleType(node, (UserSimpleType) c);
        } else if (c instanceof UserComplexType) {
            populateComplexType(node, (UserComplexType) c);
        } else if (c instanceof ElementDecl) {
            populateElement(node, (ElementDecl) c);
        } else if (c instanceof AttributeDecl) {
            populateAttribute(node, (AttributeDecl) c);
        } else if (c instanceof AttributeGroupDecl) {
            AttributeGroupDecl g = (AttributeGroupDecl) c;
            // An attribute group without a name attribute keeps no name, matching register(),
            // which adds only named ones.
            if (node.getAttributeValue("", "name") != null) {
                g.setAttributeGroupName(name(node));
            }
            for (NodeInfo child : children(node)) {
                if (child.getLocalPart().equals("attributeUse")) {
                    g.addAttributeUse(attributeUse(child));
                } else if (child.getLocalPart().equals("attributeWildcard")) {
                    // The wildcard is resolved by id and wrapped, so the same Wildcard object may
                    // sit behind several attribute wildcards.
                    g.setLocalAttributeWildcard(new AttributeWildcard((Wildcard) component(attribute(child, "ref"))));
                }
            }
        } else if (c instanceof ModelGroupDefinition) {
            ModelGroupDefinition g = (ModelGroupDefinition) c;
            // name() throws if the name attribute is missing, so a model group definition must be
            // named.
            g.setModelGroupName(name(node));
            for (NodeInfo child : children(node)) {
                g.addParticle(particle(child));
            }
        } else if (c instanceof ModelGroup) {
            ModelGroup g = (ModelGroup) c;
            for (NodeInfo child : children(node)) {
                g.addParticle(particle(child));
            }
        } else if (c instanceof Notation) {
            Notation n = (Notation) c;
            n.setConfiguration(config);
            n.setNotationName(name(node));
            n.setPublicIdentifier(node.getAttributeValue("", "publicId"));
            n.setSystemIdentifier(node.getAttributeValue("", "systemId"));
        } else if (c instanceof Wildcard) {
            populateWildcard(node, (Wildcard) c);
        } else if (c instanceof IdentityConstraint) {
            populateIdentityConstraint(node, (IdentityConstraint) c);
        }
    }

    private void populateSimpleType(NodeInfo node, UserSimpleType t) throws SchemaException {
        t.setConfiguration(config);
        setTypeName(node, t);
        // The base link is required; it is either "#" plus a built-in local name or the id of
        // another component.
        SchemaType base = type(attribute(node, "base"));
        t.setBaseTypeReference(typeReference(base));
        String variety = attribute(node, "variety");
        // Comparing fingerprints detects a base of xs:anySimpleType, which decides whether a list
        // or union is a construction or a restriction.
        boolean fromAnySimpleType = base.getFingerprint() == StandardNames.XS_ANY_SIMPLE_TYPE;
        if (variety.equals("list")) {
            ((UserListType) t).setItemTypeReference(typeReference(type(attribute(node, "itemType"))));
            // A list whose base is xs:anySimpleType is marked as derived by list; a list whose
            // base is another list type is marked as a restriction. The union branch below follows
            // the same rule.
            t.setDerivationMethod(fromAnySimpleType ? SchemaType.DERIVATION_LIST : SchemaType.DERIVATION_RESTRICTION);
        } else if (variety.equals("union")) {
            List<TypeReference> members = new ArrayList<TypeReference>();
            for (String link : tokens(node.getAttributeValue("", "memberTypes"))) {
                members.add(typeReference(type(link)));
            }
            ((UserUnionType) t).setMemberTypeReferences(members);
            t.setDerivationMethod(fromAnySimpleType ? SchemaType.DERIVATION_UNION : SchemaType.DERIVATION_RESTRICTION);
        } else {
            t.setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        }
        String fin = node.getAttributeValue("", "final");
        if (fin != null) {
            // The final tokens become a bit set; tokens derivationMethods does not recognise are
            // dropped.
            t.setFinalProhibitions(derivationMethods(fin));
        }
        // Module and line travel together: when module is present, a missing line attribute makes
        // attribute() throw.
        if (node.getAttributeValue("", "module") != null) {
            t.setSystemId(node.getAttributeValue("", "module"));
            t.setLineNumber(Integer.parseInt(attribute(node, "line")));
        }
        List<Facet> facets = new ArrayList<Facet>();
        for (NodeInfo child : children(node)) {
            // Any child for which makeFacet returns null is skipped, so children that are not
            // facets are ignored.
            Facet f = Facet.makeFacet(child.getLocalPart());
            if (f == null) {
                continue;
            }
            if (f instanceof AssertionFacet) {
                // The assertion facet compiles its test from this element's namespaces and keeps
                // the test text as its value.
                String test = attribute(child, "test");
                ((AssertionFacet) f).setAssertion(assertion(child));
                f.setValue(test);
            } else if (f instanceof PreprocessFacet) {
                f.setValue(attribute(child, "action"));
                if (child.getAttributeValue("", "reverse") != null) {
                    ((PreprocessFacet) f).setReverse(child.getAttributeValue("", "reverse"));
                }
                // The action and reverse expressions are compiled here, in a fresh context
                // carrying the element's in-scope namespaces, so prefixes in them resolve as
                // written; a static error surfaces as a SchemaException from compile.
                XPathStaticContext env = new XPathStaticContext(config);
                env.setNamespaces(child);
                ((PreprocessFacet) f).compile(config, env);
            } else {
                f.setValue(attribute(child, "value"));
                if (f instanceof EnumerationFacet) {
                    ((EnumerationFacet) f).setNamespaceContext(new InscopeNamespaceResolver(child));
                }
            }
            // A facet is fixed only when the attribute is exactly "true".
            f.setFixed("true".equals(child.getAttributeValue("", "fixed")));
            facets.add(f);
        }
        // Facets are set in document order.
        t.setFacetList(facets);
    }

    private void populateComplexType(NodeInfo node, UserComplexType t) throws SchemaException {
        setTypeName(node, t);
        SchemaType base = type(attribute(node, "base"));
        t.setBaseTypeReference(typeReference(base));
        // Any derivationMethod other than "extension", including a missing one, counts as
        // restriction.
        t.setDerivationMethod("extension".equals(node.getAttributeValue("", "derivationMethod")) ?
                SchemaType.DERIVATION_EXTENSION : SchemaType.DERIVATION_RESTRICTION);
        t.setAbstract("true".equals(node.getAttributeValue("", "abstract")));
        // Block and final are required integers here; a missing or non-integer value throws a
        // SchemaException from intAttribute.
        t.setBlock(intAttribute(node, "block"));
        t.setFinalProhibitions(intAttribute(node, "final"));
        // variety is required: "mixed" sets mixed content, "simple" also needs a simpleType link,
        // and any other value leaves both unset.
        String variety = attribute(node, "variety");
        t.setMixed(variety.equals("mixed"));
        if (variety.equals("simple")) {
            t.setSimpleContentTypeReference(typeReference(type(attribute(node, "simpleType"))));
        }
        String mode = node.getAttributeValue("", "openContentMode");
        // Open content exists only when openContentMode is present; any mode other than
        // "interleave" is treated as suffix, and the wildcard id is then required.
        if (mode != null) {
            t.setOpenContent(mode.equals("interleave") ? ComplexType.OPEN_CONTENT_INTERLEAVE : ComplexType.OPEN_CONTENT_SUFFIX,
                    (Wildcard) component(attribute(node, "openContentWildcard")));
        }
        for (NodeInfo child : children(node)) {
            switch (child.getLocalPart()) {
                case "attributeUse":
                    t.addAttributeUse(attributeUse(child));
                    break;
                case "attributeWildcard":
                    t.setAttributeWildcard(new AttributeWildcard((Wildcard) component(attribute(child, "ref"))));
                    break;
                case "assertion":
                    t.addAssertion(assertion(child));
                    break;
                // Any child not matched above is treated as the content particle, and particle()
                // rejects names it does not know.
                default:
                    t.setContentParticle(particle(child));
                    break;
            }
        }
    }

    private void populateElement(NodeInfo node, ElementDecl e) throws SchemaException {
        e.setElementName(name(node));
        // The type link is required for every element declaration.
        e.setType(type(attribute(node, "type")));
        e.setAbstract("true".equals(node.getAttributeValue("", "abstract")));
        e.setNillable("true".equals(node.getAttributeValue("", "nillable")));
        e.setBlock(intAttribute(node, "block"));
        e.setFinalProhibitions(intAttribute(node, "final"));
        // Keeps the in-scope namespaces of the scm:element node.
        e.setNamespaceResolver(new InscopeNamespaceResolver(node));
        // systemId and line travel together; a present systemId requires an integer line.
        if (node.getAttributeValue("", "systemId") != null) {
            e.setSystemId(node.getAttributeValue("", "systemId"));
            e.setLineNumber(intAttribute(node, "line"));
        }
        for (NodeInfo child : children(node)) {
            switch (child.getLocalPart()) {
                case "substitutionGroup":
                    // The head is resolved by id, which also populates it, so its name is set
                    // before it is read; only that name is recorded.
                    e.addSubstitutionGroupName(((ElementDecl) component(attribute(child, "ref"))).getComponentName());
                    break;
                case "default":
                case "fixed":
                    e.setValueConstraint(valueConstraint(child));
                    break;
                case "identityConstraint": {
                    IdentityConstraint ic = (IdentityConstraint) component(attribute(child, "ref"));
                    // The kind code is chosen by class: one for Key, one for KeyRef, and the last
                    // for any other constraint, which among those create() makes is Unique.
                    IdentityConstraintReference ref = new IdentityConstraintReference(ic.getConstraintName(),
                            ic instanceof Key ? 599 : ic instanceof KeyRef ? 600 : 625, config, null);
                    // The reference is bound straight to the loaded constraint object.
                    ref.setTarget(ic);
                    e.addIdentityConstraint(ref);
                    break;
                }
                case "alternativeType":
                    e.addTypeAlternative(typeAlternative(child));
                    break;
                // Children with other names are ignored.
                default:
                    break;
            }
        }
    }

    private void populateAttribute(NodeInfo node, AttributeDecl a) throws SchemaException {
        a.setAttributeName(name(node));
        a.setSimpleType((net.sf.saxon.type.SimpleType) type(attribute(node, "type")));
        // Only the exact value "true" makes the attribute inheritable.
        a.setInheritable("true".equals(node.getAttributeValue("", "inheritable")));
        a.setNamespaceResolver(new InscopeNamespaceResolver(node));
        for (NodeInfo child : children(node)) {
            if (child.getLocalPart().equals("default") || child.getLocalPart().equals("fixed")) {
                a.setValueConstraint(valueConstraint(child));
            }
        }
    }

    private void populateWildcard(NodeInfo node, Wildcard w) throws SchemaException {
        // processContents and constraint are both required.
        w.setProcessContents(attribute(node, "processContents"));
        String constraint = attribute(node, "constraint");
        Set<String> namespaces = new HashSet<String>();
        String list = node.getAttributeValue("", "namespaces");
        if (list != null) {
            for (String ns : tokens(list)) {
                // The token "##absent" stands for no namespace and is stored as the empty string.
                namespaces.add(ns.equals("##absent") ? "" : ns);
            }
        }
        // "any" and "not" map to their own constraints and any other value to an enumeration, each
        // with the collected set, which may be empty. Example: constraint="not"
        // namespaces="##absent" yields NOT with the set {""}.
        w.setNamespaceConstraint(constraint.equals("any") ? Wildcard.ANY :
                constraint.equals("not") ? Wildcard.NOT : Wildcard.ENUMERATION, namespaces);
        String names = node.getAttributeValue("", "notQName");
        if (names != null) {
            for (String eqName : tokens(names)) {
                // Each token is an EQName of the form Q{uri}local.
                w.addDisallowedName(StructuredQName.fromEQName(eqName));
            }
        }
        // Both flags are set only for the exact value "true".
        w.setDisallowDefined("true".equals(node.getAttributeValue("", "notDefined")));
        w.setDisallowDefinedSiblings("true".equals(node.getAttributeValue("", "notDefinedSibling")));
    }

    private void populateIdentityConstraint(NodeInfo node, IdentityConstraint ic) throws SchemaException {
        ic.setConfiguration(config);
        ic.setConstraintName(name(node));
        if (ic instanceof KeyRef) {
            // Resolving the key by id populates it first, so its name is set before it is copied
            // onto the keyref.
            IdentityConstraint key = (IdentityConstraint) component(attribute(node, "key"));
            ((KeyRef) ic).setTargetComponentName(key.getConstraintName());
            ((KeyRef) ic).setTargetKey(key);
        }
        // A child named selector becomes the selector; a child with any other name becomes a
        // field, added in document order.
        for (NodeInfo child : children(node)) {
            FieldOrSelector fs;
            String xpath = attribute(child, "xpath");
            if (child.getLocalPart().equals("selector")) {
                IdentitySelector selector = new IdentitySelector(xpath);
                ic.setSelector(selector);
                fs = selector;
            } else {
                IdentityField field = new IdentityField(xpath);
                String type = child.getAttributeValue("", "type");
                if (type != null) {
                    // A trailing "*" marks a list-valued field: "#integer*" gives the type link
                    // "#integer" with list true. Only built-in atomic types are recorded; any
                    // other resolved type is ignored.
                    boolean list = type.endsWith("*");
                    SchemaType t = type(list ? type.substring(0, type.length() - 1) : type);
                    if (t instanceof BuiltInAtomicType) {
                        field.setBuiltInBaseType((BuiltInAtomicType) t, list);
                    }
                }
                ic.addField(field);
                fs = field;
            }
            fs.setConfiguration(config);
            fs.setNamespaceContext(new InscopeNamespaceResolver(child));
            String defaultNamespace = child.getAttributeValue("", "defaultNamespace");
            fs.setXPathDefaultNamespace(defaultNamespace);
            // Each path gets its own context with the child's namespaces and, when given, its
            // default element namespace, so unprefixed names in the path resolve the same way as
            // in the source schema.
            IndependentContext env = new IndependentContext(config);
            env.setNamespaces(child);
            if (defaultNamespace != null) {
                env.setDefaultElementNamespace(defaultNamespace);
            }
            try {
                // The path is parsed, simplified, type-checked with an element as context item,
                // and turned into an anchored pattern for matching; any XPath error becomes a
                // SchemaException that quotes the path.
                Expression exp = ExpressionTool.make(xpath, env, 0, Token.EOF, null).simplify();
                exp = exp.typeCheck(ExpressionVisitor.make(env), config.makeContextItemStaticInfo(NodeKindTest.ELEMENT, false));
                fs.setSelectExpression(exp);
                fs.setSelection(XSDFieldOrSelector.toAnchoredPattern(exp));
            } catch (XPathException e) {
                throw new SchemaException("Invalid XPath expression " + xpath + " in identity constraint: " + e.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------------------------
    // Parts of components
    // ------------------------------------------------------------------------------------

    private Particle particle(NodeInfo node) throws SchemaException {
        Particle p;
        // The ref is resolved before the particle kind is checked, so a missing ref is reported
        // even for an unknown particle name.
        Object target = component(attribute(node, "ref"));
        switch (node.getLocalPart()) {
            case "elementParticle": {
                ElementParticle ep = new ElementParticle(config, null);
                ep.setReference((ElementDecl) target);
                p = ep;
                break;
            }
            case "elementWildcard": {
                ElementWildcard ew = new ElementWildcard((Wildcard) target);
                ew.setConfiguration(config);
                p = ew;
                break;
            }
            case "modelGroupParticle": {
                ModelGroupParticle mgp = new ModelGroupParticle(config, null);
                mgp.setGroup((ModelGroup) target);
                // A particle pointing at a named model group definition also records that
                // definition's name.
                if (target instanceof ModelGroupDefinition) {
                    mgp.setTargetComponentName(((ModelGroupDefinition) target).getModelGroupName());
                }
                p = mgp;
                break;
            }
            default:
                throw new SchemaException("Unknown particle " + node.getLocalPart() + " in schema component model");
        }
        // minOccurs is a required integer.
        p.setMinOccurs(intAttribute(node, "minOccurs"));
        String max = attribute(node, "maxOccurs");
        // "unbounded" is stored as -1; any other value is parsed as an integer, so maxOccurs="3"
        // gives 3.
        p.setMaxOccurs(max.equals("unbounded") ? -1 : Integer.parseInt(max));
        return p;
    }

    private AttributeUse attributeUse(NodeInfo node) throws SchemaException {
        AttributeUse use = new AttributeUse(config);
        AttributeDecl decl = (AttributeDecl) component(attribute(node, "ref"));
        use.setTargetComponentName(decl.getComponentName());
        use.setTarget(decl);
        // The use is required only for the exact value "true"; otherwise it is optional.
        use.setUse("true".equals(node.getAttributeValue("", "required")) ? AttributeUse.REQUIRED : AttributeUse.OPTIONAL);
        // Inheritable is passed as 1 for "true" and 0 for anything else.
        use.setInheritable("true".equals(node.getAttributeValue("", "inheritable")) ? 1 : 0);
        use.setNamespaceResolver(new InscopeNamespaceResolver(node));
        for (NodeInfo child : children(node)) {
            if (child.getLocalPart().equals("default") || child.getLocalPart().equals("fixed")) {
                use.setValueConstraint(valueConstraint(child));
            }
        }
        return use;
    }

    private ValueConstraint valueConstraint(NodeInfo node) throws SchemaException {
        // A local name of "fixed" gives a fixed constraint and any other name a default; the value
        // stays in lexical form and lexicalForm is required.
        return new ValueConstraint(node.getLocalPart().equals("fixed") ? ValueConstraint.Variety.FIXED : ValueConstraint.Variety.DEFAULT,
                attribute(node, "lexicalForm"));
    }

    private TypeAlternative typeAlternative(NodeInfo node) throws SchemaException {
        String test = attribute(node, "test");
        String defaultNamespace = node.getAttributeValue("", "defaultNamespace");
        XPathExpression condition = null;
        // A test of exactly "true()" is treated as unconditional: nothing is compiled, and both
        // the condition and its text are passed as null.
        if (!test.equals("true()")) {
            IndependentContext env = new IndependentContext(config);
            env.setNamespaces(node);
            if (defaultNamespace != null) {
                env.setDefaultElementNamespace(defaultNamespace);
            }
            // xml:base may be absent, in which case the context gets a null base URI.
            env.setBaseURI(node.getAttributeValue(NamespaceConstant.XML, "base"));
            XPathEvaluator xpe = new XPathEvaluator(config);
            xpe.setStaticContext(env);
            try {
                condition = xpe.createExpression(test);
            } catch (XPathException e) {
                throw new SchemaException("Invalid test " + test + " in type alternative: " + e.getMessage());
            }
        }
        TypeAlternative alt = new TypeAlternative(config, condition, condition == null ? null : test);
        // the model holds no validation parameters, so the test declares none
        alt.setParameters(new HashMap<StructuredQName, XPathVariable>());
        alt.setNamespaceContext(new InscopeNamespaceResolver(node));
        alt.setDefaultElementNamespace(defaultNamespace);
        alt.setBaseURI(node.getAttributeValue(NamespaceConstant.XML, "base"));
        // The type link is required even for an unconditional alternative.
        alt.setTypeReference(typeReference(type(attribute(node, "type"))));
        return alt;
    }

    private Assertion assertion(NodeInfo node) throws SchemaException {
        // The assertion is compiled in a context carrying the node's namespaces, its optional
        // default element namespace and its xml:base; the message is set only when present.
        XPathStaticContext env = new XPathStaticContext(config);
        env.setNamespaces(node);
        String defaultNamespace = node.getAttributeValue("", "defaultNamespace");
        if (defaultNamespace != null) {
            env.setDefaultElementNamespace(defaultNamespace);
        }
        env.setBaseURI(node.getAttributeValue(NamespaceConstant.XML, "base"));
        Assertion a = Assertion.compile(config, attribute(node, "test"), env);
        if (node.getAttributeValue("", "message") != null) {
            a.setMessage(node.getAttributeValue("", "message"));
        }
        return a;
    }

    // ------------------------------------------------------------------------------------
    // Names, types and attributes
    // ------------------------------------------------------------------------------------

    private void setTypeName(NodeInfo node, UserDefinedType t) throws SchemaException {
        // Named types use name(); a type without a name gets a name in the anonymous namespace
        // built from its identity hash in hex and its id. Example: identity hash 0x1a2b and id C7
        // give local name "scm_1a2b_C7".
        StructuredQName name;
        if (node.getAttributeValue("", "name") != null) {
            name = name(node);
        } else {
            name = new StructuredQName("", ANONYMOUS, "scm_" + Integer.toHexString(System.identityHashCode(t)) +
                    "_" + attribute(node, "id"));
        }
        // The fingerprint is allocated in the configuration's name pool from the chosen name.
        t.setTypeName(name, config.getNamePool().allocateFingerprint(name.getURI(), name.getLocalPart()));
    }

    private SchemaType type(String link) throws SchemaException {
        // "#string" looks up the built-in type with local name string; an unknown local name
        // throws. Any other link is an id, resolved and cast to SchemaType.
        if (link.startsWith("#")) {
            SchemaType t = BuiltInType.getSchemaTypeByLocalName(link.substring(1));
            if (t == null) {
                throw new SchemaException("Unknown built-in type " + link + " in schema component model");
            }
            return t;
        }
        return (SchemaType) component(link);
    }

    private TypeReference typeReference(SchemaType type) {
        // A fingerprint of -1 means none is assigned yet, so one is allocated from the type's
        // qualified name; the reference is then bound straight to the type object.
        int fp = type.getFingerprint();
        if (fp == -1) {
            StructuredQName q = type.getStructuredQName();
            fp = config.getNamePool().allocateFingerprint(q.getURI(), q.getLocalPart());
        }
        TypeReference ref = new TypeReference(fp, config, null);
        ref.setTarget(type);
        return ref;
    }

    private static StructuredQName name(NodeInfo node) throws SchemaException {
        // A missing targetNamespace gives the empty namespace; the name attribute is required and
        // the prefix is always empty.
        String ns = node.getAttributeValue("", "targetNamespace");
        return new StructuredQName("", ns == null ? "" : ns, attribute(node, "name"));
    }

    private static String attribute(NodeInfo node, String name) throws SchemaException {
        // Reads only no-namespace attributes; a missing one throws a SchemaException naming the
        // attribute and the element.
        String value = node.getAttributeValue("", name);
        if (value == null) {
            throw new SchemaException("Attribute " + name + " is missing on scm:" + node.getLocalPart() +
                    " in the schema component model");
        }
        return value;
    }

    private static int intAttribute(NodeInfo node, String name) throws SchemaException {
        try {
            // Missing attributes throw from attribute(); present but non-numeric ones are turned
            // from NumberFormatException into a SchemaException.
            return Integer.parseInt(attribute(node, name));
        } catch (NumberFormatException e) {
            throw new SchemaException("Attribute " + name + " on scm:" + node.getLocalPart() + " must be an integer");
        }
    }

    private static int derivationMethods(String tokens) {
        // The result is the OR of the bits for known tokens: "restriction list" gives
        // DERIVATION_RESTRICTION | DERIVATION_LIST. Unknown tokens are ignored, and an empty list
        // gives 0.
        int result = 0;
        for (String token : tokens(tokens)) {
            switch (token) {
                case "restriction":
                    result |= SchemaType.DERIVATION_RESTRICTION;
                    break;
                case "extension":
                    result |= SchemaType.DERIVATION_EXTENSION;
                    break;
                case "list":
                    result |= SchemaType.DERIVATION_LIST;
                    break;
                case "union":
                    result |= SchemaType.DERIVATION_UNION;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static String[] tokens(String value) {
        String trimmed = Whitespace.trim(value);
        // Leading and trailing whitespace is removed and the rest split on runs of whitespace: "
        // a  b " gives ["a", "b"]; an all-whitespace value gives an empty array rather than one
        // empty token.
        return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
    }

    private static List<NodeInfo> children(NodeInfo node) {
        // Collects element children only, in document order, into a list so callers such as load
        // can walk them more than once.
        List<NodeInfo> list = new ArrayList<NodeInfo>();
        AxisIterator iter = node.iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
        NodeInfo child;
        while ((child = iter.next()) != null) {
            list.add(child);
        }
        return list;
    }

    private static NodeInfo firstChild(NodeInfo node) {
        List<NodeInfo> list = children(node);
        // Returns null when the node has no element children.
        return list.isEmpty() ? null : list.get(0);
    }
}
