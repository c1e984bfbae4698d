package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;
import java.util.function.IntPredicate;

import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.tree.tiny.TinyTree;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSetPredicate;

/**
 * A SchemaElementTest represents the node test schema-element(N). It matches elements in the
 * substitution group of the named element declaration, based on the node name and on the
 * type annotation after validation against a schema.
 */

public class SchemaElementTest extends NodeTest implements SchemaNodeTest {

    private ElementDecl head;
    private IntHashMap<ElementDecl> groupByFingerprint;
    private HashMap<NodeName, ElementDecl> groupByName;
    private SchemaType requiredType;

    /**
     * Create the item type for schema-element(N)
     *
     * @param element the element declaration to be matched
     * @throws net.sf.saxon.type.MissingComponentException if the element declaration cannot be found
     */

    public SchemaElementTest(ElementDecl element) throws MissingComponentException {
        head = element;
        Collection<ElementDecl> subsGroup = element.getSubstitutionGroupMembers();
        groupByFingerprint = new IntHashMap<ElementDecl>(subsGroup.size());
        groupByName = new HashMap<NodeName, ElementDecl>(subsGroup.size());
        for (ElementDecl decl : subsGroup) {
            // Abstract members are left out of both maps, so an element whose name belongs to an
            // abstract declaration never satisfies the test.
            if (!decl.isAbstract()) {
                groupByFingerprint.put(decl.getFingerprint(), decl);
                // Keyed with an empty prefix, for lookups by node name in matchesNode and
                // explainMismatch.
                groupByName.put(new FingerprintedQName("", decl.getTargetNamespace(), decl.getName()), decl);
            }
        }
        // getContentType reports the head's type, while matching uses each member's own declared
        // type.
        requiredType = element.getType();
    }

    public ElementDecl getElementDeclaration() {
        return head;
    }

    @Override
    public UType getUType() {
        return UType.ELEMENT;
    }

    /**
     * Test whether this node test is satisfied by a given node. The node must be an
     * element node.
     * @param nodeKind   Type of node to be matched
     * @param name      identifies the expanded name of the node to be matched.
     * @param annotation The actual content type of the node
     */


    @Override
    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        if (nodeKind != Type.ELEMENT) {
            return false;
        }

