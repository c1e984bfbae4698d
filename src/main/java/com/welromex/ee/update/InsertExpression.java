/*
 * Turns an insert expression into pending update actions without changing any tree. The type check
 * narrows the target to a single node at compile time. At run time, evaluatePendingUpdates checks
 * the target's kind and parent against the position and splits the source sequence into leading
 * attributes and other content. It then queues one InsertAttributeAction per attribute and at most
 * one InsertAction for the built content. The position is kept as a token number, so export writes
 * its token text and the package loader finds its index in Token.tokens again.
 */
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
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.SequenceType;

/**
 * The XQuery Update "insert node(s)" expression: <code>insert nodes S (as first | as last)? into T</code>,
 * <code>insert nodes S before T</code> and <code>insert nodes S after T</code>. Evaluation adds insert
 * actions to the pending update list; the tree is changed when the list is applied.
 */
public class InsertExpression extends BasicUpdatingExpression {

    private Operand sourceOp;
    private Operand targetOp;
    /**
     * One of five token codes: three of them mean "into", and they share one rule set in
     * evaluatePendingUpdates, while before and after share the other.
     */
    private int position;
    /**
     * Used at run time both to decide whether inserted attributes keep their types and as the
     * construction mode passed to buildContent.
     */
    private int constructionMode;
    private boolean inheritNamespaces;
    private boolean preserveNamespaces;

    /**
     * Create an insert expression
     *
     * @param source           the expression supplying the nodes to be inserted
     * @param target           the expression supplying the target node
     * @param position         the position, as a token: {@link Token#FIRST_INTO}, {@link Token#LAST_INTO},
     *                         {@link Token#INTO}, {@link Token#BEFORE} or {@link Token#AFTER}
     * @param constructionMode the construction mode, {@link Validation#PRESERVE} or {@link Validation#STRIP}
     * @param inherit          true if inserted elements inherit the namespaces of their new parent
     * @param preserve         true if the namespaces of the copied nodes are all kept
     */
    public InsertExpression(Expression source, Expression target, int position, int constructionMode,
                            boolean inherit, boolean preserve) {
        sourceOp = new Operand(this, source, OperandRole.NAVIGATE);
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        this.position = position;
        this.constructionMode = constructionMode;
        this.inheritNamespaces = inherit;
        this.preserveNamespaces = preserve;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(sourceOp, targetOp);
    }

