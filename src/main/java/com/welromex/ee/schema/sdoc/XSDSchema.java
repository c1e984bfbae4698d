package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
 * An xs:schema element in a schema document.
 */

public class XSDSchema extends SchemaElement {

    private SingleNamespaceSchema schema = null;
    private SchemaCompiler compiler;
    private int errorCount = 0;
    private Executable executable;
    private HashMap<StructuredQName, GlobalParam> params = new HashMap<StructuredQName, GlobalParam>();

    // The element (include, import, redefine or override) that referenced this schema document, if any

    private SchemaElement referrer;

    // Defaults and other properties declared on this xs:schema element

    private String attributeFormDefault = null;
    private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    private String targetNamespace;
    private boolean isChameleon = false;
    private Set<String> importedNamespaces = null;
    private Wildcard openContentWildcard;
    private String openContentMode;
    private boolean openContentAppliesToEmpty = false;
    private String xpathDefaultNamespace = "##local";
    private StructuredQName defaultAttributeGroup = null;
    // The reference to the default attribute group is only created when first requested
    private AttributeGroupReference defaultAttributeGroupReference = null;
    private Set<String> saxonExtensionEnabled = new HashSet<String>();

    /**
     * Get the single-namespace schema object represented by this schema document
     *
     * @return the schema object for the namespace being defined in this schema document
     */

    @Override
    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    public Executable getExecutable() {
        return executable;
    }

    /**
     * Get the set of Saxon extensions enabled in this schema
     *
     * @return the set of enabled extensions
     */

    public Set<String> getAllowedExtensions() {
        return saxonExtensionEnabled;
    }

