package com.welromex.ee.optim;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.Token;

/**
 * The general comparison (<code>=</code>, <code>!=</code>, <code>&lt;</code> ...) built by the
 * optimizer when it rewrites other expressions, for example when an indexed filter falls back to a
 * plain filter. It has the XPath 2.0 and later semantics of the host's comparison.
 */
public class GeneralComparisonEE extends GeneralComparison20 {

    /**
     * Create the comparison
     *
     * @param p0 the first operand
     * @param op the operator, as a token such as {@link Token#EQUALS}
     * @param p1 the second operand
     */
    public GeneralComparisonEE(Expression p0, int op, Expression p1) {
        super(p0, op, p1);
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        GeneralComparisonEE gc = new GeneralComparisonEE(getLhsExpression().copy(rebindings), operator,
                getRhsExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, gc);
        gc.comparer = comparer;
        gc.singletonOperator = singletonOperator;
        gc.needsRuntimeCheck = needsRuntimeCheck;
        gc.comparisonCardinality = comparisonCardinality;
        return gc;
    }

    @Override
    protected GeneralComparison getInverseComparison() {
        GeneralComparisonEE gc = new GeneralComparisonEE(getRhsExpression(), Token.inverse(operator),
                getLhsExpression());
        gc.setRetainedStaticContext(getRetainedStaticContext());
        return gc;
    }
}
