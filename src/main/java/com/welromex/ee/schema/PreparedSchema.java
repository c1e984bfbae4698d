package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.NotationSet;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.z.IntHashMap;

/**
 * A set of schema components: those of one schema document and the documents it includes and
 * imports while it is being compiled, or (as the configuration's "super-schema") every component
 * known to a configuration. Components are looked up by name; {@link #validate} performs the
 * compilation of the whole set (resolution of references, the checks of the component constraints
 * of XSD Part 1, and the building of the finite state machines of the complex types), and
 * {@link #copyTo} adds the components to another set, reporting conflicting definitions.
 */
public class PreparedSchema implements NotationSet {

    private final EnterpriseConfiguration config;
    private final Map<StructuredQName, SchemaType> types = new LinkedHashMap<StructuredQName, SchemaType>();
    private final Map<StructuredQName, SchemaType> anonymousTypes = new LinkedHashMap<StructuredQName, SchemaType>();
    private final Map<StructuredQName, ElementDecl> elements = new LinkedHashMap<StructuredQName, ElementDecl>();
    private final IntHashMap<ElementDecl> elementsByFingerprint = new IntHashMap<ElementDecl>();
    private final Map<StructuredQName, AttributeDecl> attributes = new LinkedHashMap<StructuredQName, AttributeDecl>();
    private final IntHashMap<AttributeDecl> attributesByFingerprint = new IntHashMap<AttributeDecl>();
    private final Map<StructuredQName, AttributeGroupDecl> attributeGroups = new LinkedHashMap<StructuredQName, AttributeGroupDecl>();
    private final Map<StructuredQName, ModelGroupDefinition> groups = new LinkedHashMap<StructuredQName, ModelGroupDefinition>();
    private final Map<StructuredQName, Notation> notations = new LinkedHashMap<StructuredQName, Notation>();
    private final Map<StructuredQName, IdentityConstraint> identityConstraints = new LinkedHashMap<StructuredQName, IdentityConstraint>();
    private final Map<StructuredQName, GlobalParam> globalParams = new LinkedHashMap<StructuredQName, GlobalParam>();
    private final Map<Integer, Set<UserComplexType>> extensionsOfBuiltInTypes = new LinkedHashMap<Integer, Set<UserComplexType>>();
    private String systemId;
    private int localLicenseId = -1;

    /**
     * Create an empty set of components
     *
     * @param config the configuration
     */

