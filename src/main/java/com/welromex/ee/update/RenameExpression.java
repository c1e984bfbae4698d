package com.welromex.ee.update;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This class supports the rename expression in XQuery Update
 */

public class RenameExpression extends BasicUpdatingExpression {

    /**
     * Used only to resolve a prefix when the new name is supplied as a string. A QName value
     * carries its own namespace URI.
     */
    private NamespaceResolver nsContext;

    /**
     * Never null after construction, and "" means no default namespace. It is applied only to
     * unprefixed element names.
     */
    private String defaultNamespace;

    /**
     * Create a RenameExpression
     *
     * @param target      Expression that yields the target node
     * @param name        Expression that yields the new name
     * @param nsContext   The namespace context to be used to resolve any namespace prefix in the output name
     * @param defaultNamespace The default namespace to use if the output name has no prefix
     */
    public RenameExpression(Expression target, Expression name,
                            NamespaceResolver nsContext, String defaultNamespace) {
        nameOp = new Operand(this, name, OperandRole.SINGLE_ATOMIC);
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.nsContext = nsContext;
        // Null is normalised to "" so that the empty-URI tests during evaluation need no null
        // checks.
        this.defaultNamespace = defaultNamespace==null ? "" : defaultNamespace;
    }

    private Operand nameOp;
    private Operand targetOp;

    /**
     * Get the target expression (the expression that identifies the node to be renamed)
     * @return the target expression
     */

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    public void setTargetExp(Expression target) {
        targetOp.setChildExpression(target);
    }

    /**
     * Get the name expression (the expression returning the new name)
     * @return the name expression
     */

    public Expression getNameExp() {
        return nameOp.getChildExpression();
    }

    public void setNameExp(Expression name) {
        nameOp.setChildExpression(name);
    }


    /**
     * Get the immediate operands of this expression. This method is used
     * to support generic tree walking algorithms.
     *
     * @return an iterator over the operands
     */

    public Iterable<Operand> operands(){
        // Operand order is target first, then name, matching the order used by export().
        return operandList(targetOp, nameOp);
    }

    /**
     * Type-check the expression
     */

    /*@NotNull*/
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // Children are checked first so that the static types tested below are those of the
        // rewritten child expressions.
        typeCheckChildren(visitor, contextInfo);

        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        RoleDiagnostic role =
                new RoleDiagnostic(10, "insert", 1);
        role.setErrorCode("XUDY0027");
        // The target is checked in two steps: first that it is non-empty (XUDY0027), then that it
        // is at most one node (XUTY0012). Together they require exactly one node, and the order
        // decides which code an empty target gets.
        setTargetExp(tc.staticTypeCheck(getTargetExp(), SequenceType.NON_EMPTY_SEQUENCE, role, visitor));
        role = new RoleDiagnostic(
                10, "rename", 0);
        role.setErrorCode("XUTY0012");
        setTargetExp(tc.staticTypeCheck(getTargetExp(), SequenceType.OPTIONAL_NODE, role, visitor));
        RoleDiagnostic nameRole = new RoleDiagnostic(10, "rename", 1);
        nameRole.setErrorCode("XPTY0004");
        setNameExp(tc.staticTypeCheck(getNameExp(), SequenceType.SINGLE_ATOMIC, nameRole, visitor));

        // 4 = disjoint types
        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        // A static error is raised only when the name's type shares no values with string,
        // untypedAtomic or QName. For example, xs:integer fails here, while xs:anyAtomicType
        // passes and is checked at run time.
        ItemType supplied = getNameExp().getItemType();
        if (th.relationship(supplied, BuiltInAtomicType.STRING) == 4 &&
                th.relationship(supplied, BuiltInAtomicType.UNTYPED_ATOMIC) == 4 &&
                th.relationship(supplied, BuiltInAtomicType.QNAME) == 4) {
            XPathException de = new XPathException("The new name must be a string, QName, or untypedAtomic");
            de.setErrorCode("XPTY0004");
            de.setIsTypeError(true);
            de.setLocation(getLocation());
            throw de;
        }
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings variables that need to be re-bound
     * @return the copy of the original expression
     */

