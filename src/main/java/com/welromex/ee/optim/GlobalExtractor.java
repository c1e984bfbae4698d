package com.welromex.ee.optim;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.xsltextn.instruct.DoInstr;

import java.util.IdentityHashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Lifts subexpressions that depend on nothing from the dynamic context into generated global
 * variables, so they are evaluated once rather than each time the enclosing expression runs.
 */
public class GlobalExtractor {


    private Expression root;
    private GlobalVariableManager globalVariableManager;
    private ExpressionVisitor visitor;
    /**
     * Holds a label per expression: "this" means the node itself stays but its operands are
     * searched again, "all" means the whole subtree is left alone. No entry means the node is
     * promoted as a whole.
     */
    private IdentityHashMap<Expression, String> ineligibles = new IdentityHashMap<Expression, String>();
    private boolean tracing;

    /**
     * Subtrees whose highest cost among their nodes is below this are marked "all" and left in
     * place.
     */
    public static final int COST_THRESHOLD = 3;

    /**
     * Create the GlobalExtractor
     * @param root the expression at the root of the tree being scanned for extraction
     * @param globalVariableManager the global variable manager into which new global
     *   variables will be placed
     * @param visitor the expression visitor for the expression being extracted
     */

    public GlobalExtractor(Expression root, GlobalVariableManager globalVariableManager, ExpressionVisitor visitor) {
        this.root = root;
        this.globalVariableManager = globalVariableManager;
        this.visitor = visitor;
        this.tracing = visitor.getConfiguration().getBooleanProperty(Feature.TRACE_OPTIMIZER_DECISIONS);
    }

    public Expression extractGlobals() throws XPathException {
        // Marking must finish before rewriting starts, because processTree only reads the labels
        // and promotes any node that has none.
        markIneligibleExpressions(root, visitor.isOptimizeForStreaming());
        return processTree(root);
    }

    /**
     * Returns the highest cost found in the subtree. Returning 100.0 puts an ancestor over
     * COST_THRESHOLD, so the ancestor is not marked "all" just because its own cost is small.
     */
    private double markIneligibleExpressions(Expression expr, boolean forStreaming) {
        if (expr instanceof LetExpression && ((LetExpression)expr).isNeedsLazyEvaluation()) {
            markSubtreeIneligible(expr);
            // A lazily evaluated let is kept whole, and its children are not visited.
            return 100.0;
        } else if (expr instanceof DoInstr) {
            // Unlike the other "all" branches this one does not return, so the operands are still
            // visited and costed. Any "this" labels they get have no effect, because processTree
            // stops at "all".
            markSubtreeIneligible(expr);
        } else if (expr.isLiftable(forStreaming) && !(expr instanceof StreamInstr)) {
            // any dependency other than 0x400 prevents promoting this expression itself
            if ((expr.getDependencies() & ~0x400) != 0) {
                // The node stays but its operands may still be promoted. Its ancestors are not
                // marked here; they are marked through other paths, such as the else branch or the
                // cost check.
                ineligibles.put(expr, "this");
            } else if (expr instanceof TryCatch) {
                markSubtreeIneligible(expr);
                // A try/catch that can be lifted is kept whole, with no further descent.
                return 100.0;
            }
        } else {
            // an ineligible expression makes all its ancestors ineligible
            markAncestorsIneligible(expr);
        }

        double cost = expr.getCost();
        for (Operand o : expr.operands()) {
            double subcost = markIneligibleExpressions(o.getChildExpression(), forStreaming);
            if (subcost > cost) {
                cost = subcost;
            }
        }

        // marks part of the tree as ineligible if it's too cheap to promote

        if (cost < COST_THRESHOLD) {
            // This overwrites any earlier "this" label, because put replaces the existing entry.
            markSubtreeIneligible(expr);
        }

        return cost;
    }

    /**
     * Marks an ineligible expression and all its ancestors (label "this" = "ineligible")
     * @param expr an expression known to be ineligible for promotion
     */

    private void markAncestorsIneligible(Expression expr) {
        Expression parent = expr;
        while (parent != null) {
            // Keeps an existing "all" label, since "all" is stronger than "this". The walk
            // continues to the root even when the entry was already set.
            if (ineligibles.get(parent) == null) {
                ineligibles.put(parent, "this");
            }
            parent = parent.getParentExpression();
        }
    }

