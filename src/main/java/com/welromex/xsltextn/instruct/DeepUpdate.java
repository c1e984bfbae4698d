package com.welromex.xsltextn.instruct;

import com.welromex.xsltextn.pedigree.Pedigree;
import com.welromex.xsltextn.pedigree.PedigreeArrayItem;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import java.util.IdentityHashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * The saxon:deep-update instruction. Updates a deep tree, represented as a map and arrays, in which
 * each node contains the pedigree of its ancestry. Given a saxon:deep-update instruction with three
 * child nodes X, Y, and Z, execution proceeds as follows:
 * <ul>
 *     <li>X is evaluated and its results become the root nodes of one or more trees of maps and arrays
 *         (each node being represented as a {@link PedigreeMapItem} or {@link PedigreeArrayItem}).</li>
 *     <li>For each tree item X(i), we process the nodes of X(i) selected by Y, one at a time.</li>
 *     <li>Each node X(i[j]) that is selected by Y comes with its ancestry; Z is evaluated with respect to this
 *         focus, and the result substituted for X(i[j]) in the enclosing array or map. Removal is achieved
 *         by substituting an empty sequence.</li>
 *     <li>When this has been done, the modified value of X(i) becomes an item in the sequence returned
 *         as the result of the deep-update instruction.</li>
 * </ul>
 */

public class DeepUpdate extends Instruction {

    private Operand rootOp;
    private Operand selectOp;
    private Operand actionOp;