    /**
     * For any of the three into forms the target itself receives the new nodes; for before and
     * after its parent receives them.
     */
    private boolean isInto() {
        return position == Token.INTO || position == Token.FIRST_INTO || position == Token.LAST_INTO;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // The children are checked first, so the target checks below wrap the already type-checked
        // child expression.
        typeCheckChildren(visitor, contextInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        // An empty target is XUDY0027; more than one node, or a non-node, is XUTY0005 or XUTY0006.
        RoleDiagnostic role = new RoleDiagnostic(10, "insert", 0);
        role.setErrorCode("XUDY0027");
        // This non-empty check is applied before the single-node check and wraps the target
        // innermost, so an empty target is reported as XUDY0027 rather than under the kind code.
        targetOp.setChildExpression(
                tc.staticTypeCheck(targetOp.getChildExpression(), SequenceType.NON_EMPTY_SEQUENCE, role, visitor));
        String code = isInto() ? "XUTY0005" : "XUTY0006";
        role = new RoleDiagnostic(10, "insert", 0);
        role.setErrorCode(code);
        targetOp.setChildExpression(
                tc.staticTypeCheck(targetOp.getChildExpression(), SequenceType.SINGLE_NODE, role, visitor));
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // Both children are copied with the same rebinding map and every flag is carried over; the
        // location is copied so errors raised by the copy point at the same source.
        InsertExpression exp = new InsertExpression(sourceOp.getChildExpression().copy(rebindings),
                targetOp.getChildExpression().copy(rebindings), position, constructionMode,
                inheritNamespaces, preserveNamespaces);
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("insert", this);
        // The loader turns this text back into a number by looking it up in Token.tokens, so
        // position must be a valid index into that array.
        out.emitAttribute("position", Token.tokens[position]);
        sourceOp.getChildExpression().export(out);
        targetOp.getChildExpression().export(out);
        out.endElement();
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw and the compiler
     * sees the branch end.
     */
    private XPathException error(String message, String code) {
        XPathException err = new XPathException(message, code);
        err.setLocation(getLocation());
        return err;
    }

    /**
     * Evaluate the source and target and add the insert actions to the pending update list
     */
    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // The cast relies on the type check having forced the target to be exactly one node.
        NodeInfo target = (NodeInfo) targetOp.getChildExpression().evaluateItem(context);
        int kind = target.getNodeKind();
        NodeInfo parent = target.getParent();
        if (isInto()) {
            if (kind != Type.ELEMENT && kind != Type.DOCUMENT) {
                throw error("Target of insert into must be an element or document node", "XUTY0005");
            }
        } else {
            if (kind != Type.ELEMENT && kind != Type.TEXT && kind != Type.COMMENT
                    && kind != Type.PROCESSING_INSTRUCTION) {
                throw error("Target of insert before/after must be an element, text, comment or processing instruction node",
                        "XUTY0006");
            }
            if (parent == null) {
                throw error("Target of insert before/after has no parent", "XUDY0029");
            }
        }
        // Both target and receiving must be mutable: the content is built under receiving, while
        // the InsertAction is given the target.
        NodeInfo receiving = isInto() ? target : parent;
        if (!(target instanceof MutableNodeInfo) || !(receiving instanceof MutableNodeInfo)) {
            throw error("Target node of insert expression is not updateable", "SXUP0081");
        }

        List<NodeInfo> attributes = new ArrayList<NodeInfo>();
        List<Item> content = new ArrayList<Item>();
        SequenceIterator iter = sourceOp.getChildExpression().iterate(context);
        Item item;
        // Attributes are accepted only while no other item has been seen. For example, (@a, <b/>)
        // passes, but (<b/>, @a) fails with XUTY0004 when @a arrives.
        while ((item = iter.next()) != null) {
            if (item instanceof NodeInfo && ((NodeInfo) item).getNodeKind() == Type.ATTRIBUTE) {
                if (!content.isEmpty()) {
                    throw error("In an insert expression, attribute nodes must come before all other nodes", "XUTY0004");
                }
                attributes.add((NodeInfo) item);
            } else {
                content.add(item);
            }
        }

        if (!attributes.isEmpty()) {
            if (receiving.getNodeKind() != Type.ELEMENT) {
                throw error("Attributes can only be inserted into an element", "XUTY0022");
            }
            // Under STRIP, or when the receiving element is untyped, every attribute becomes
            // untypedAtomic with no ID or IDREF flag. Under PRESERVE on a typed element, each
            // attribute keeps its own simple type and its ID and IDREF properties.
            boolean typed = constructionMode != Validation.STRIP
                    && !Untyped.getInstance().equals(receiving.getSchemaType());
            for (NodeInfo att : attributes) {
                SimpleType type = typed ? (SimpleType) att.getSchemaType() : BuiltInAtomicType.UNTYPED_ATOMIC;
                int properties = 0;
                if (typed && att.isId()) {
                    properties |= ReceiverOptions.IS_ID;
                }
                if (typed && att.isIdref()) {
                    properties |= ReceiverOptions.IS_IDREF;
                }
                InsertAttributeAction action = new InsertAttributeAction(
                        receiving, NameOfNode.makeName(att), type, att.getStringValueCS(), properties);
                action.setOriginator(this);
                ((PendingUpdateListImpl) pul).add(action);
            }
        }

        if (!content.isEmpty()) {
            // When namespaces are preserved the copies are made with ALL_NAMESPACES, otherwise
            // with LOCAL_NAMESPACES.
            int copyOptions = preserveNamespaces ? ReceiverOptions.ALL_NAMESPACES : ReceiverOptions.LOCAL_NAMESPACES;
            NodeInfo[] nodes = buildContent(content, (MutableNodeInfo) receiving, context, constructionMode, copyOptions);
            // If the built content holds no nodes, no insert action is queued at all.
            if (nodes.length > 0) {
                // The action is given the target itself and the position token, not the receiving
                // node, together with the inherit flag.
                InsertAction action = new InsertAction(nodes, (MutableNodeInfo) target, position, inheritNamespaces);
                action.setOriginator(this);
                ((PendingUpdateListImpl) pul).add(action);
            }
        }
    }

    @Override
    public String getExpressionName() {
        return "insert";
    }
}