    /**
     * Set the corresponding single-namespace schema object
     *
     * @param schema the single-namespace schema object
     */

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;
    }

    /**
     * Set the schema compiler
     *
     * @param manager the schema compiler object
     */

    public void setSchemaCompiler(SchemaCompiler manager) {
        this.compiler = manager;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    public void setReferrer(SchemaElement referrer) {
        this.referrer = referrer;
    }

    public boolean isChameleon() {
        return isChameleon;
    }

    @Override
    public void prepareAttributes() throws SchemaException {
        Configuration config = getConfiguration();
        executable = new Executable(config);
        AttributeCollection atts = getAttributeList();
        String[] allowed = {
                "attributeFormDefault", "blockDefault", "defaultAttributes", "elementFormDefault", "finalDefault", "id",
                "targetNamespace", "version", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        // targetNamespace

        String nsURI = atts.getValue("", "targetNamespace");
        // An empty targetNamespace is reported and then treated as absent, so the document falls
        // into the chameleon or no-namespace branch below.
        if (nsURI != null && nsURI.isEmpty()) {
            error("The zero-length string is not a legal namespace URI");
            nsURI = null;
        }

        if (nsURI != null) {
            // in an include, redefine or override, the target namespaces must be the same if both are specified
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine || referrer instanceof XSDOverride) {
                String includingNamespace = referrer.getXSDSchema().getTargetNamespace();
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be the same as the target namespace of the including schema");
                    return;
                }
            }
            // Only an explicit targetNamespace is pushed to the schema object. A chameleon
            // document leaves the schema's namespace untouched and registers no surrogate schema.
            schema.setTargetNamespace(nsURI);
            ((EnterpriseConfiguration) config).addSurrogateSchema(nsURI);
            targetNamespace = nsURI;
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine || referrer instanceof XSDOverride) {
            // this is a chameleon include
            targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            isChameleon = true;
        } else {
            // no namespace has been declared
            targetNamespace = "";
            ((EnterpriseConfiguration) config).addSurrogateSchema("");
        }

        // attribute saxon:extensions: a list of allowed Saxon extensions

        String extensions = atts.getValue("http://saxon.sf.net/", "extensions");
        if (extensions != null) {
            // The list is whitespace-separated. Repeated names collapse in the set, and an
            // all-blank value enables nothing.
            StringTokenizer st = new StringTokenizer(extensions, " \t\n\r");
            while (st.hasMoreTokens()) {
                saxonExtensionEnabled.add(st.nextToken());
            }
        }

        // id

        processId();

        String attValue;

        // attributeFormDefault

        attValue = atts.getValue("", "attributeFormDefault");
        if (attValue != null) {
            if (!attValue.equals("qualified") && !attValue.equals("unqualified")) {
                invalidAttributeValue("attributeFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            } else {
                setAttributeFormDefault(attValue);
            }
        }

        // defaultAttributes

        attValue = atts.getValue("", "defaultAttributes");
        if (attValue != null) {
            try {
                // This is a first resolution of the name. validate resolves it again with a
                // different second argument and replaces this value. A failure leaves the field
                // null, so validate neither re-resolves it nor reports the XSD 1.1 restriction.
                defaultAttributeGroup = getComponentName(attValue, 3);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }


        // elementFormDefault

        attValue = atts.getValue("", "elementFormDefault");
        if (attValue != null) {
            if (!attValue.equals("qualified") && !attValue.equals("unqualified")) {
                invalidAttributeValue("elementFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            } else {
                setElementFormDefault(attValue);
            }
        }

        // blockDefault

        attValue = atts.getValue("", "blockDefault");
        if (attValue != null) {
            // The string is turned into the bit-significant integer that getBlockDefault returns.
            // The third argument is passed as it stands.
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            setBlockDefault(v);
        }

        // finalDefault

        attValue = atts.getValue("", "finalDefault");
        if (attValue != null) {
            // Same conversion as blockDefault, with a different third argument.
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        // xpathDefaultNamespace

        attValue = atts.getValue("", "xpathDefaultNamespace");
        if (attValue != null) {
            xpathDefaultNamespace = attValue;
        }

    }

    /**
     * Answers from a set of namespaces built lazily, on the first call, from the direct xs:import
     * children. If implicit schema imports are enabled, it returns true without building the set,
     * so the feature is rechecked on every call. Once the set exists, imports added later are not
     * seen.
     */
    public boolean isImportedNamespace(String uri) {
        if (importedNamespaces == null) {
            if (getConfiguration().getBooleanProperty(Feature.IMPLICIT_SCHEMA_IMPORTS)) {
                return true;
            }
            importedNamespaces = new HashSet<String>(10);
            // child axis
            AxisIterator kids = iterateAxis((byte) 3);
            NodeInfo child;
            while ((child = kids.next()) != null) {
                if (child instanceof XSDImport) {
                    String targetNamespace = ((XSDImport) child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }
        return importedNamespaces.contains(uri);
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // The xs:schema element must be the outermost element of its document

        if (getParent() == null || getParent().getNodeKind() != 9) {
            // Only an xs:schema that is the outermost element gets the XSD 1.0 checks and
            // content-model checks. An embedded one just reports this error.
            error(Err.wrap(getDisplayName(), 1) + " must be the outermost element in a schema document");
        } else {

            // Any language version other than 10 is treated as XSD 1.1.
            boolean xsd11 = compiler.getLanguageVersion() != 10;
            if (!xsd11) {
                // Comparing against the field's initial value detects whether the attribute was
                // supplied at all, even if it was set explicitly to "##local".
                if (!xpathDefaultNamespace.equals("##local")) {
                    error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
                }
                if (defaultAttributeGroup != null) {
                    error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
                }
            }

            // All six states are final and state 0 accepts the same children as state 2, so the
            // check also accepts an empty xs:schema.
            checkContentModel(stateTerms, stateTargets, false);
            if (defaultAttributeGroup != null) {
                String attValue = getAttributeValue("", "defaultAttributes");
                try {
                    // The name was already resolved in prepareAttributes; it is re-read from the
                    // attribute and resolved again here, now with argument 0.
                    defaultAttributeGroup = getComponentName(attValue, 0);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }
        }
    }

    @Override
    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        // Validate defaultOpenContent children before all other children
        AxisIterator kids = iterateAxis((byte) 3);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            if (child instanceof XSDDefaultOpenContent) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
        kids = iterateAxis((byte) 3);
        while ((child = kids.next()) != null) {
            if (child instanceof SchemaElement && !(child instanceof XSDDefaultOpenContent)) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
    }

    /**
     * Each state N pairs stateNterms[i] (an allowed child) with stateNtargets[i] (the next state).
     * States 0 and 2 accept the same children, and states 1, 3, 4 and 5 differ only in where the
     * last term leads.
     */
    private static final int[] state0terms = {613, 597, 589, 621, 578, 585, 588, 598, 611, 591, 584, 596, 615};
    private static final int[] state0targets = {2, 2, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 2};

    private static final int[] state1terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state1targets = {1, 1, 1, 1, 1, 1, 1, 4};

    private static final int[] state2terms = {613, 597, 589, 621, 578, 585, 588, 598, 611, 591, 584, 596, 615};
    private static final int[] state2targets = {2, 2, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 2};

    private static final int[] state3terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state3targets = {1, 1, 1, 1, 1, 1, 1, 5};

    private static final int[] state4terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state4targets = {1, 1, 1, 1, 1, 1, 1, 4};

    private static final int[] state5terms = {591, 596, 621, 588, 611, 585, 584, 578};
    private static final int[] state5targets = {1, 1, 1, 1, 1, 1, 1, 5};

    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms, state5terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets, state5targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepting, so the element may stop after any sequence of children that
        // matches the tables.
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5;
    }


    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis((byte) 3);
        NodeImpl child;
        // Children are registered in document order, so a duplicate is always reported against the
        // later declaration.
        while ((child = (NodeImpl) iter.next()) != null) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case StandardNames.XS_INCLUDE:

                    // unpack the included components

                    PreparedSchema includedSchema = ((XSDInclude) child).getIncludedSchema();
                    if (includedSchema != null) {
                        // The compiler's error count covers the whole compilation, so an error
                        // anywhere earlier, not just in the included document, stops the copy.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude) child).error("Errors were found in the included schema document");
                            break;
                        }
                        includedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude) child).error("The included schema document resulted in conflicting components");
                        }
                    }
                    break;

                case StandardNames.XS_IMPORT:

                    // take over all the components

                    PreparedSchema importedSchema = ((XSDImport) child).getImportedSchema();
                    if (importedSchema != null) {
                        importedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport) child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;

                case StandardNames.XS_REDEFINE:

                    // take over all the components

                    PreparedSchema redefinedSchema = ((XSDRedefine) child).getRedefinedSchema();
                    if (redefinedSchema != null) {
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine) child).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;

                case StandardNames.XS_ELEMENT:
                    ElementDecl element = ((XSDElement) child).getElementDeclaration();
                    String elname = element.getName();
                    // A duplicate element declaration is reported but still passed to
                    // addElementDecl below. Attribute declarations are handled the same way.
                    if (schema.getElementDecl(element.getComponentName()) != null) {
                        duplicate("element declaration", elname);
                    }
                    schema.addElementDecl(element);
                    break;

                case StandardNames.XS_GROUP:
                    ModelGroupDefinition group = ((XSDGroup) child).getGroupDeclaration();
                    String groupName = group.getName();
                    // A group with no name is left unregistered.
                    if (groupName == null) {
                        // out-of-context group ref
                    } else {
                        if (schema.getGroup(group.getModelGroupName()) != null) {
                            duplicate("group", groupName);
                        } else {
                            schema.addGroup(group);
                        }
                    }
                    break;

                case StandardNames.XS_COMPLEX_TYPE:
                    UserComplexType complexType = ((XSDComplexType) child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    // types with a standard-name fingerprint are not reported as duplicates
                    if (schema.getSchemaType(complexType.getStructuredQName()) == null || fpt <= 1023) {
                        schema.addType(complexType);
                    } else {
                        duplicate("complex type", complexType.getName());
                    }
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // A failing simple type ends the whole loop, so none of the later
                        // top-level components are registered.
                        return;
                    }
                    int fingerprint = typeDef.getFingerprint();
                    // types with a standard-name fingerprint are not reported as duplicates
                    if (schema.getSchemaType(typeDef.getStructuredQName()) == null || fingerprint <= 1023) {
                        schema.addType(typeDef);
                    } else {
                        duplicate("simple type", typeDef.getDisplayName());
                    }
                    break;

                case StandardNames.XS_notation:
                    Notation n = ((XSDNotation) child).getNotation();
                    if (schema.getNotation(n.getNotationName()) != null) {
                        duplicate("notation", n.getNotationName().getDisplayName());
                        break;
                    }
                    schema.addNotation(n);
                    break;

                case StandardNames.XS_ATTRIBUTE:
                    AttributeDecl att = ((XSDAttribute) child).getAttributeDeclaration();
                    // A null declaration is skipped silently; any error is left to the child
                    // element itself.
                    if (att == null) {
                        break;
                    }
                    if (schema.getAttributeDecl(att.getComponentName()) != null) {
                        duplicate("attribute declaration", att.getDisplayName());
                    }
                    schema.addAttributeDecl(att);
                    break;

                case StandardNames.XS_ATTRIBUTE_GROUP:
                    AttributeGroupDecl ag = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }
                    // Unlike elements and attributes, a duplicate attribute group is reported and
                    // not added, so the first definition stays.
                    if (schema.getAttributeGroup(ag.getAttributeGroupName()) != null) {
                        duplicate("attribute group", ag.getDisplayName());
                    } else {
                        schema.addAttributeGroup(ag);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Get the target namespace of the schema document
     *
     * @return the target namespace, or "" if no targetNamespace attribute is defined
     */

    public String getTargetNamespace() {
        // This fallback serves calls made before prepareAttributes has set the field; a missing
        // attribute gives "".
        if (targetNamespace == null) {
            String tn = getAttributeValue("", "targetNamespace");
            targetNamespace = tn == null ? "" : tn;
        }
        return targetNamespace;
    }

    /**
     * Get the attributeFormDefault property
     *
     * @return the value of the attributeFormDefault attribute of the xs:schema element
     */

    public String getAttributeFormDefault() {
        return attributeFormDefault;
    }

    /**
     * Get the default block value, expressed as an integer
     *
     * @return a bit-significant integer, representing the block attribute of the xs:schema element
     */

    public int getBlockDefault() {
        return blockDefault;
    }

    /**
     * Get the elementFormDefault property
     *
     * @return the value of the elementFormDefault attribute of the xs:schema element
     */

    public String getElementFormDefault() {
        return elementFormDefault;
    }

    /**
     * Get the default final value, expressed as an integer
     *
     * @return a bit-significant integer, representing the final attribute on xs:schema element
     */

    public int getFinalDefault() {
        return finalDefault;
    }

    public Wildcard getDefaultOpenContentWildcard() {
        return openContentWildcard;
    }

    public String getDefaultOpenContentMode() {
        return openContentMode;
    }

    public boolean defaultOpenContentAppliesToEmpty() {
        return openContentAppliesToEmpty;
    }

    /**
     * Set the value of the attributeFormDefault property
     *
     * @param attributeFormDefault the value of the attribute attributeFormDefault attribute
     */

    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    /**
     * Set the blockDefault property
     *
     * @param value the xs:schema/@blockDefault attribute, as an integer
     */

    public void setBlockDefault(int value) {
        this.blockDefault = value;
    }

    /**
     * Set the value of the elementFormDefault property
     *
     * @param elementFormDefault the value of the xs:schema/@elementFormDefault attribute
     */

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    /**
     * Set the finalDefault property
     *
     * @param value the xs:schema/@finalDefault attribute, as an integer
     */

    public void setFinalDefault(int value) {
        this.finalDefault = value;
    }

    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        openContentMode = mode;
        openContentAppliesToEmpty = appliesToEmpty;
    }

    /**
     * Get the value of the xpathDefaultNamespace attribute
     *
     * @return the value of the xpathDefaultNamespace attribute if it is specified, and "##local" otherwise.
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    /**
     * Get the reference to the default attribute group, if there is one
     *
     * @return the reference, or null if there is no defaultAttributes attribute
     */

    public AttributeGroupReference getDefaultAttributeGroupReference() {
        // The reference is cached on first use. A call made before validate re-resolves the name
        // keeps the name resolved in prepareAttributes.
        if (defaultAttributeGroupReference != null) {
            return defaultAttributeGroupReference;
        }
        if (defaultAttributeGroup == null) {
            return null;
        }
        defaultAttributeGroupReference = new AttributeGroupReference(getConfiguration(), defaultAttributeGroup);
        return defaultAttributeGroupReference;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    /**
     * Add a global parameter definition from the schema document
     *
     * @param param the global parameter to be added
     * @throws SchemaException if a global parameter with the same name already exists
     */

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        // put has already replaced the earlier entry by the time the duplicate is reported, so the
        // later declaration wins.
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            error("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }

    /**
     * Get a global parameter definition from the schema document
     *
     * @param name the name of the global parameter to be returned
     * @return the parameter if found, else null
     */

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    /**
     * Get all the global parameters
     * @return the collection of global parameter declarations
     */

    public Collection<GlobalParam> getGlobalParams() {
        // This is a live view of the map, not a copy.
        return params.values();
    }

}
