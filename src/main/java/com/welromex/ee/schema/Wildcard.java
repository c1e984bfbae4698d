package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * A wildcard (xs:any or xs:anyAttribute), as defined in XSD 1.1 Part 1 section 3.10: a namespace
 * constraint (any namespace, an enumerated set of namespaces, or all namespaces but a set), a set
 * of disallowed names (including the keywords ##defined and ##definedSibling), and the
 * processContents mode. The empty string stands for "no namespace" (absent) in namespace sets.
 */
public class Wildcard extends SchemaStructure implements Term, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Variety of namespace constraint: any namespace, or none
     */
    public static final int ANY = 0;
    /**
     * Variety of namespace constraint: only the namespaces in the set
     */
    public static final int ENUMERATION = 1;
    /**
     * Variety of namespace constraint: every namespace except those in the set
     */
    public static final int NOT = 2;

    private int variety = ANY;
    private Set<String> namespaces = new HashSet<String>();
    private Set<StructuredQName> disallowedNames = new HashSet<StructuredQName>();
    private boolean disallowDefined = false;
    private boolean disallowDefinedSiblings = false;
    private String processContents = "strict";
    private boolean inexpressible = false;

    /**
     * Create a wildcard that allows any namespace, with processContents="strict"
     */

    public Wildcard() {
    }

    /**
     * Set the namespace constraint
     *
     * @param variety    one of {@link #ANY}, {@link #ENUMERATION}, {@link #NOT}
     * @param namespaces the namespaces enumerated or excluded; "" stands for no namespace
     */

    public void setNamespaceConstraint(int variety, Set<String> namespaces) {
        this.variety = variety;
        this.namespaces = new HashSet<String>(namespaces);
    }

    /**
     * Get the variety of the namespace constraint
     *
     * @return one of {@link #ANY}, {@link #ENUMERATION}, {@link #NOT}
     */

    public int getVariety() {
        return variety;
    }

    /**
     * Get the namespaces enumerated or excluded by the namespace constraint
     *
     * @return the set of namespaces ("" stands for no namespace)
     */

    public Set<String> getNamespaces() {
        return namespaces;
    }

    /**
     * Add a name to the disallowed names (the notQName attribute of XSD 1.1)
     *
     * @param name the disallowed name
     */

    public void addDisallowedName(StructuredQName name) {
        disallowedNames.add(name);
    }

    /**
     * Get the disallowed names
     *
     * @return the set of names excluded by notQName
     */

    public Set<StructuredQName> getDisallowedNames() {
        return disallowedNames;
    }

    /**
     * Say whether names of globally declared components are disallowed (notQName="##defined")
     *
     * @param disallow true if ##defined is present
     */

    public void setDisallowDefined(boolean disallow) {
        disallowDefined = disallow;
    }

    /**
     * Ask whether names of globally declared components are disallowed
     *
     * @return true if ##defined is present
     */

    public boolean isDisallowDefined() {
        return disallowDefined;
    }

    /**
     * Say whether names of sibling element particles are disallowed (notQName="##definedSibling")
     *
     * @param disallow true if ##definedSibling is present
     */

    public void setDisallowDefinedSiblings(boolean disallow) {
        disallowDefinedSiblings = disallow;
    }

    /**
     * Ask whether names of sibling element particles are disallowed
     *
     * @return true if ##definedSibling is present
     */

    public boolean isDisallowDefinedSiblings() {
        return disallowDefinedSiblings;
    }

    /**
     * Set the processContents mode
     *
     * @param mode one of "strict", "lax", "skip"
     */

    public void setProcessContents(String mode) {
        processContents = mode;
    }

    /**
     * Get the processContents mode
     *
     * @return one of "strict", "lax", "skip"
     */

    public String getProcessContents() {
        return processContents;
    }

    /**
     * Ask whether this wildcard, the result of a union or intersection, cannot be expressed in the
     * XSD version in use (only possible under XSD 1.0, whose negated constraints always exclude
     * the absent namespace as well)
     *
     * @return true if the wildcard is inexpressible
     */

    public boolean isInexpressible() {
        return inexpressible;
    }

    /**
     * Compare the strength of the processContents of two wildcards: strict is stronger than lax,
     * which is stronger than skip.
     *
     * @param other the other wildcard
     * @return a positive number if this wildcard is stronger, zero if equal, negative if weaker
     */

    public int compareStrength(Wildcard other) {
        return strength(processContents) - strength(other.processContents);
    }

    private static int strength(String mode) {
        switch (mode) {
            case "strict":
                return 2;
            case "lax":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Test whether a namespace is allowed by the namespace constraint
     *
     * @param uri the namespace URI, "" for no namespace
     * @return true if the namespace constraint allows the namespace
     */

    public boolean matches(String uri) {
        if (uri == null) {
            uri = "";
        }
        switch (variety) {
            case ANY:
                return true;
            case ENUMERATION:
                return namespaces.contains(uri);
            default:
                return !namespaces.contains(uri);
        }
    }

    /**
     * Test whether a name is allowed by the wildcard (XSD 1.1 cvc-wildcard-name)
     *
     * @param name      the element or attribute name
     * @param isElement true for an element name, false for an attribute name
     * @param config    the configuration, whose schema decides ##defined
     * @param type      the complex type whose content model decides ##definedSibling; may be null
     * @return true if the name is allowed
     */

    public boolean matches(StructuredQName name, boolean isElement, Configuration config, UserComplexType type) {
        return reasonForNonMatch(name, isElement, config, type) == null;
    }

    /**
     * Test whether a name, given as a NodeName, is allowed by the wildcard
     *
     * @param name      the element or attribute name
     * @param isElement true for an element name, false for an attribute name
     * @param config    the configuration
     * @param type      the complex type for ##definedSibling; may be null
     * @return true if the name is allowed
     */

    public boolean matches(NodeName name, boolean isElement, Configuration config, UserComplexType type) {
        return matches(name.getStructuredQName(), isElement, config, type);
    }

    /**
     * Test whether a name, given as a fingerprint, is allowed by the wildcard
     *
     * @param fingerprint the fingerprint of the element or attribute name
     * @param isElement   true for an element name, false for an attribute name
     * @param config      the configuration
     * @param type        the complex type for ##definedSibling; may be null
     * @return true if the name is allowed
     */

    public boolean matches(int fingerprint, boolean isElement, Configuration config, UserComplexType type) {
        return matches(config.getNamePool().getStructuredQName(fingerprint), isElement, config, type);
    }

    /**
     * Explain why a name does not match the wildcard
     *
     * @param name      the element or attribute name
     * @param isElement true for an element name
     * @param config    the configuration
     * @param type      the complex type for ##definedSibling; may be null
     * @return a message, or null if the name matches the wildcard
     */

    public String reasonForNonMatch(NodeName name, boolean isElement, Configuration config, UserComplexType type) {
        return reasonForNonMatch(name.getStructuredQName(), isElement, config, type);
    }

    private String reasonForNonMatch(StructuredQName name, boolean isElement, Configuration config, UserComplexType type) {
        String uri = name.getURI();
        if (!matches(uri)) {
            return "The namespace of the " + (isElement ? "element" : "attribute") + " (" +
                    (uri.isEmpty() ? "no namespace" : uri) + ") is not " +
                    (variety == NOT ? "allowed" : "one of those listed") + " in the wildcard (" +
                    describeNamespaces() + "). ";
        }
        if (disallowedNames.contains(name)) {
            return "The name " + Err.wrap(name.getDisplayName()) + " is excluded by the notQName attribute of the wildcard. ";
        }
        if (disallowDefined && config instanceof EnterpriseConfiguration) {
            PreparedSchema schema = ((EnterpriseConfiguration) config).getSuperSchema();
            if ((isElement ? schema.getElementDecl(name) : schema.getAttributeDecl(name)) != null) {
                return "The wildcard excludes names of global declarations (##defined), and " +
                        Err.wrap(name.getDisplayName()) + " is declared globally. ";
            }
        }
        if (disallowDefinedSiblings && isElement && type != null) {
            IntHashSet siblings = new IntHashSet();
            try {
                type.gatherAllPermittedChildren(siblings, true);
            } catch (SchemaException e) {
                return null;
            }
            if (siblings.contains(config.getNamePool().allocateFingerprint(uri, name.getLocalPart()))) {
                return "The wildcard excludes names of sibling element particles (##definedSibling), and " +
                        Err.wrap(name.getDisplayName()) + " is one. ";
            }
        }
        return null;
    }

    private String describeNamespaces() {
        List<String> list = new ArrayList<String>();
        for (String ns : new TreeSet<String>(namespaces)) {
            list.add(ns.isEmpty() ? "##absent" : ns);
        }
        String s = String.join(", ", list);
        return variety == ANY ? "any namespace" : (variety == NOT ? "not " + s : s);
    }

    private boolean allowsName(StructuredQName name) {
        return matches(name.getURI()) && !disallowedNames.contains(name);
    }

    /**
     * Test whether this wildcard is a subset of another (XSD 1.1 cos-ns-subset, extended to the
     * disallowed names)
     *
     * @param sup  the wildcard that must include this one; null allows nothing
     * @param pool the name pool
     * @return true if every name this wildcard allows is allowed by the other
     */

    public boolean isSubset(Wildcard sup, NamePool pool) {
        if (sup == null) {
            return variety == ENUMERATION && namespaces.isEmpty();
        }
        boolean nsOK;
        if (sup.variety == ANY) {
            nsOK = true;
        } else if (variety == ENUMERATION) {
            if (sup.variety == ENUMERATION) {
                nsOK = sup.namespaces.containsAll(namespaces);
            } else {
                nsOK = true;
                for (String ns : namespaces) {
                    if (sup.namespaces.contains(ns)) {
                        nsOK = false;
                    }
                }
            }
        } else if (variety == NOT && sup.variety == NOT) {
            nsOK = namespaces.containsAll(sup.namespaces);
        } else {
            nsOK = false;
        }
        if (!nsOK) {
            return false;
        }
        for (StructuredQName q : sup.disallowedNames) {
            if (allowsName(q)) {
                return false;
            }
        }
        return (!sup.disallowDefined || disallowDefined) &&
                (!sup.disallowDefinedSiblings || disallowDefinedSiblings);
    }

    /**
     * Test whether two wildcards allow some namespace in common
     *
     * @param other the other wildcard
     * @return true if some element name could match both wildcards
     */

    public boolean overlaps(Wildcard other) {
        if (variety == ENUMERATION) {
            for (String ns : namespaces) {
                if (other.matches(ns)) {
                    return true;
                }
            }
            return false;
        } else if (other.variety == ENUMERATION) {
            return other.overlaps(this);
        } else {
            return true;
        }
    }

    /**
     * Form the union of two wildcards (XSD 1.1 section 3.10.6.3, cos-aw-union)
     *
     * @param w1   the first wildcard, whose processContents the result takes
     * @param w2   the second wildcard
     * @param pool the name pool
     * @return a new wildcard allowing every name either allows
     */

    public static Wildcard makeUnion(Wildcard w1, Wildcard w2, NamePool pool) {
        Wildcard w = new Wildcard();
        w.setConfiguration(w1.getConfiguration());
        w.processContents = w1.processContents;
        if (w1.variety == ANY || w2.variety == ANY) {
            w.variety = ANY;
        } else if (w1.variety == ENUMERATION && w2.variety == ENUMERATION) {
            w.variety = ENUMERATION;
            w.namespaces.addAll(w1.namespaces);
            w.namespaces.addAll(w2.namespaces);
        } else if (w1.variety == NOT && w2.variety == NOT) {
            w.variety = NOT;
            w.namespaces.addAll(w1.namespaces);
            w.namespaces.retainAll(w2.namespaces);
        } else {
            Wildcard neg = w1.variety == NOT ? w1 : w2;
            Wildcard en = w1.variety == NOT ? w2 : w1;
            w.variety = NOT;
            w.namespaces.addAll(neg.namespaces);
            w.namespaces.removeAll(en.namespaces);
        }
        if (w.variety == NOT && w.namespaces.isEmpty()) {
            w.variety = ANY;
        }
        for (StructuredQName q : w1.disallowedNames) {
            if (!w2.allowsName(q)) {
                w.disallowedNames.add(q);
            }
        }
        for (StructuredQName q : w2.disallowedNames) {
            if (!w1.allowsName(q)) {
                w.disallowedNames.add(q);
            }
        }
        w.disallowDefined = w1.disallowDefined && w2.disallowDefined;
        w.disallowDefinedSiblings = w1.disallowDefinedSiblings && w2.disallowDefinedSiblings;
        w.inexpressible = w1.inexpressible || w2.inexpressible || w.notExpressibleInVersion10();
        return w;
    }

    /**
     * Form the intersection of two wildcards (XSD 1.1 section 3.10.6.4, cos-aw-intersect)
     *
     * @param w1   the first wildcard, whose processContents the result takes
     * @param w2   the second wildcard
     * @param pool the name pool
     * @return a new wildcard allowing the names both allow
     */

    public static Wildcard makeIntersection(Wildcard w1, Wildcard w2, NamePool pool) {
        Wildcard w = new Wildcard();
        w.setConfiguration(w1.getConfiguration());
        w.processContents = w1.processContents;
        if (w1.variety == ANY) {
            w.variety = w2.variety;
            w.namespaces.addAll(w2.namespaces);
        } else if (w2.variety == ANY) {
            w.variety = w1.variety;
            w.namespaces.addAll(w1.namespaces);
        } else if (w1.variety == ENUMERATION && w2.variety == ENUMERATION) {
            w.variety = ENUMERATION;
            w.namespaces.addAll(w1.namespaces);
            w.namespaces.retainAll(w2.namespaces);
        } else if (w1.variety == NOT && w2.variety == NOT) {
            w.variety = NOT;
            w.namespaces.addAll(w1.namespaces);
            w.namespaces.addAll(w2.namespaces);
        } else {
            Wildcard neg = w1.variety == NOT ? w1 : w2;
            Wildcard en = w1.variety == NOT ? w2 : w1;
            w.variety = ENUMERATION;
            w.namespaces.addAll(en.namespaces);
            w.namespaces.removeAll(neg.namespaces);
        }
        w.disallowedNames.addAll(w1.disallowedNames);
        w.disallowedNames.addAll(w2.disallowedNames);
        w.disallowDefined = w1.disallowDefined || w2.disallowDefined;
        w.disallowDefinedSiblings = w1.disallowDefinedSiblings || w2.disallowDefinedSiblings;
        w.inexpressible = w1.inexpressible || w2.inexpressible || w.notExpressibleInVersion10();
        return w;
    }

    /**
     * Under XSD 1.0 a negated constraint can only exclude one namespace together with no
     * namespace (##other); any other negation has no XSD 1.0 form.
     */

    private boolean notExpressibleInVersion10() {
        EnterpriseConfiguration config = getConfiguration();
        if (config == null || !"1.0".equals(config.getConfigurationProperty(Feature.XSD_VERSION))) {
            return false;
        }
        return variety == NOT && !(namespaces.size() == 2 && namespaces.contains("") ||
                namespaces.size() == 1 && namespaces.contains(""));
    }

    /**
     * Check the wildcard against the constraints of XSD Part 1 section 3.10.6.1 (wc-props-correct)
     *
     * @param compiler the schema compiler
     * @return true if the wildcard is valid
     * @throws SchemaException if the error listener chooses to stop on the error
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (!processContents.equals("strict") && !processContents.equals("lax") && !processContents.equals("skip")) {
            compiler.error("processContents of a wildcard must be strict, lax or skip, not " +
                    Err.wrap(processContents) + " (wc-props-correct)", this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        if (compiler.getLanguageVersion() == 10 && (!disallowedNames.isEmpty() || disallowDefined || disallowDefinedSiblings)) {
            compiler.error("notQName is not allowed on a wildcard in XSD 1.0 (wc-props-correct)", this);
            setValidationStatus(ValidationStatus.INVALID);
            return false;
        }
        setValidationStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Write the wildcard to the exported component model
     *
     * @param serializer the destination
     * @throws XPathException if writing fails
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.setIsSerialized(this);
        serializer.startElement("wildcard");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializer.emitAttribute("processContents", processContents);
        serializer.emitAttribute("constraint", variety == ANY ? "any" : (variety == NOT ? "not" : "enumerated"));
        if (variety != ANY) {
            List<String> list = new ArrayList<String>();
            for (String ns : new TreeSet<String>(namespaces)) {
                list.add(ns.isEmpty() ? "##absent" : ns);
            }
            serializer.emitAttribute("namespaces", String.join(" ", list));
        }
        if (!disallowedNames.isEmpty()) {
            List<String> list = new ArrayList<String>();
            for (StructuredQName q : disallowedNames) {
                list.add(q.getEQName());
            }
            serializer.emitAttribute("notQName", String.join(" ", list));
        }
        if (disallowDefined) {
            serializer.emitAttribute("notDefined", "true");
        }
        if (disallowDefinedSiblings) {
            serializer.emitAttribute("notDefinedSibling", "true");
        }
        serializer.endElement();
    }

    /**
     * Get the wildcard as a function item giving access to its properties
     *
     * @return a function from property names to property values
     */

    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Wildcard");
                case "implementation":
                    return new ObjectValue<>(this);
                case "process contents":
                    return new StringValue(processContents);
                case "namespace constraint":
                    return namespaceConstraintAsFunction();
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }

    private Function namespaceConstraintAsFunction() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "variety":
                    return new StringValue(variety == ANY ? "any" : (variety == NOT ? "not" : "enumeration"));
                case "namespaces": {
                    List<AnyURIValue> list = new ArrayList<AnyURIValue>();
                    for (String ns : namespaces) {
                        if (!ns.isEmpty()) {
                            list.add(new AnyURIValue(ns));
                        }
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "disallowed names": {
                    List<net.sf.saxon.om.Item> list = new ArrayList<net.sf.saxon.om.Item>();
                    for (StructuredQName q : disallowedNames) {
                        list.add(new QNameValue(q, null));
                    }
                    if (disallowDefined) {
                        list.add(new StringValue("defined"));
                    }
                    if (disallowDefinedSiblings) {
                        list.add(new StringValue("sibling"));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                default:
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }
}
