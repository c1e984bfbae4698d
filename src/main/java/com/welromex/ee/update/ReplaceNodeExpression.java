package com.welromex.ee.update;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceType;

/**
 * This class supports the replace node expression in XQuery Update
 */

public class ReplaceNodeExpression extends BasicUpdatingExpression {

    /**
     * Passed unchanged to copies. During evaluation, it is compared with 4 to decide whether type
     * annotations are dropped.
     */
    private int constructionMode;

    /**
     * Create a ReplaceNodeExpression
     *
     * @param target      Expression that yields the target node
     * @param replacement Expression that yields the replacement node(s)
     * @param constructionMode the construction mode, e.g. Validation.PRESERVE or Validation.STRIP
     */
    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode) {
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.SINGLE_ATOMIC);
        this.constructionMode = constructionMode;
    }

    private Operand targetOp;
    private Operand replacementOp;

    /**
     * Get the target expression (the node to be replaced)
     * @return the target expression
     */

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    public void setTargetExp(Expression target) {
        targetOp.setChildExpression(target);
    }

    /**
     * Get the replacement expression (supplying the new nodes that will be inserted)
     * @return the replacement expression
     */

    public Expression getReplacementExp() {
        return replacementOp.getChildExpression();
    }

    public void setReplacementExp(Expression replacement) {
        replacementOp.setChildExpression(replacement);
    }

    /**
     * Get the immediate operands of this expression. This method is used
     * to support generic tree walking algorithms.
     *
     * @return an iterator over the operands
     */

    public Iterable<Operand> operands() {
        return operandList(targetOp, replacementOp);
    }

    /**
     * Type-check the expression
     */

    /*@NotNull*/
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        // target is checked initially for cardinality, later for node type
        RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUDY0027");
        // The same two-step check as in rename: XUDY0027 if empty, then XUTY0008 if there is more
        // than one item or a non-node.
        setTargetExp(tc.staticTypeCheck(getTargetExp(), SequenceType.NON_EMPTY_SEQUENCE, role, visitor));
        role = new RoleDiagnostic(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        setTargetExp(tc.staticTypeCheck(getTargetExp(), SequenceType.OPTIONAL_NODE, role, visitor));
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
        ReplaceNodeExpression exp = new ReplaceNodeExpression(getTargetExp().copy(rebindings), getReplacementExp().copy(rebindings), constructionMode);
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
        destination.startElement("replaceNodes", this);
        getTargetExp().export(destination);
        getReplacementExp().export(destination);
        destination.endElement();
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        List<Item> content = new ArrayList<Item>();
        NodeInfo target = (NodeInfo)getTargetExp().evaluateItem(context);

        // An empty target is still rejected at run time with the same code as the static check.
        if (target == null) {
            XPathException err = new XPathException("Target of replace expression must not be empty", "XUDY0027");
            err.setLocation(getLocation());
            throw err;
        }
        int kind = target.getNodeKind();
        if (kind == Type.NAMESPACE) {
            XPathException err = new XPathException("Target of replace expression must not be a namespace node", "XUTY0008");
            err.setLocation(getLocation());
            throw err;
        }
        if (kind == Type.DOCUMENT) {
            XPathException err = new XPathException("Target of replace expression must not be a document node", "XUTY0008");
            err.setLocation(getLocation());
            throw err;
        }

        // A parentless target cannot be replaced (XUDY0009). The parent must be mutable because
        // both the new nodes and the change are made through it.
        NodeInfo parent = target.getParent();
        if (parent == null) {
            XPathException err = new XPathException("Target node of replace expression has no parent", "XUDY0009");
            err.setLocation(getLocation());
            throw err;
        }

        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of replace expression is not updateable", "SXUP0081");
            err.setLocation(getLocation());
            throw err;
        }

        // The replacement for an attribute must consist only of attributes (XUTY0011). An empty
        // replacement produces an empty collection, so the attribute is simply removed.
        if (kind == Type.ATTRIBUTE) {
            SequenceIterator iter = getReplacementExp().iterate(context);
            AttributeCollectionImpl atts = new AttributeCollectionImpl(context.getConfiguration());
            Item item;
            while ((item=iter.next())!=null) {
                boolean isAttribute = (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE);
                if (!isAttribute) {
                    XPathException err = new XPathException("The replacement nodes for an attribute must all be attributes", "XUTY0011");
                    err.setLocation(getLocation());
                    throw err;
                }
                NodeInfo att = (NodeInfo)item;
                int properties = 0;
                SimpleType attributeType;
                // construction mode 4 strips type annotations
                if (constructionMode != 4 &&
                        !Untyped.getInstance().equals(parent.getSchemaType())) {
                    attributeType = (SimpleType)att.getSchemaType();
                    // xml:id counts as an ID even when it is not annotated as one.
                    if (att.isId() || (att.getLocalPart().equals("id") && att.getURI().equals(NamespaceConstant.XML))) {
                        properties |= 0x800; // is-ID
                    }
                    if (att.isIdref()) {
                        properties |= 0x1000; // is-IDREF
                    }
                } else {
                    attributeType = BuiltInAtomicType.UNTYPED_ATOMIC;
                }

                // New attributes are built from the name and string value alone. The source
                // attribute node itself is not reused.
                atts.addAttribute(NameOfNode.makeName(att),
                        attributeType,
                        att.getStringValue(),
                        ExplicitLocation.UNKNOWN_LOCATION,
                        properties);
            }

            ReplaceAttributeAction action = new ReplaceAttributeAction(parent, target, atts);
            action.setOriginator(this);
            ((PendingUpdateListImpl)pul).add(action);
        } else {
            SequenceIterator iter = getReplacementExp().iterate(context);
            Item item;
            while ((item = iter.next()) != null) {
                // For a non-attribute target, any attribute in the replacement raises XUTY0010.
                // All other items, including atomic values, are collected and turned into nodes
                // below.
                if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE) {
                    XPathException err = new XPathException("An attribute node cannot replace a node that is not itself an attribute", "XUTY0010");
                    err.setLocation(getLocation());
                    throw err;
                }
                content.add(item);
            }

            // An empty replacement queues a replacement by zero nodes, which deletes the target,
            // and skips building the temporary document.
            if (content.isEmpty()) {
                try {
                    ReplaceNodeAction action = new ReplaceNodeAction(
                            new NodeImpl[0], (MutableNodeInfo)target);
                    action.setOriginator(this);
                    ((PendingUpdateListImpl)pul).add(action);
                } catch (XPathException e) {
                    e.maybeSetLocation(getLocation());
                    e.maybeSetContext(context);
                    throw e;
                }
                return;
            }

            // The parent's own builder is used so the new nodes belong to the same tree model as
            // the target. Content is not validated when the mode is 4 or the parent is untyped.
            NodeInfo[] array = buildContent(content, (MutableNodeInfo) parent, context, constructionMode,
                    ReceiverOptions.ALL_NAMESPACES);
            try {
                ReplaceNodeAction action = new ReplaceNodeAction(
                        array, (MutableNodeInfo)target);
                action.setOriginator(this);

                ((PendingUpdateListImpl)pul).add(action);
            } catch (XPathException e) {
                e.maybeSetLocation(getLocation());
                e.maybeSetContext(context);
                throw e;
            }
        }

    }

    /**
    * Get the name of this expression for diagnostics and in the EXPLAIN output
    */

    public String getExpressionName() {
        return "replaceNode";
    }

}
