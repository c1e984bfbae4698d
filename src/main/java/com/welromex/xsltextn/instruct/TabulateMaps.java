/*
 * Flattens maps selected from trees of maps and arrays into single rows, one map per selected
 * node. processLeavingTail makes each root item the context item through a focus-tracking iterator
 * and hands it to processRootItem. That method checks that each selected item is a map carrying a
 * pedigree, then climbs its pedigree chain from the nearest container up to the root. On the way
 * it copies ancestor map entries into the selected map and collects the path of keys and indexes.
 * The finished map is appended to the receiver immediately, so the result is a flat sequence of
 * maps across all roots.
 */
package com.welromex.xsltextn.instruct;

import com.welromex.functions.extfn.WithPedigree;
import com.welromex.xsltextn.pedigree.Pedigree;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.FocusTrackingIterator;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.SingletonIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * The saxon:tabulate-maps instruction. Given a root expression and a select expression:
 * <ul>
 *     <li>The root expression is evaluated, and each resulting map or array becomes the root of a tree
 *         in which each node carries the pedigree of its ancestry.</li>
 *     <li>For each root, the select expression selects maps (with pedigree) within the tree.</li>
 *     <li>Each selected map is extended with the entries of its ancestor maps (renaming string keys
 *         that clash by adding a numeric suffix), plus an entry "_keys" (with underscores appended
 *         if that key is taken) holding an array of the keys and 1-based indexes leading from the root
 *         to the selected map. The extended map is written to the result.</li>
 * </ul>
 */

public class TabulateMaps extends Instruction {

    /**
     * The root is only inspected, while the select expression is evaluated with a focus that this
     * instruction sets to each root in turn.
     */
    private Operand rootOp;
    private Operand selectOp;

    public TabulateMaps(Expression root, Expression select) {
        rootOp = new Operand(this, root, OperandRole.INSPECT);
        selectOp = new Operand(this, select, OperandRole.FOCUS_CONTROLLED_ACTION);
    }

    public Expression getRootExpression() {
        return rootOp.getChildExpression();
    }

    public Expression getSelectExpression() {
        return selectOp.getChildExpression();
    }

    public void setRootExpression(Expression expr) {
        rootOp.setChildExpression(expr);
    }

    public void setSelectExpression(Expression expr) {
        selectOp.setChildExpression(expr);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(rootOp, selectOp);
    }

