package com.welromex.ee.optim;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;

/**
 * Indexed filter expression: base-expr[use-expr=search-expr] evaluated using SearchableValue
 */

public final class IndexedFilterExpression extends Expression {

    /**
     * useOp is evaluated with each base item as the context item, and searchOp is evaluated
     * against the outer focus.
     */
    Operand baseOp;
    Operand useOp;
    Operand searchOp;
    AtomicComparer comparer;
    boolean convertUntypedToOther;

    /**
     * Construct an IndexedFilterExpression
     * @param start      A VariableReference to a VariableBinding for the base expression
     * @param filter     The data needed to do the search
     * @param indexFirstOperand true if the LHS is the use expression (the one indexed), false if it's the RHS
     */

    public IndexedFilterExpression(
            VariableReference start,
            /*@NotNull*/ ComparisonExpression filter,
            boolean indexFirstOperand) {
        baseOp = new Operand(this, start, OperandRole.FOCUS_CONTROLLING_SELECT);
        if (indexFirstOperand) {
            useOp = new Operand(this, filter.getLhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getRhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        } else {
            useOp = new Operand(this, filter.getRhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getLhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        }
        comparer = filter.getAtomicComparer();
        convertUntypedToOther = filter.convertsUntypedToOther();
        // Marks the global as indexed so that its stored value can later be replaced by a
        // searchable form.
        if (start.getBinding() instanceof GlobalVariable && !((GlobalVariable) start.getBinding()).isIndexedVariable()) {
            ((GlobalVariable) start.getBinding()).setIndexedVariable();
        }
    }

    /**
     * Create an IndexedFilterExpression
     *
     * @param base             an expression returning the items--typically but not always a variable reference--to be filtered
     * @param use              an expression returning the key values to be tested
     * @param search           an expression returning the values being sought
     * @param comparer         a comparer to reconcile different types of values
     * @param convertUntypedToOther whether untyped atomic values should be converted to the type of the other operand
     */

    public IndexedFilterExpression(
            Expression base, Expression use, Expression search,
            /*@NotNull*/ AtomicComparer comparer, boolean convertUntypedToOther) {
        baseOp = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        useOp = new Operand(this, use, FilterExpression.FILTER_PREDICATE);
        searchOp = new Operand(this, search, OperandRole.ATOMIC_SEQUENCE);
        this.comparer = comparer;
        this.convertUntypedToOther = convertUntypedToOther;
    }

    public Iterable<Operand> operands() {
        return operandList(baseOp, useOp, searchOp);
    }

    /**
     * Get the static item type of the expression
     *
     * @return the static item type of the expression. in this case it's the item type of the base
     * expression
     */

    /*@NotNull*/
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    /**
     * Get the base expression
     *
     * @return the base expression whose results are filtered by the predicate
     */

    public Expression getBaseExpression() {
        return baseOp.getChildExpression();
    }

    /**
     * Get the "use" expression
     *
     * @return the predicate used to filter the base expression
     */

    public Expression getUseExpression() {
        return useOp.getChildExpression();
    }

    /**
     * Get the "search" expression
     *
     * @return the expression returning the values being sought
     */

    public Expression getSearchExpression() {
        return searchOp.getChildExpression();
    }


    public boolean isConvertUntypedToOther() {
        return convertUntypedToOther;
    }

    public AtomicComparer getComparer() {
        return comparer;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        baseOp.typeCheck(visitor, contextInfo);
        ItemType type = getBaseExpression().getItemType();
        // The use expression is checked with the base item type as its context, because it is
        // evaluated once for each base item.
        ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
        useOp.typeCheck(visitor, cisi);
        searchOp.typeCheck(visitor, contextInfo);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // Only a variable base has a value that can be indexed once and cached, so any other base
        // is rewritten as a plain filter.
        if (!(getBaseExpression() instanceof VariableReference)) {
            // The search expression needs the outer focus, but inside the filter predicate the
            // focus is the base item. Binding the value to a let first keeps its original meaning.
            if (ExpressionTool.dependsOnFocus(getSearchExpression())) {
                // get the search (RHS) expression into a let variable
                // $vv := search-expr, then let $vv return base[use-expr = $vv]
                LetExpression let = new LetExpression();
                let.setVariableQName(new StructuredQName("vv", NamespaceConstant.SAXON_GENERATED_VARIABLE, "vv" + computeHashCode()));
                let.setSequence(getSearchExpression());
                let.setRequiredType(getSearchExpression().getStaticType());
                // The value 6 is passed straight through as the comparison operator code.
                Expression filter = new GeneralComparisonEE(getUseExpression(), 6, new LocalVariableReference(let));
                filter = filter.typeCheck(visitor, contextItemType);
                let.setAction(new FilterExpression(getBaseExpression(), filter));
                ExpressionTool.copyLocationInfo(this, let);
                return let.optimize(visitor, contextItemType);
            } else {
                // rewrite as base[use-expr = search-value]
                Expression filter = new GeneralComparisonEE(getUseExpression(), 6, getSearchExpression());
                ItemType type = getBaseExpression().getItemType();
                ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
                filter = filter.typeCheck(visitor, cisi);
                Expression e2 = new FilterExpression(getBaseExpression(), filter);
                return e2.optimize(visitor, contextItemType);
            }
        }
        return this;
    }



    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     * @param rebindings
     */

    /*@NotNull*/
    public Expression copy(RebindingMap rebindings) {
        IndexedFilterExpression ife = new IndexedFilterExpression(
                getBaseExpression().copy(rebindings), getUseExpression().copy(rebindings),
                getSearchExpression().copy(rebindings), comparer, convertUntypedToOther);
        ExpressionTool.copyLocationInfo(this, ife);
        return ife;
    }


    /**
     * Determine the static cardinality. This is always zero or more.
     */

    public int computeCardinality() {
        // Any number of base items can match, including none.
        return StaticProperty.ALLOWS_ZERO_OR_MORE
                | StaticProperty.ALLOWS_ONE
                | StaticProperty.ALLOWS_MANY;
    }

    /**
     * Compute the static properties of this expression (other than its type). The result is
     * bit-signficant. These properties are used for optimizations. In general, if
     * property bit is set, it is true, but if it is unset, the value is unknown.
     */

    public int computeSpecialProperties() {
        return getBaseExpression().getSpecialProperties();
    }

    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        PathMap.PathMapNodeSet target = getBaseExpression().addToPathMap(pathMap, pathMapNodeSet);
        getUseExpression().addToPathMap(pathMap, target);
        getSearchExpression().addToPathMap(pathMap, pathMapNodeSet);
        return target;
    }

    /**
     * Test whether this expression is equal to another expression. The result of the method is undefined
     * if the expression type is not supported, so the implementation should always return false when in doubt.
     */

    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression) other;
            return getBaseExpression().isEqual(f.getBaseExpression()) &&
                    getUseExpression().isEqual(f.getUseExpression()) &&
                    getSearchExpression().isEqual(f.getSearchExpression()) &&
                    comparer.equals(f.comparer) &&
                    convertUntypedToOther == f.convertUntypedToOther;
        }
        return false;
    }

    /**
     * get HashCode for comparing two expressions.
     */

    public int computeHashCode() {
        // Because + binds tighter than ^, this is (name hash + base hash) ^ use hash ^ search
        // hash.
        return "IndexedFilterExpression".hashCode() + getBaseExpression().hashCode() ^ getUseExpression().hashCode() ^ getSearchExpression().hashCode();
    }

    /**
     * Iterate over the results of the expression
     */

    /*@NotNull*/
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {

        SearchableValue indexedValue;
        Expression baseExp = getBaseExpression();
        if (baseExp instanceof VariableReference) {
            Sequence<?> base = ((VariableReference)baseExp).evaluateVariable(context);
            // An empty base gives an empty result without building an index and without evaluating
            // the search expression.
            if (base instanceof EmptySequence) {
                return EmptyIterator.emptyIterator();
            }
            if (base instanceof SearchableValue) {
                indexedValue = (SearchableValue)base;
            } else {
                indexedValue = SearchableValue.makeSearchableValue(base.iterate());
                Binding binding = ((VariableReference) baseExp).getBinding();
                // Replace the variable's value by the searchable version
                if (binding instanceof LocalBinding) {
                    context.setLocalVariable(((LocalBinding) binding).getLocalSlotNumber(), indexedValue);
                } else if (binding instanceof GlobalVariable){
                    context.getController().getBindery(((GlobalVariable)binding).getPackageData()).setGlobalVariable((GlobalVariable)binding, indexedValue);
                }
            }
        } else {
            // we don't expect this case to arise, given the optimize() method rewrites it as a filter
            SequenceIterator<?> iter = baseExp.iterate(context);
            indexedValue = SearchableValue.makeSearchableValue(iter);
        }
        // An index with no items cannot match anything, so the search expression is never
        // evaluated.
        if (indexedValue.getLength() == 0) {
            return EmptyIterator.emptyIterator();
        }
        // find the items that match
        AtomicComparer comparer = this.comparer.provideContext(context);

        SequenceIterator<? extends AtomicValue> values =
                (SequenceIterator<? extends AtomicValue>) getSearchExpression().iterate(context);
        // The value false for firstOnly asks for every match, not only the first.
        return indexedValue.findItems(getUseExpression(), values, convertUntypedToOther, false, comparer, context);
    }

    /**
     * Determine which aspects of the context the expression depends on. The result is
     * a bitwise-or of several of the constants XPathContext.VARIABLES and so on.
     */

    public int computeDependencies() {
        int baseDependencies = getBaseExpression().getDependencies();
        int otherDependencies = getUseExpression().getDependencies();
        // Masking with 0x3e1 keeps only some dependency bits from the use expression.
        // Focus-related bits are dropped because the base, not the outer context, supplies the
        // focus for use.
        return baseDependencies | (otherDependencies & 0x3e1) | getSearchExpression().getDependencies();
    }


    /**
     * Get the name of this instruction for diagnostic and tracing purposes
     */

    public String getExpressionName() {
        return "indexedFilter";
    }


    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("indexedFilter2", this);
        out.emitAttribute("comp", comparer.save());
        if (convertUntypedToOther) {
            out.emitAttribute("flags", "u");
        }
        out.setChildRole("base");
        getBaseExpression().export(out);
        out.setChildRole("use");
        getUseExpression().export(out);
        out.setChildRole("search");
        getSearchExpression().export(out);
        out.endElement();
    }

    /**
     * The toString() method for an expression attempts to give a representation of the expression
     * in an XPath-like form, but there is no guarantee that the syntax will actually be true XPath.
     * In the case of XSLT instructions, the toString() method gives an abstracted view of the syntax
     */

    public String toShortString() {
        return getBaseExpression().toShortString() + "[(:indexed:)" + getUseExpression().toShortString() +
                "=" + getSearchExpression().toShortString() + "]";
    }


}