    public DeepUpdate(Expression root, Expression select, Expression action) {
        rootOp = new Operand(this, root, OperandRole.INSPECT);
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLED_ACTION);
        actionOp = new Operand(this, action, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    public Expression getRootExpression() {
        return rootOp.getChildExpression();
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public Expression getActionExpression() {
        return actionOp.getChildExpression();
    }

    public void setRootExpression(Expression expr) {
        rootOp.setChildExpression(expr);
    }

    public void setSelectExpression(Expression expr) {
        selectOp.setChildExpression(expr);
    }

    public void setActionExpression(Expression expr) {
        actionOp.setChildExpression(expr);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(rootOp, selectOp, actionOp);
    }

    @Override
    public int getInstructionNameCode() {
        return 259;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        rootOp.typeCheck(visitor, contextInfo);
        // The focus chain is static too. The select expression is checked against the root's item
        // type, and the action against the select expression's type.
        ContextItemStaticInfo selectInfo =
                    new ContextItemStaticInfo(getRootExpression().getItemType(), false);
        selectOp.typeCheck(visitor, selectInfo);
        ContextItemStaticInfo actionInfo =
                    new ContextItemStaticInfo(getSelectExpression().getItemType(), false);
        actionOp.typeCheck(visitor, actionInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "deep-update/root", 0);
        // Root and select must yield function items; maps and arrays are function items. The
        // action may return any sequence.
        SequenceType required = SequenceType.FUNCTION_ITEM_SEQUENCE;
        setRootExpression(tc.staticTypeCheck(getRootExpression(), required, role, visitor));
        role = new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "deep-update/select", 0);
        setSelectExpression(tc.staticTypeCheck(getSelectExpression(), required, role, visitor));
        role = new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "deep-update/action", 0);
        setActionExpression(tc.staticTypeCheck(getActionExpression(), SequenceType.ANY_SEQUENCE, role, visitor));
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        DeepUpdate exp = new DeepUpdate(getRootExpression().copy(rebindings), getSelectExpression().copy(rebindings),
                                        getActionExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public ItemType getItemType() {
        // The result has the same item type as the root expression, since each root is returned in
        // updated form.
        return getRootExpression().getItemType();
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        // Each root is wrapped so that maps and arrays reached from it carry a pedigree; the
        // select expression sees the wrapped root as its context item. The mapping yields exactly
        // one item per root, so the output has one item per root, in root order.
        SequenceIterator<?> rootIterator = getRootExpression().iterate(context);
        MappingFunction<Item<?>, Item<?>> mapper = item -> SingletonIterator.makeIterator(makeRootWithPedigree(item));
        SequenceIterator<?> mappedRootIterator = new MappingIterator<>(rootIterator, mapper);
        XPathContext minorContext = context.newMinorContext();
        FocusIterator trackingIterator = minorContext.trackFocus(mappedRootIterator);

        Item root;
        while ((root = trackingIterator.next()) != null) {
            Item replacedRoot = processRootItem(root, minorContext);
            // One result per root goes to the caller's receiver, in the order of the roots.
            context.getReceiver().append(replacedRoot);
        }
        return null;
    }

    private static Item<?> makeRootWithPedigree(Item root) {
        if (root instanceof MapItem) {
            return new PedigreeMapItem((MapItem) root);
        } else if (root instanceof ArrayItem) {
            return new PedigreeArrayItem((ArrayItem) root);
        } else {
            assert(false);
            return null;
        }
    }

    private Item processRootItem(Item root, XPathContext minorContext) throws XPathException {
        // Maps each original container, and each intermediate replacement of it, to its newest
        // replacement, keyed by identity rather than equality. When a later selection lies under a
        // container already rebuilt, the rebuild then starts from the modified copy, so earlier
        // changes are not lost. Identity keys keep two equal but distinct containers apart. The
        // map is local to one root, so substitutions never leak between trees.
        IdentityHashMap<Item, Item> substitutions = new IdentityHashMap<>();
        XPathContext selectContext = minorContext.newMinorContext();
        // The select expression is evaluated with the root as focus. The action below runs in
        // selectContext, whose focus follows the item currently selected.
        FocusIterator selectIterator = selectContext.trackFocus(getSelectExpression().iterate(minorContext));
        Item selected;
        while ((selected = selectIterator.next()) != null) {
            // Only items carrying a pedigree can be placed back into their container, so anything
            // else raises a dynamic error. The message says whether it is a map, an array or
            // another kind of item.
            if (!(selected instanceof PedigreeValue)) {
                if (selected instanceof net.sf.saxon.ma.map.MapItem) {
                    throw new XPathException("saxon:deep-update: selected item is a map with no pedigree");
                } else if (selected instanceof ArrayItem) {
                    throw new XPathException("saxon:deep-update: selected item is an array with no pedigree");
                } else {
                    throw new XPathException("saxon:deep-update: selected value " + Err.depict(selected) +
                          " is an instance of " + SequenceTool.getItemType(selected, minorContext.getConfiguration().getTypeHierarchy()) +
                          " (expected a map/array with pedigree)");
                }
            }
            // Evaluate the action expression in the context of the selected node, or of its
            // newest version if a selection beneath it has already been changed
            XPathContext actionContext = selectContext;
            Item latestSelected = substitutions.get(selected);
            if (latestSelected != null) {
                actionContext = selectContext.newMinorContext();
                ManualIterator<Item<?>> focus = new ManualIterator<>(latestSelected, selectIterator.position());
                focus.setLastPositionFinder(selectContext::getLast);
                actionContext.setCurrentIterator(focus);
            }
            SequenceIterator actionIter = getActionExpression().iterate(actionContext);
            // The whole action result is materialized and stored as the one value at the selected
            // position. An empty result therefore leaves an empty entry rather than skipping the
            // update.
            GroundedValue actionVal = actionIter.materialize();
            Pedigree pedigree = ((PedigreeValue)selected).getPedigree();
            PedigreeValue parent = pedigree.getContainer();

            GroundedValue val = actionVal;
            if (parent == null && actionVal.getLength() != 1) {
                throw new XPathException("saxon:deep-update: when the root itself is selected, the action must return exactly one item");
            }
            // A selection beneath this one, processed later, is then placed in the new value
            if (actionVal.getLength() == 1) {
                substitutions.put(selected, actionVal.head());
            }
            // Construct new map/array values to replace the node being modified and its
            // ancestors, up to and including the root

            while (parent != null) {
                Item latestParent = (Item)parent;
                // Deal with multiple changes at the same node, where the container's children
                // might already have been replaced.
                if (substitutions.containsKey(parent)) {
                    latestParent = substitutions.get(parent);
                }

                if (latestParent instanceof ArrayItem) {
                    // The same pedigree index or key that located the child in this container is
                    // used to replace it.
                    val = ((ArrayItem) latestParent).put(pedigree.getIndex(), val);
                } else if (latestParent instanceof MapItem) {
                    val = ((MapItem) latestParent).addEntry(pedigree.getKey(), val);
                } else {
                    assert(false);
                }
                // Both the original container and the version just updated now point to the new
                // value. A later lookup then finds the newest copy whichever of the two it holds.
                substitutions.put((Item)parent, (Item)val);
                substitutions.put(latestParent, (Item)val);
                // Moving one level up: the container just rebuilt becomes the child whose slot is
                // replaced in its own container.
                pedigree = parent.getPedigree();
                parent = pedigree.getContainer();
            }
            // The last rebuilt value is the new root, and the next selection starts from it. If
            // the selected item is itself the root (no container), the action result itself
            // becomes the root. If nothing is selected, the wrapped root is returned unchanged.
            root = val.head();
        }
        return root;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("deepUpdate", this);
        getRootExpression().export(out);
        getSelectExpression().export(out);
        getActionExpression().export(out);
        out.endElement();
    }

}