    @Override
    public int getInstructionNameCode() {
        return 265;
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // The root is checked against the outer context, but the select is checked with the root's
        // item type as its context item, matching how processLeavingTail sets the focus at run
        // time.
        rootOp.typeCheck(visitor, contextInfo);
        ContextItemStaticInfo selectInfo =
                new ContextItemStaticInfo(getRootExpression().getItemType(), false);
        selectOp.typeCheck(visitor, selectInfo);
        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);
        RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "saxon:tabulate-maps/root", 0);
        // Maps and arrays are both function items, so this static type admits both kinds of root
        // while rejecting nodes and atomic values.
        SequenceType required = SequenceType.FUNCTION_ITEM_SEQUENCE;
        setRootExpression(tc.staticTypeCheck(getRootExpression(), required, role, visitor));
        required = MapType.SEQUENCE_OF_MAPS;
        role = new RoleDiagnostic(RoleDiagnostic.INSTRUCTION, "saxon:tabulate-maps/select", 0);
        setSelectExpression(tc.staticTypeCheck(getSelectExpression(), required, role, visitor));
        return this;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        TabulateMaps exp = new TabulateMaps(getRootExpression().copy(rebindings), getSelectExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    @Override
    public ItemType getItemType() {
        // Every item appended in processRootItem is a MapItem, so the static type is a map
        // whatever the root type is.
        return MapType.ANY_MAP_TYPE;
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        SequenceIterator<Function> rootIterator = (SequenceIterator<Function>) getRootExpression().iterate(context);
        MappingFunction<Function, Function> mapper = item -> SingletonIterator.makeIterator(WithPedigree.makeRootWithPedigree(item));
        SequenceIterator<Function> mappedRootIterator = new MappingIterator<>(rootIterator, mapper);
        XPathContext minorContext = context.newMinorContext();
        // Tracking the focus makes each root the context item of minorContext; the select
        // expression in processRootItem relies on this and must be evaluated inside this loop.
        FocusIterator<?> trackingIterator = minorContext.trackFocus(mappedRootIterator);

        Item root;
        while ((root = trackingIterator.next()) != null) {
            processRootItem(root, minorContext);
        }
        return null;
    }

    private void processRootItem(Item root, XPathContext minorContext) throws XPathException {
        // The select is iterated in minorContext, whose context item is the current root, so its
        // selections are relative to that tree.
        FocusIterator selectIterator = new FocusTrackingIterator<>(getSelectExpression().iterate(minorContext));
        Item selected;
        while ((selected = selectIterator.next()) != null) {
            if (!(selected instanceof PedigreeMapItem)) {
                if (selected instanceof MapItem) {
                    throw new XPathException("saxon:tabulate: selected item is a map with no pedigree", "SXTM0001");
                } else {
                    throw new XPathException("saxon:tabulate: selected item is not a map", "SXTM0001");
                }
            }
            MapItem selectedMap = (MapItem)selected;
            Pedigree pedigree = ((PedigreeValue)selected).getPedigree();
            PedigreeValue parent = pedigree.getContainer();

            int level = 0;
            // Keys are prepended while climbing from the selected map towards the root, so the
            // list ends up in root-to-leaf order. For example, a root key "items" leading to an
            // array whose first member holds the selected map gives ["items", 1].
            List<AtomicValue> keys = new LinkedList<>();
            while (parent != null) {
                level++;
                Item latestParent = (Item)parent;

                if (latestParent instanceof ArrayItem) {
                    // Pedigree indexes are zero-based, while XPath array positions start at 1, so
                    // index 0 is recorded as 1.
                    keys.add(0, new Int64Value(pedigree.getIndex()+1));
                } else if (latestParent instanceof MapItem) {
                    keys.add(0, pedigree.getKey());
                    for (Iterator<KeyValuePair> kvpi = ((MapItem) latestParent).keyValuePairs().iterator();
                        kvpi.hasNext(); ) {
                        KeyValuePair kvp = kvpi.next();
                        AtomicValue k = kvp.key;
                        // This entry is the one leading down to the selected map or one of its
                        // ancestors, so it is not copied into the row.
                        if (k.isIdentical(pedigree.getKey())) {
                            continue;
                        }
                        // Collisions are tested against the map as extended so far, so an entry
                        // from a nearer ancestor keeps the plain key and more distant ancestors
                        // get suffixes. For example, with the selected map {a:1}, a parent {a:2}
                        // and a grandparent {a:3}, the result holds a=1, a1=2 and a2=3.
                        GroundedValue value = selectedMap.get(k);
                        if (value == null) {
                            selectedMap = selectedMap.addEntry(k, kvp.value);
                        } else {
                            // Only string keys are renamed; a clashing key of any other type is
                            // not copied at all.
                            if (k instanceof StringValue) {
                                // Find an unused key by appending a numeric suffix to the original key
                                String base = k.getStringValue();
                                // Suffixes are tried from 1 upwards, and the first key absent from
                                // the map is used.
                                for (int suffix = 1; suffix < Integer.MAX_VALUE; suffix++) {
                                    String ks = base + suffix;
                                    StringValue sv = new StringValue(ks);
                                    if (selectedMap.get(sv) == null) {
                                        selectedMap = selectedMap.addEntry(sv, kvp.value);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    assert(false);
                }
                pedigree = parent.getPedigree();
                parent = pedigree.getContainer();
            }
            String keysKey = "_keys";
            // The underscores grow until a free key is found, so a map that already has "_keys"
            // gets "_keys_" and one with both gets "_keys__".
            while (selectedMap.get(new StringValue(keysKey)) != null) {
                keysKey += "_";
            }

            // The key list is copied into an ArrayList to match the List type the array
            // constructor takes; each atomic key becomes one array member.
            List<GroundedValue<?>> copy = new ArrayList<>(keys);
            selectedMap = selectedMap.addEntry(new StringValue(keysKey), new SimpleArrayItem(copy));

            // Each extended map is written as soon as it is built, rather than being collected per
            // root.
            minorContext.getReceiver().append(selectedMap);
        }
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("tabulate", this);
        getRootExpression().export(out);
        getSelectExpression().export(out);
        out.endElement();
    }

}
