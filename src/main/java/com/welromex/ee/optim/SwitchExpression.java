package com.welromex.ee.optim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.ConditionalInstruction;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TailCallReturner;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.NoDynamicContextException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.SequenceType;

/**
 * A switch expression is used in place of a choose expression or nested conditional where each
 * condition compares a common subject expression with a constant value. The action is selected by
 * looking up the value of the subject expression in a map; if no entry matches, the default action
 * is evaluated.
 * <p>
 * Where several cases lead to the same action, the action is held only once and shared by those cases.
 * <p>
 * The map keys are match keys derived from the constant values using the switch collation; the
 * original constant values are retained for export.
 */

public class SwitchExpression extends Expression implements TailCallReturner, ConditionalInstruction {

    private Operand subjectOp;
    private List<Operand> actions;
    /**
     * Maps the match key of each case value to an index in actions; several keys can share one
     * index.
     */
    private Map<AtomicMatchKey, Integer> map;
    /**
     * Keeps the constant value behind each match key, because the key alone cannot be exported.
     */
    private Map<AtomicMatchKey, AtomicValue> originalValues;
    private Operand defaultActionOp;
    private boolean isInstruction;
    private StringCollator collation;

    /**
     * This operand role is used to identify the subject expression whose value is looked up in the map.
     */