    /**
     * Marks all descendants of an ineligible expression (field "all" = "ineligible")
     * @param expr an expression known to be ineligible for promotion
     */

    private void markSubtreeIneligible(Expression expr) {
        ineligibles.put(expr, "all");
    }

    /**
     * At a given node in the tree, process the nodes with respect to the markup created by
     * markIneligibleExpressions
     * @param expr the node being processed. If it is eligible it is replaced by a
     * GlobalVariableReference; if only this node is ineligible, its operands are processed recursively.
     * @return normally the supplied expression, perhaps updated in situ, or a replacement for it
     *   in the case of an extracted node.
     * @throws XPathException
     */

    private Expression processTree(Expression expr) throws XPathException {
        String label = ineligibles.get(expr);
        if (label == null) {
            // An unlabelled node is promoted whole, and its descendants are not visited.
            return promoteToGlobal(expr);
        } else if (label.equals("all")) {
            return expr;
        } else if (label.equals("this")) {
            for (Operand o : expr.operands()) {
                o.setChildExpression(processTree(o.getChildExpression()));
            }
            return expr;
        } else {
            // Only "this" and "all" are ever stored in the map.
            throw new IllegalStateException();
        }
    }

    /**
     * Promote a subtree as a global variable
     * @param expr the subtree to be promoted
     * @return a GlobalVariableReference referencing the subtree; or possibly a reference to
     * an existing global variable if an equivalent one is found
     * @throws XPathException
     */

    private Expression promoteToGlobal(Expression expr) throws XPathException {

        // See if we can reuse an existing variable

        GlobalVariable equivalentVariable = globalVariableManager.getEquivalentVariable(expr);
        // Reusing an equivalent variable stops the same constant expression from being stored
        // twice.
        if (equivalentVariable != null) {
            GlobalVariableReference ref = new GlobalVariableReference(equivalentVariable);
            SequenceType type = SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality());
            // The value is computed once and shared, so a reference to it never creates new nodes.
            ref.setStaticType(type, null, expr.getSpecialProperties() | StaticProperty.NO_NODES_NEWLY_CREATED);
            ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
            return ref;
        }

        // Create a new global variable

        RetainedStaticContext rsc = expr.getRetainedStaticContext();
        GlobalVariable newVariable = new GlobalVariable();
        newVariable.setPackageData(rsc.getPackageData());
        newVariable.setSystemId(expr.getLocation().getSystemId());
        newVariable.setLineNumber(expr.getLocation().getLineNumber());
        newVariable.setRequiredType(SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality()));

        newVariable.setSelectExpression(expr);
        expr.setRetainedStaticContext(rsc);

        // The local name includes the identity hash of the new variable to keep generated names
        // apart. For example, a hash of 12345 gives "gg12345".
        StructuredQName varName = new StructuredQName("vv", NamespaceConstant.SAXON_GENERATED_VARIABLE, "gg" + newVariable.hashCode());
        newVariable.setVariableQName(varName);
        globalVariableManager.addGlobalVariable(newVariable);

        GlobalVariableReference ref = new GlobalVariableReference(newVariable);
        // A global value is grounded and does not consume the input, so it can be referenced from
        // streamed code.
        Streamability.setPostureAndSweep(ref, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
        newVariable.registerReference(ref);

        newVariable.typeCheck(visitor);

        SlotManager localSlotManager = visitor.getConfiguration().makeSlotManager();
        // The lifted expression may bind its own local variables. Slots are numbered again from 0
        // because it no longer runs inside its old stack frame.
        int slots = ExpressionTool.allocateSlots(expr, 0, localSlotManager);
        if (slots > 0) {
            newVariable.setContainsLocals(localSlotManager);
        }

        newVariable.init(expr, varName);

        if (tracing) {
            Logger logger = visitor.getConfiguration().getLogger();
            logger.info("OPT : At line " + expr.getLocation().getLineNumber() + " of " + expr.getLocation().getSystemId());
            logger.info("OPT : Extracted global variable " + varName.getDisplayName() + " := " +
                expr.toString());
        }
        return ref;
    }


}