        try {
            TypeHierarchy th = head.getConfiguration().getTypeHierarchy();
            if (name.hasFingerprint()) {
                // Only the low 20 bits are used as the key. For example, 0x100005 & 0xfffff gives
                // 5, so higher bits in the name do not affect the lookup.
                ElementDecl decl = groupByFingerprint.get(name.getFingerprint() & 0xfffff);
                return decl != null && matchesAnnotation(decl.getType(), annotation, th);
            } else {
                ElementDecl decl = groupByName.get(name);
                return decl != null && matchesAnnotation(decl.getType(), annotation, th);
            }
        } catch (MissingComponentException e) {
            return false;
        }
    }

    @Override
    public IntPredicate getMatcher(NodeVectorTree tree) {

        // * If this is not a typed tree, all tests will return false
        if (!tree.isTyped()) {
            return IntSetPredicate.ALWAYS_FALSE;
        }

        // The arrays are fetched once and read on every call of the predicate, which therefore
        // applies only to this tree.
        byte[] nodeKindArray = tree.getNodeKindArray();
        int[] nameCodeArray = tree.getNameCodeArray();
        return nodeNr -> {
            // * If the node is not an element node, it won't match any schema element test
            if ((nodeKindArray[nodeNr] & 0xf) != Type.ELEMENT) {
                return false;
            }
            // Same 20-bit mask as matches(), applied to the name code stored for the node.
            ElementDecl decl = groupByFingerprint.get(nameCodeArray[nodeNr] & 0xfffff);
            try {
                // A nilled element matches only if its declaration is nillable; the annotation
                // check comes last.
                return decl != null &&
                        (!((TinyTree) tree).isNilled(nodeNr) || decl.isNillable()) &&
                        matchesAnnotation(decl.getType(), ((TinyTree) tree).getSchemaType(nodeNr), decl.getConfiguration().getTypeHierarchy());

            } catch (MissingComponentException e) {
                return false;
            }
        };
    }


    @Override
    public boolean matchesNode(NodeInfo node) {
        if (node.getNodeKind() != Type.ELEMENT) {
            return false;
        }
        ElementDecl decl = groupByName.get(NameOfNode.makeName(node));
        try {
            // As in getMatcher, a nilled node is rejected unless its declaration is nillable.
            return decl != null &&
                    (!node.isNilled() || decl.isNillable()) &&
                    matchesAnnotation(decl.getType(), node.getSchemaType(), decl.getConfiguration().getTypeHierarchy());
        } catch (MissingComponentException e) {
            return false;
        }
    }

    /**
     * Test whether the given type annotation matches the annotation required by this node
     * test. The type matches if the required type has fingerprint 572 or is xs:anyType, or if
     * the actual type is the same as, or derived from, the required type
     *
     * @param required the type annotation required by this node test
     * @param actual   the actual type annotation on the node
     * @param th       the type hierarchy components
     * @return true if the actual type annotation is acceptable for the required type
     */

    public static boolean matchesAnnotation(SchemaType required, SchemaType actual, TypeHierarchy th) {
        int requiredType = required.getFingerprint();
        // Both shortcuts accept any actual annotation without consulting the type hierarchy.
        if (requiredType == StandardNames.XS_ANY_TYPE) {
            return true;
        } else if (AnyType.getInstance().equals(required)) {
            return true;
        } else {
            // Any other relationship value rejects the node.
            int rel = th.schemaTypeRelationship(required, actual);
            // same type, or actual type subsumed by the required type
            return rel == 0 || rel == 1;
        }
    }

    /**
     * Get the default priority to use if this NodeTest appears as a match pattern
     * for a template with no explicit priority attribute.
     *
     * @return the default priority for the pattern
     */

    @Override
    public final double getDefaultPriority() {
        return 0.0;
    }

    /**
     * Get the primitive (simple) type of objects to which this pattern applies. This is used
     * only to driving the rule-matching algorithm. Return {@link net.sf.saxon.type.Type#NODE}
     * if this node test can match nodes of several types.
     *
     * @return Type.NODE (meaning it might match nodes of several types) if the item type
     * is (or includes) node(). Otherwise, the node kind that the pattern
     * matches, as an integer constant such as {@link net.sf.saxon.type.Type#ELEMENT}.
     */

    @Override
    public int getPrimitiveType() {
        return Type.ELEMENT;
    }


    @Override
    public Optional<IntSet> getRequiredNodeNames() {
        // The key set holds only non-abstract members, so it is empty when every member is
        // abstract.
        return Optional.of(groupByFingerprint.keySet());
    }

    /**
     * Get the content type allowed by this SchemaNodeTest
     *
     * @return if this SchemaNodeTest is an element or attribute test, returns the schema type against which the
     * content of the element or attribute will be validated. Return AnyType if there are no restrictions.
     */

    @Override
    public SchemaType getContentType() {
        return requiredType;
    }


    /**
     * Test whether this element can be nillable.
     *
     * @return true if this is a nillable element
     */

    @Override
    public boolean isNillable() {
        // Uses the head declaration only; isNillable(int) consults the individual member.
        return head.isNillable();
    }

    /**
     * Test whether the member of the substitution group with a given fingerprint is nillable;
     * if there is no such member, the nillability of the head element is used
     * @param concreteFingerprint the fingerprint of the concrete element
     * @return true if the element is nillable
     */

    public boolean isNillable(int concreteFingerprint) {
        // The fingerprint is used unmasked here. Abstract members are absent from the map, so for
        // them the head's nillability is returned.
        ElementDecl decl = groupByFingerprint.get(concreteFingerprint);
        return decl == null ? isNillable() : decl.isNillable();
    }

    public int getHeadFingerprint() {
        return head.getFingerprint();
    }

    /**
     * get string representation
     */

    @Override
    public String toString() {
        return "schema-element(" + head.getComponentName().getEQName() + ')';
    }

    /**
     * Get hashcode for comparing two node tests
     * @return the hash code
     */

    @Override
    public int hashCode() {
        // Consistent with equals: equal tests share one head declaration and hence one
        // fingerprint.
        return head.getFingerprint();
    }

    /**
     * Determine whether this SchemaElementTest is equal to another
     */

    @Override
    public boolean equals(Object other) {
        // Equality is identity of the head declaration object.
        return other instanceof SchemaElementTest && ((SchemaElementTest) other).head == head;
    }

    /**
     * The test cannot be translated to JavaScript
     * @param knownToBe        an ItemType that all items in the sequence are known to conform to
     * @param targetVersion the version of the Javascript backend to be targeted
     * @return a JavaScript expression that tests the item
     * @throws net.sf.saxon.trans.XPathException always: this cannot be translated to JavaScript
     */

    @Override
    public String generateJavaScriptItemTypeTest(ItemType knownToBe, int targetVersion) throws XPathException {
        throw new XPathException("Cannot generate JS code for a SchemaElementTest", "SXJS0001");
    }

    @Override
    public java.util.Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        // The base check runs first, so the cast below is reached only when it finds no mismatch.
        Optional<String> baseExplanation = super.explainMismatch(item, th);
        if (baseExplanation.isPresent()) {
            return baseExplanation;
        }
        NodeInfo node = (NodeInfo) item;
        NodeName name = NameOfNode.makeName(node);
        try {
            // If a type cannot be resolved, no explanation is given at all.
            ElementDecl decl = groupByName.get(name);
            if (decl == null) {
                return Optional.of("The supplied element is not in the substitution group of element " + head.getDisplayName());
            } else if (!matchesAnnotation(decl.getType(), node.getSchemaType(), th)) {
                // An untyped element is reported as not validated rather than as a type mismatch.
                if (node.getSchemaType() == Untyped.getInstance()) {
                    return Optional.of("The supplied element has not been schema-validated");
                } else {
                    return Optional.of("The type annotation of the supplied element (" + node.getSchemaType().getDescription() +
                                               ") does not match the type for the global element declaration in the schema");
                }
            }
        } catch (MissingComponentException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

}