    public final static OperandRole SUBJECT = new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_ATOMIC);

    public SwitchExpression(SwitchCaseInfo switchCaseInfo) {
        originalValues = switchCaseInfo.originalValues;
        subjectOp = new Operand(this, switchCaseInfo.commonlhs, SUBJECT);
        // Only the first entry in actions may point at a given expression. The test uses identity,
        // so equal but separate expressions stay separate.
        map = new HashMap<>(switchCaseInfo.index.size());
        actions = new ArrayList<>(switchCaseInfo.index.size());
        for (Map.Entry<AtomicMatchKey, Expression> entry : switchCaseInfo.index.entrySet()) {
            AtomicMatchKey key = entry.getKey();
            Expression action = entry.getValue();
            int actionNumber = -1;
            for (int i = 0; i < actions.size(); i++) {
                // This is a linear scan, making construction quadratic in the number of distinct
                // actions.
                if (actions.get(i).getChildExpression() == action) {
                    actionNumber = i;
                }
            }
            if (actionNumber == -1) {
                actionNumber = actions.size();
                actions.add(new Operand(this, action, Choose.CHOICE_ACTION));
            }
            // The Integer index stays valid only as long as actions is never reordered.
            map.put(entry.getKey(), actionNumber);
        }
        this.defaultActionOp = new Operand(this, switchCaseInfo.defaultAction, Choose.CHOICE_ACTION);
        this.collation = switchCaseInfo.collation;
    }

    /**
     * The case map is copied, but the action positions are kept, so the indices in cases still
     * point at the right copies.
     */
    private SwitchExpression(Expression commonlhs, Map<AtomicMatchKey, Integer> cases, List<Operand> actions, Expression otherwise, StringCollator collation, RebindingMap rebindings) {
        this.subjectOp = new Operand(this, commonlhs, SUBJECT);
        this.map = new HashMap<>(cases);
        this.actions = new ArrayList<>(actions.size());
        for (Operand action : actions) {
            // Each action is copied with the caller's RebindingMap, so rebound variables reach it.
            this.actions.add(new Operand(this, action.getChildExpression().copy(rebindings), OperandRole.SAME_FOCUS_ACTION));
        }
        this.defaultActionOp = new Operand(this, otherwise, OperandRole.SAME_FOCUS_ACTION);
        this.collation = collation;
    }

    public void setInstruction(boolean inst) {
        isInstruction = inst;
    }

    public boolean isInstruction() {
        return isInstruction;
    }

    public Expression getSubjectExpression() {
        return subjectOp.getChildExpression();
    }

    public Map<AtomicMatchKey, Integer> getCaseMap() {
        return map;
    }

    public Expression getOtherwiseExpression() {
        return defaultActionOp.getChildExpression();
    }

    public Operand getAction(int index) {
        return actions.get(index);
    }

    public List<Operand> getActions() {
        return actions;
    }

    public Operand getOtherwiseOperand() {
        return defaultActionOp;
    }

    @Override
    public Iterable<Operand> operands() {
        List<Operand> list = new ArrayList<>();
        // The order is subject, default, then actions, so actions only start at position 2 of this
        // list.
        list.add(subjectOp);
        list.add(defaultActionOp);
        list.addAll(actions);
        return list;
    }

    public StringCollator getCollation() {
        return collation;
    }


    @Override
    protected int computeCardinality() {
        // Starts from the default's cardinality, because the default can always be chosen; the
        // loop stops early once the result is already zero-or-more.
        int card = getOtherwiseExpression().getCardinality();
        for (Operand action : actions) {
            card = Cardinality.union(card, action.getChildExpression().getCardinality());
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    /**
     * Common subexpressions must not be extracted from a switch expression.
     *
     * @return false
     */

    @Override
    public boolean allowExtractingCommonSubexpressions() {
        return false;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        SwitchExpression result = new SwitchExpression(
                getSubjectExpression().copy(rebindings),
                this.map,
                this.actions,
                getOtherwiseExpression().copy(rebindings),
                this.collation,
                rebindings);
        // The map of original values is shared with the copy, not duplicated.
        result.originalValues = this.originalValues;
        return result;
    }

    /**
     * Export the expression. Each case is written with its original constant value and its action,
     * followed by the default action.
     */

    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("switch", this);
        // The codepoint collation is left out of the export and is assumed as the default when
        // this is read back; the check is by identity.
        if (collation != CodepointCollator.getInstance()) {
            out.emitAttribute("coll", collation.getCollationURI());
        }
        out.setChildRole("value");
        getSubjectExpression().export(out);
        // Each case key is exported with its action, so an action shared by several keys is
        // written out once for each of them.
        for (AtomicMatchKey key : map.keySet()) {
            out.startElement("case", this);
            Literal.exportAtomicValue(originalValues.get(key), out);
            int selection = map.get(key);
            actions.get(selection).getChildExpression().export(out);
            out.endElement();
        }
        out.setChildRole("default");
        getOtherwiseExpression().export(out);
        out.endElement();
    }

    @Override
    public ItemType getItemType() {
        // The result type is the common supertype of the default and every action.
        ItemType type = getOtherwiseExpression().getItemType();
        Iterator<Operand> iter = actions.iterator();
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        while (iter.hasNext()) {
            Expression action = iter.next().getChildExpression();
            type = Type.getCommonSuperType(type, action.getItemType(), th);
        }
        return type;
    }

    @Override
    public Expression unordered(
            boolean retainAllNodes,
            boolean forStreaming) throws XPathException {
        for (Operand operand : actions) {
            Expression replacement = operand.getChildExpression().unordered(retainAllNodes, forStreaming);
            if (replacement != operand.getChildExpression()) {
                operand.setChildExpression(replacement);
            }
        }
        // The default action is always replaced, while an action is replaced only when the result
        // differs.
        defaultActionOp.setChildExpression(getOtherwiseExpression().unordered(retainAllNodes, forStreaming));
        return this;
    }


    /**
     * Evaluate as an Item.
     * <p>
     * This method should <i>only</i> be called if the results of the expression are known to
     * be a single item, or if the first item of the result is wanted. In cases where it is known
     * that the expression returns a singleton, this method will do the job more efficiently than
     * the <code>iterator</code>.
     *
     * @param context The context in which the expression is to be evaluated
     * @return the item that results from evaluating the expression; or null if the result of the
     * expression is an empty sequence.
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs during evaluation
     */
    public Item evaluateItem(XPathContext context) throws XPathException {
        // The subject has the role SINGLE_ATOMIC, so the cast is expected to hold; an empty
        // subject matches no case.
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().evaluateItem(context);  // fallthrough
        }
        // locate it
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            return getOtherwiseExpression().evaluateItem(context);
        } else {
            return actions.get(selection).getChildExpression().evaluateItem(context);
        }
    }

    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return getOtherwiseExpression().iterate(context);  // fallthrough
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            return getOtherwiseExpression().iterate(context);
        } else {
            return actions.get(selection).getChildExpression().iterate(context);
        }
    }

    public void process(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            getOtherwiseExpression().process(context);  // fallthrough
            return;
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            getOtherwiseExpression().process(context);
        } else {
            actions.get(selection).getChildExpression().process(context);
        }
    }

    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue) getSubjectExpression().evaluateItem(context);
        if (subjectValue == null) {
            return doTailCall(getOtherwiseExpression(), context); // fallthrough
        }
        AtomicMatchKey key = subjectValue.getXPathComparable(false, collation, context.getImplicitTimezone());
        Integer selection = map.get(key);
        if (selection == null) {
            return doTailCall(getOtherwiseExpression(), context);
        } else {
            return doTailCall(actions.get(selection).getChildExpression(), context);
        }
    }

    /**
     * Tail calls from an action are passed up to the caller; any other expression is run directly
     * and null means no pending call.
     */
    private TailCall doTailCall(Expression expr, XPathContext context) throws XPathException {
        if (expr instanceof TailCallReturner) {
            return ((TailCallReturner) expr).processLeavingTail(context);
        } else {
            expr.process(context);
            return null;
        }
    }

    @Override
    public int getImplementationMethod() {
        return EVALUATE_METHOD | ITERATE_METHOD | PROCESS_METHOD;
    }

    @Override
    public String getExpressionName() {
        return "switch";
    }

    public static class SwitchCaseInfo {

        /**
         * Keyed by match key; for duplicate keys only the first action and its value are kept.
         */
        public HashMap<AtomicMatchKey, Expression> index = new HashMap<>();
        public HashMap<AtomicMatchKey, AtomicValue> originalValues = new HashMap<>();
        public Expression commonlhs = null;
        public BuiltInAtomicType commontype = null;
        public StringCollator collation = null;
        /**
         * values and actions are parallel lists: the value at position i selects the action at the
         * same position.
         */
        public List<AtomicValue> values = new ArrayList<>();
        public List<Expression> actions = new ArrayList<>();
        public Expression defaultAction = null;

        /**
         * Build the index from the match key of each case value to its action. Where several cases
         * have the same key, the first one wins.
         *
         * @return false if some case value cannot be turned into a match key without a dynamic context,
         * true otherwise
         */

        public boolean makeIndex() {
            for (int i = 0; i < values.size(); i++) {
                AtomicValue value = values.get(i);
                Expression action = actions.get(i);
                try {
                    // Integer.MAX_VALUE stands for no implicit timezone, so values whose keys
                    // depend on the timezone make this throw and the switch is not built.
                    AtomicMatchKey key = value.getXPathComparable(false, collation, Integer.MAX_VALUE);
                    if (key == null) {
                        // no good
                        return false;
                    }
                    // If a later case has the same key, it is ignored, so the first occurring case
                    // wins, as in the conditional being replaced.
                    if (index.get(key) == null) {
                        index.put(key, action);
                        originalValues.put(key, value);
                    }
                } catch (NoDynamicContextException e) {
                    // no good
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    public String getStreamerName() {
        return "SwitchExpression";
    }
}
