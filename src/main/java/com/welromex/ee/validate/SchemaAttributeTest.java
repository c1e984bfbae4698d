package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;

import java.util.Optional;
import java.util.function.IntPredicate;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.SchemaNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.NodeVectorTree;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSetPredicate;
import net.sf.saxon.z.IntSingletonSet;

/**
 * A SchemaAttributeTest represents the node test schema-attribute(N). It matches attributes based on the
 * attribute name and on the type annotation after validation against a schema.
 */

public class SchemaAttributeTest extends NodeTest implements SchemaNodeTest {

    private Configuration config;
    private AttributeDecl declaration;
    private SimpleType requiredType;

    /**
     * Create the item type for schema-attribute(N)
     *
     * @param attributeDecl the attribute declaration to be matched
     * @throws net.sf.saxon.type.MissingComponentException if the type of the attribute declaration cannot be found
     */

    public SchemaAttributeTest(AttributeDecl attributeDecl) throws MissingComponentException {
        config = attributeDecl.getConfiguration();
        declaration = attributeDecl;
        // The required type is fixed when the test is built, so a missing type surfaces at
        // construction rather than during matching.
        requiredType = attributeDecl.getType();
    }

    @Override
    public UType getUType() {
        return UType.ATTRIBUTE;
    }

    /**
     * Test whether this node test is satisfied by a given node. The node must be an
     * attribute node.
     * @param nodeKind   Type of node to be matched
     * @param name       identifies the expanded name of the node to be matched.
     * @param annotation The actual content type of the node
     */


    @Override
    public boolean matches(int nodeKind, NodeName name, SchemaType annotation) {
        if (nodeKind != Type.ATTRIBUTE) {
            return false;
        }

        // Names with a fingerprint are compared by fingerprint alone; others are compared by
        // namespace URI and local name.
        if (name.hasFingerprint()) {
            if (name.getFingerprint() != declaration.getFingerprint()) {
                return false;
            }
        } else {
            if (!name.hasURI(declaration.getTargetNamespace()) ||
                    !(name.getLocalPart().equals(declaration.getName()))) {
                return false;
            }
        }

        // A matching name is not enough: the annotation must also be accepted by matchesAnnotation
        // against the declared type.
        return SchemaElementTest.matchesAnnotation(requiredType, annotation, config.getTypeHierarchy());
    }

    @Override
    public IntPredicate getMatcher(NodeVectorTree tree) {
        // The returned predicate rejects every node of the tree.
        return IntSetPredicate.ALWAYS_FALSE;
    }


    @Override
    public boolean matchesNode(NodeInfo node) {
        // Same name rule as matches(): fingerprint when the node has one, otherwise URI and local
        // name. Node kind and annotation are checked in both branches.
        if (node.hasFingerprint()) {
            return node.getNodeKind() == Type.ATTRIBUTE &&
                    node.getFingerprint() == declaration.getFingerprint() &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
        } else {
            return node.getNodeKind() == Type.ATTRIBUTE &&
                    node.getURI().equals(declaration.getTargetNamespace()) &&
                    node.getLocalPart().equals(declaration.getName()) &&
                    SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy());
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
        return Type.ATTRIBUTE;
    }


    @Override
    public Optional<IntSet> getRequiredNodeNames() {
        // Exactly one name can match, the declaration's fingerprint, so name-based filtering can
        // exclude every other attribute.
        return Optional.of(new IntSingletonSet(declaration.getFingerprint()));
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
     * get string representation
     */

    @Override
    public String toString() {
        return "schema-attribute(" + declaration.getComponentName().getEQName() + ')';
    }

    /**
     * Get hashcode for comparing two node tests
     * @return the hash code
     */

    @Override
    public int hashCode() {
        // Consistent with equals: equal tests share one declaration and hence one fingerprint.
        return declaration.getFingerprint();
    }

    /**
     * Determine whether this SchemaAttributeTest is equal to another
     */

    @Override
    public boolean equals(Object other) {
        // Equality is identity of the declaration object, not an equal name or type.
        return other instanceof SchemaAttributeTest && ((SchemaAttributeTest) other).declaration == declaration;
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
        throw new XPathException("Cannot generate JS code for a SchemaAttributeTest", "SXJS0001");
    }

    @Override
    public java.util.Optional<String> explainMismatch(Item item, TypeHierarchy th) {
        // The base check runs first, so the cast below is reached only when it finds no mismatch.
        Optional<String> baseExplanation = super.explainMismatch(item, th);
        if (baseExplanation.isPresent()) {
            return baseExplanation;
        }
        NodeInfo node = (NodeInfo) item;
        // Built with an empty prefix so it can be compared with the declaration's component name.
        StructuredQName name = new StructuredQName("", node.getURI(), node.getLocalPart());
        if (!declaration.getComponentName().equals(name)) {
            return Optional.of("The supplied attribute has the wrong name");
        }
        if (!SchemaElementTest.matchesAnnotation(requiredType, node.getSchemaType(), config.getTypeHierarchy())) {
            // An xs:untypedAtomic annotation is reported as not validated rather than as a wrong
            // type.
            if (node.getSchemaType() == BuiltInAtomicType.UNTYPED_ATOMIC) {
                return Optional.of("The supplied attribute has not been schema-validated");
            } else {
                return Optional.of("The supplied attribute has a non-matching type annotation (" +
                                           node.getSchemaType().getDisplayName() + ")");
            }
        }
        return Optional.empty();
    }

}