    /*@NotNull*/
    public Expression copy(RebindingMap rebindings) {
        // Only the child expressions are copied. The namespace context and default namespace are
        // passed to the copy as they are.
        RenameExpression exp = new RenameExpression(getTargetExp().copy(rebindings),
                getNameExp().copy(rebindings),
                nsContext,
                defaultNamespace);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Export the expression
     *
     *
     * @param destination Where to write the export
     * @throws XPathException if XML serialization fails
     */

    public void export(ExpressionPresenter destination) throws XPathException {
        destination.startElement("rename", this);
        getTargetExp().export(destination);
        getNameExp().export(destination);
        destination.endElement();
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // A null result also fails the instanceof test below and is reported as SXUP0081.
        NodeInfo node = (NodeInfo)getTargetExp().evaluateItem(context);

        if (!(node instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Node to be renamed is not an updateable node", "SXUP0081");
            err.setLocation(getLocation());
            throw err;
        }

        int nodeKind = node.getNodeKind();
        // Any other kind, such as text, comment or document, cannot be renamed (XUTY0012).
        if (nodeKind != Type.ELEMENT && nodeKind != Type.ATTRIBUTE && nodeKind != Type.PROCESSING_INSTRUCTION) {
            XPathException err = new XPathException("Node to be renamed is not an element, attribute, or processing-instruction", "XUTY0012");
            err.setLocation(getLocation());
            throw err;
        }

        String prefix;
        String localName;
        String uri;

        // String values are parsed as a lexical QName. QName values supply prefix, URI and local
        // name directly, and any other type is rejected.
        AtomicValue nameValue = (AtomicValue)getNameExp().evaluateItem(context);
        if (nameValue instanceof StringValue) {
            CharSequence rawName = nameValue.getStringValueCS();
            try {
                // For example, "p:item" gives prefix "p" and local name "item", while "item" gives
                // prefix "".
                String[] parts = NameChecker.getQNameParts(rawName);
                prefix = parts[0];
                localName = parts[1];
            } catch (QNameException qnameError) {
                XPathException err = new XPathException("Invalid node name. " + qnameError.getMessage(), "XQDY0074", getLocation());
                err.setXPathContext(context);
                throw err;
            }
            if (prefix.isEmpty()) {
                // An unprefixed name takes the default namespace only for elements. Attributes and
                // processing instructions stay in no namespace.
                uri = nodeKind == Type.ELEMENT ? defaultNamespace : "";
            } else {
                // The prefix is resolved against the static namespace context held by this
                // expression, not against the target node's in-scope namespaces.
                uri = nsContext.getURIForPrefix(prefix, true);
                if (uri == null) {
                    XPathException err = new XPathException("Undeclared prefix in new node name: " + prefix, "XQDY0074", getLocation());
                    err.setXPathContext(context);
                    throw err;
                }
            }
        } else if (nameValue instanceof QNameValue) {
            localName = ((QNameValue)nameValue).getLocalName();
            uri = ((QNameValue)nameValue).getNamespaceURI();
            prefix = ((QNameValue)nameValue).getPrefix();
        } else {
            XPathException err = new XPathException("Computed element name has incorrect type");
            err.setErrorCode("XPTY0004");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocation(getLocation());
            throw err;
        }
        // A name in no namespace cannot keep a prefix, so a QName with a prefix but an empty URI
        // becomes unprefixed.
        if (uri.isEmpty()) {
            prefix = "";
        }
        if (prefix.equals("xmlns")) {
            prefix = "x-xmlns"; // this name allocator can handle this name
        }
        // A processing-instruction name must have neither a prefix nor a URI; otherwise XUDY0025
        // is raised.
        if (nodeKind == Type.PROCESSING_INSTRUCTION && (prefix.length() > 0 || uri.length() > 0)) {
            XPathException err = new XPathException("Processing instruction cannot be in a namespace");
            err.setErrorCode("XUDY0025");
            err.setIsTypeError(true);
            err.setXPathContext(context);
            err.setLocation(getLocation());
            throw err;
        }
        NodeName name = new FingerprintedQName(prefix, uri, localName);

        // Check if the new name is unsuitable because a namespace binding already exists
        // for this prefix
        NodeInfo targetNode = node;
        // For an attribute, conflicts are checked against its owning element's bindings.
        // Processing instructions involve no namespace bindings, so their check is skipped.
        if (nodeKind == Type.ATTRIBUTE) {
            targetNode = node.getParent();
        } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
            targetNode = null;
        }
        // Unprefixed attributes are exempt because they never use the default namespace. Elements
        // are always checked, including the empty prefix against the default namespace.
        if (targetNode != null && (nodeKind == Type.ELEMENT || prefix.length() != 0)) {
            NamespaceResolver nr = new InscopeNamespaceResolver(targetNode);
            String existingURI = nr.getURIForPrefix(prefix, true);
            // Example: with xmlns:p="urn:a" in scope, renaming to p:x in "urn:b" raises XUDY0023.
            // The same URI, an unbound prefix, or an existing empty binding all pass.
            if (existingURI != null && existingURI.length() != 0 && !existingURI.equals(uri)) {
                XPathException err = new XPathException("New name conflicts with existing namespace binding");
                err.setErrorCode("XUDY0023");
                err.setIsTypeError(true);
                err.setXPathContext(context);
                err.setLocation(getLocation());
                throw err;
            }
        }

        try {
            // The rename is only queued here; the tree changes when the pending update list is
            // applied. Constructor errors get this location and context only if they have none
            // yet.
            RenameAction action = new RenameAction(node, name);
            action.setOriginator(this);
            ((PendingUpdateListImpl)pul).add(action);
        } catch (XPathException e) {
            e.maybeSetLocation(getLocation());
            e.maybeSetContext(context);
            throw e;
        }
    }

    /**
    * Get the name of this expression for diagnostics and in the EXPLAIN output
    */

    public String getExpressionName() {
        return "rename";
    }

}