    public PreparedSchema(EnterpriseConfiguration config) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }

    /**
     * Set the system identifier of the (principal) schema document
     *
     * @param systemId the URI of the schema document
     */

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * Get the system identifier of the (principal) schema document
     *
     * @return the URI, or null if not known
     */

    public String getSystemId() {
        return systemId;
    }

    /**
     * Set the identifier of the licence under which the components were compiled
     *
     * @param id the licence identifier, -1 if none
     */

    public void setLocalLicenseId(int id) {
        localLicenseId = id;
    }

    /**
     * Get the identifier of the licence under which the components were compiled
     *
     * @return the licence identifier, -1 if none
     */

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    // ------------------------------------------------------------------------------------
    // Adding components
    // ------------------------------------------------------------------------------------

    /**
     * Add a named type definition (a user-defined simple or complex type)
     *
     * @param type the type
     */

    public void addType(SchemaType type) {
        types.put(type.getStructuredQName(), type);
    }

    /**
     * Add an anonymous type, so that it can be found by its generated name (the name in the
     * anonymous-type namespace that annotates nodes validated against it)
     *
     * @param type the anonymous type
     */

    public void addAnonymousType(SchemaType type) {
        anonymousTypes.put(type.getStructuredQName(), type);
    }

    /**
     * Add a global element declaration
     *
     * @param decl the declaration
     */

    public void addElementDecl(ElementDecl decl) {
        elements.put(decl.getComponentName(), decl);
        elementsByFingerprint.put(decl.getFingerprint(), decl);
    }

    /**
     * Add a global attribute declaration
     *
     * @param decl the declaration
     */

    public void addAttributeDecl(AttributeDecl decl) {
        attributes.put(decl.getComponentName(), decl);
        attributesByFingerprint.put(decl.getFingerprint(), decl);
    }

    /**
     * Add an attribute group definition
     *
     * @param group the attribute group
     */

    public void addAttributeGroup(AttributeGroupDecl group) {
        attributeGroups.put(group.getAttributeGroupName(), group);
    }

    /**
     * Add a model group definition
     *
     * @param group the model group definition
     */

    public void addGroup(ModelGroupDefinition group) {
        groups.put(group.getModelGroupName(), group);
    }

    /**
     * Add a notation declaration
     *
     * @param notation the notation
     */

    public void addNotation(Notation notation) {
        notations.put(notation.getNotationName(), notation);
    }

    /**
     * Add an identity constraint definition (identity constraint names are global, whichever
     * element declaration they appear in)
     *
     * @param constraint the identity constraint
     */

    public void addIdentityConstraint(IdentityConstraint constraint) {
        identityConstraints.put(constraint.getConstraintName(), constraint);
    }

    /**
     * Add a global parameter declared in the schema (saxon:param)
     *
     * @param param the parameter
     */

    public void addGlobalParam(GlobalParam param) {
        globalParams.put(param.getVariableQName(), param);
    }

    // ------------------------------------------------------------------------------------
    // Lookups
    // ------------------------------------------------------------------------------------

    /**
     * Get a type definition by name
     *
     * @param name the type name
     * @return the type, or null if there is none
     */

    public SchemaType getType(StructuredQName name) {
        SchemaType t = types.get(name);
        return t == null ? anonymousTypes.get(name) : t;
    }

    /**
     * Get a type definition by name (the same as {@link #getType})
     *
     * @param name the type name
     * @return the type, or null if there is none
     */

    public SchemaType getSchemaType(StructuredQName name) {
        return types.get(name);
    }

    public ElementDecl getElementDecl(StructuredQName name) {
        return elements.get(name);
    }

    public ElementDecl getElementDecl(int fingerprint) {
        return elementsByFingerprint.get(fingerprint);
    }

    public AttributeDecl getAttributeDecl(StructuredQName name) {
        return attributes.get(name);
    }

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return attributesByFingerprint.get(fingerprint);
    }

    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        return attributeGroups.get(name);
    }

    public ModelGroupDefinition getGroup(StructuredQName name) {
        return groups.get(name);
    }

    public Notation getNotation(StructuredQName name) {
        return notations.get(name);
    }

    public IdentityConstraint getIdentityConstraint(StructuredQName name) {
        return identityConstraints.get(name);
    }

    /**
     * Ask whether a notation is declared (used when validating xs:NOTATION values)
     *
     * @param uri   the namespace of the notation name
     * @param local the local part of the notation name
     * @return true if the notation is declared
     */

    public boolean isDeclaredNotation(String uri, String local) {
        return notations.containsKey(new StructuredQName("", uri, local));
    }

    /**
     * Get the global parameters declared in the schema
     *
     * @return the parameters
     */

    public Collection<GlobalParam> getGlobalParams() {
        return globalParams.values();
    }

    /**
     * Get the user-defined complex types that extend a built-in type
     *
     * @param fingerprint the fingerprint of the built-in type
     * @return the extending types
     */

    public Set<UserComplexType> getExtensionsOfBuiltInType(int fingerprint) {
        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fingerprint);
        return set == null ? Collections.<UserComplexType>emptySet() : set;
    }

    /**
     * Get the namespaces of the components in this set
     *
     * @return the target namespaces ("" for no namespace)
     */

    public Set<String> getTargetNamespaces() {
        Set<String> result = new LinkedHashSet<String>();
        for (StructuredQName q : types.keySet()) {
            result.add(q.getURI());
        }
        for (Map<StructuredQName, ?> map : componentMaps()) {
            for (StructuredQName q : map.keySet()) {
                result.add(q.getURI());
            }
        }
        result.remove("http://ns.welromex.com/anonymous-type");
        return result;
    }

    private List<Map<StructuredQName, ?>> componentMaps() {
        List<Map<StructuredQName, ?>> maps = new ArrayList<Map<StructuredQName, ?>>();
        maps.add(elements);
        maps.add(attributes);
        maps.add(attributeGroups);
        maps.add(groups);
        maps.add(notations);
        return maps;
    }

    public Iterator<SchemaType> iterateTypes() {
        return types.values().iterator();
    }

    public Iterator<ElementDecl> iterateElementDeclarations() {
        return elements.values().iterator();
    }

    public Iterator<AttributeDecl> iterateAttributeDeclarations() {
        return attributes.values().iterator();
    }

    public Iterator<AttributeGroupDecl> iterateAttributeGroups() {
        return attributeGroups.values().iterator();
    }

    public Iterator<ModelGroupDefinition> iterateModelGroups() {
        return groups.values().iterator();
    }

    public Iterator<Notation> iterateNotations() {
        return notations.values().iterator();
    }

    public Iterator<IdentityConstraint> iterateIdentityConstraints() {
        return identityConstraints.values().iterator();
    }

    // ------------------------------------------------------------------------------------
    // Combining sets of components
    // ------------------------------------------------------------------------------------

    /**
     * Combine two sets of components into a new one
     *
     * @param s1 the first set
     * @param s2 the second set
     * @return a set holding the components of both
     * @throws SchemaException if the two sets define different components with the same name
     */

    public static PreparedSchema merge(PreparedSchema s1, PreparedSchema s2) throws SchemaException {
        PreparedSchema result = new PreparedSchema(s1.config);
        result.systemId = s1.systemId;
        result.localLicenseId = s1.localLicenseId;
        s1.copyComponents(result, null);
        s2.copyComponents(result, null);
        return result;
    }

    /**
     * Add the components of this set to another set (the schema of an including or importing
     * document, or the configuration's super-schema). A component already present under the
     * same name is kept if it is the same component (the same object, or the same definition
     * read again from the same place), or if it redefines this one; otherwise the conflict is
     * reported (sch-props-correct.2).
     *
     * @param target   the set to which the components are added
     * @param compiler the schema compiler, to which conflicts are reported
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public void copyTo(PreparedSchema target, SchemaCompiler compiler) throws SchemaException {
        if (target != this) {
            copyComponents(target, compiler);
        }
    }

    private void copyComponents(PreparedSchema target, SchemaCompiler compiler) throws SchemaException {
        for (SchemaType t : types.values()) {
            SchemaType existing = target.types.get(t.getStructuredQName());
            if (accept(existing, t, "type definition", t.getStructuredQName(), compiler)) {
                target.addType(t);
            }
        }
        for (SchemaType t : anonymousTypes.values()) {
            target.anonymousTypes.putIfAbsent(t.getStructuredQName(), t);
        }
        for (ElementDecl e : elements.values()) {
            if (accept(target.elements.get(e.getComponentName()), e, "element declaration", e.getComponentName(), compiler)) {
                target.addElementDecl(e);
            }
        }
        for (AttributeDecl a : attributes.values()) {
            if (accept(target.attributes.get(a.getComponentName()), a, "attribute declaration", a.getComponentName(), compiler)) {
                target.addAttributeDecl(a);
            }
        }
        for (AttributeGroupDecl g : attributeGroups.values()) {
            if (accept(target.attributeGroups.get(g.getAttributeGroupName()), g, "attribute group", g.getAttributeGroupName(), compiler)) {
                target.addAttributeGroup(g);
            }
        }
        for (ModelGroupDefinition g : groups.values()) {
            if (accept(target.groups.get(g.getModelGroupName()), g, "model group", g.getModelGroupName(), compiler)) {
                target.addGroup(g);
            }
        }
        for (Notation n : notations.values()) {
            if (accept(target.notations.get(n.getNotationName()), n, "notation", n.getNotationName(), compiler)) {
                target.addNotation(n);
            }
        }
        for (IdentityConstraint ic : identityConstraints.values()) {
            IdentityConstraint existing = target.identityConstraints.get(ic.getConstraintName());
            if (existing == null || ic.isSameDeclaration(existing)) {
                target.addIdentityConstraint(ic);
            } else {
                conflict("identity constraint", ic.getConstraintName(), compiler, ic);
            }
        }
        for (GlobalParam p : globalParams.values()) {
            if (!target.globalParams.containsKey(p.getVariableQName())) {
                target.addGlobalParam(p);
            }
        }
        for (Map.Entry<Integer, Set<UserComplexType>> e : extensionsOfBuiltInTypes.entrySet()) {
            target.extensionsOfBuiltInTypes.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<UserComplexType>())
                    .addAll(e.getValue());
        }
    }

    /**
     * Decide whether a component replaces the one already present under its name
     */

    private static boolean accept(Object existing, Object incoming, String kind, StructuredQName name,
                                  SchemaCompiler compiler) throws SchemaException {
        if (existing == null) {
            return true;
        }
        if (existing == incoming) {
            return false;
        }
        if (existing instanceof SchemaStructure && incoming instanceof SchemaStructure) {
            SchemaStructure e = (SchemaStructure) existing;
            SchemaStructure i = (SchemaStructure) incoming;
            if (i.getRedefinitionLevel() != e.getRedefinitionLevel()) {
                return i.getRedefinitionLevel() > e.getRedefinitionLevel();
            }
            if (e.hasSameLocation(i)) {
                return false;
            }
        }
        if (name.hasURI("http://ns.welromex.com/anonymous-type") || isBuiltInNamespace(name.getURI())) {
            return false;
        }
        conflict(kind, name, compiler, incoming instanceof SchemaStructure ? (SchemaStructure) incoming : null);
        return false;
    }

    private static boolean isBuiltInNamespace(String uri) {
        return uri.equals("http://www.w3.org/XML/1998/namespace") ||
                uri.equals("http://www.w3.org/2001/XMLSchema-instance");
    }

    private static void conflict(String kind, StructuredQName name, SchemaCompiler compiler, SchemaStructure loc)
            throws SchemaException {
        String message = "There are two different definitions of the " + kind + " " +
                Err.wrap(name.getEQName()) + " (sch-props-correct.2)";
        if (compiler == null) {
            throw new SchemaException(message, loc);
        }
        compiler.error(message, loc);
    }

    // ------------------------------------------------------------------------------------
    // Compilation
    // ------------------------------------------------------------------------------------

    /**
     * Resolve a reference to a component, reporting an unresolvable reference (src-resolve)
     *
     * @param ref        the reference
     * @param compiler   the schema compiler
     * @param isBaseType true if the reference is to the base type of a type definition
     * @return the component referred to, or null if it cannot be found
     * @throws SchemaException if the error listener chooses to stop on the error
     */

    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler, boolean isBaseType)
            throws SchemaException {
        if (!ref.isResolved()) {
            ref.tryToResolve(compiler);
        }
        if (ref.isResolved()) {
            try {
                return ref.getTarget();
            } catch (MissingComponentException e) {
                return null;
            }
        }
        StructuredQName name = ref.getTargetComponentName();
        String kind = kindOf(ref.getSymbolSpace());
        if (name != null && compiler.reportMissingComponent(kind, name)) {
            compiler.error("Cannot find the " + kind + " " + Err.wrap(name.getEQName()) +
                    (isBaseType ? " named as a base type" : "") + " (src-resolve)", ref);
        }
        return null;
    }

    private static String kindOf(int symbolSpace) {
        switch (symbolSpace) {
            case 801:
                return "element declaration";
            case 802:
                return "attribute declaration";
            case 803:
                return "type definition";
            case 804:
                return "model group definition";
            case 805:
                return "attribute group definition";
            case 807:
                return "identity constraint";
            default:
                return "component";
        }
    }

    /**
     * Compile the components of this set: resolve their references, look for circular
     * definitions, check the component constraints of XSD Part 1, type-check the identity
     * constraints, and build the finite state machines of the complex types. Errors are reported
     * to the compiler, each naming the constraint that the schema breaks. A valid schema is then
     * added to the configuration ({@link EnterpriseConfiguration#addSchema}), which checks the licence.
     *
     * @param compiler the schema compiler
     * @return true if the components are valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!compile(compiler)) {
            return false;
        }
        config.addSchema(this);
        return true;
    }

    /**
     * Compile the components of this set as {@link #validate} does, without adding them to the
     * configuration (a compiled schema model is added by its importer)
     *
     * @param compiler the schema compiler
     * @return true if the components are valid
     * @throws SchemaException if the error listener chooses to stop on an error
     */

    boolean compile(SchemaCompiler compiler) throws SchemaException {
        PreparedSchema saved = compiler.getPreparedSchema();
        compiler.setPreparedSchema(this);
        try {
            return validateComponents(compiler);
        } finally {
            compiler.setPreparedSchema(saved);
        }
    }

    private boolean validateComponents(SchemaCompiler compiler) throws SchemaException {
        int errors = compiler.getErrorCount();
        List<SchemaType> typeList = new ArrayList<SchemaType>(types.values());

        for (SchemaType t : typeList) {
            if (t instanceof UserSchemaComponent) {
                ((UserSchemaComponent) t).fixup(compiler);
            }
        }
        for (ElementDecl e : new ArrayList<ElementDecl>(elements.values())) {
            e.fixup(compiler);
        }
        for (AttributeDecl a : attributes.values()) {
            a.fixup(compiler);
        }
        for (AttributeGroupDecl g : attributeGroups.values()) {
            g.fixup(compiler);
        }
        for (ModelGroupDefinition g : groups.values()) {
            g.fixup(compiler);
        }
        for (IdentityConstraint ic : identityConstraints.values()) {
            ic.fixup(compiler);
        }

        for (SchemaType t : typeList) {
            if (t instanceof UserSchemaComponent) {
                ((UserSchemaComponent) t).lookForCycles(new Stack(), compiler);
            }
        }
        for (ElementDecl e : elements.values()) {
            e.lookForCycles(new Stack(), compiler);
        }
        for (AttributeGroupDecl g : attributeGroups.values()) {
            g.lookForCycles(new Stack(), compiler);
        }
        for (ModelGroupDefinition g : groups.values()) {
            Stack stack = new Stack();
            stack.push(g);
            g.lookForCycles(stack, compiler);
        }
        if (compiler.getErrorCount() > errors) {
            return false;
        }

        boolean ok = true;
        for (SchemaType t : typeList) {
            if (t instanceof UserSchemaComponent) {
                ok &= ((UserSchemaComponent) t).validate(compiler);
            }
        }
        for (ElementDecl e : elements.values()) {
            ok &= e.validate(compiler);
        }
        for (AttributeDecl a : attributes.values()) {
            ok &= a.validate(compiler);
        }
        for (AttributeGroupDecl g : attributeGroups.values()) {
            ok &= g.validate(compiler);
        }
        for (ModelGroupDefinition g : groups.values()) {
            ok &= g.validate(compiler);
        }
        for (Notation n : notations.values()) {
            ok &= n.validate(compiler);
        }
        if (!ok || compiler.getErrorCount() > errors) {
            return false;
        }

        compiler.typeCheckIdentityConstraints();

        for (SchemaType t : typeList) {
            if (t instanceof UserComplexType) {
                UserComplexType ct = (UserComplexType) t;
                ct.compile(compiler);
                SchemaType base = ct.getBaseType();
                if (ct.getDerivationMethod() == SchemaType.DERIVATION_EXTENSION && !(base instanceof UserDefinedType)) {
                    extensionsOfBuiltInTypes.computeIfAbsent(base.getFingerprint(), k -> new LinkedHashSet<UserComplexType>()).add(ct);
                }
            }
        }
        for (ElementDecl e : elements.values()) {
            e.compile(compiler);
        }
        types.replaceAll((name, t) -> t instanceof SimpleTypeDefinition && ((SimpleTypeDefinition) t).getSimpleType() != null
                ? ((SimpleTypeDefinition) t).getSimpleType() : t);
        return compiler.getErrorCount() == errors;
    }
}
