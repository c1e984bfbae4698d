package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.stream.StreamableUserFunction;
import com.welromex.ee.trans.ModeEE;
import com.welromex.ee.trans.TokenMatchOperand;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.CopyOf;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.OptimizerOptions;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.functions.ContainsToken;
import net.sf.saxon.functions.Doc;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * The optimizer used when the schema-aware features are licensed. Beyond the host's rewrites it
 * indexes filters over variables (<code>$v[@a = $x]</code>), turns choices on one value into switch
 * expressions, lifts context-free subexpressions into global variables, and generates byte code,
 * each only where the corresponding optimizer option is set. It also prepares streaming: the argument
 * of saxon:stream() and the bodies of streamable stylesheet functions.
 */
public class OptimizerEE extends Optimizer {

    /**
     * Create the optimizer
     *
     * @param config the configuration
     */
    public OptimizerEE(EnterpriseConfiguration config) {
        super(config);
    }

    /**
     * Say whether a filter predicate can be evaluated by indexing the filtered sequence: it must be an
     * equality comparison one of whose operands depends on the focus (but not on position or size) and
     * the other not at all.
     *
     * @param filter the predicate
     * @return 1 if the first operand is the one to index, -1 if the second is, 0 if it is not indexable
     */
    @Override
    public int isIndexableFilter(Expression filter) {
        if (!(filter instanceof ComparisonExpression)
                || ((ComparisonExpression) filter).getSingletonOperator() != Token.FEQ) {
            return 0;
        }
        Expression lhs = ((ComparisonExpression) filter).getLhsExpression();
        Expression rhs = ((ComparisonExpression) filter).getRhsExpression();
        if (isIndexKey(lhs) && !ExpressionTool.dependsOnFocus(rhs)) {
            return 1;
        } else if (isIndexKey(rhs) && !ExpressionTool.dependsOnFocus(lhs)) {
            return -1;
        }
        return 0;
    }

    private static boolean isIndexKey(Expression exp) {
        return ExpressionTool.dependsOnFocus(exp)
                && (exp.getDependencies() & (StaticProperty.DEPENDS_ON_POSITION | StaticProperty.DEPENDS_ON_LAST)) == 0;
    }

    /**
     * Replace a filter over a variable by an indexed filter
     */
    @Override
    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor,
                                       boolean indexFirstOperand, boolean contextIsDoc) {
        if (!isOptionSet(OptimizerOptions.INDEX_VARIABLES)
                || !(f.getBase() instanceof VariableReference)
                || !(f.getFilter() instanceof ComparisonExpression)) {
            return f;
        }
        IndexedFilterExpression ife = new IndexedFilterExpression(
                (VariableReference) f.getBase(), (ComparisonExpression) f.getFilter(), indexFirstOperand);
        ExpressionTool.copyLocationInfo(f, ife);
        trace("Created indexed filter", ife);
        return ife;
    }

    /**
     * Hold the value of an indexed variable in a form that can be searched by key
     */
    @Override
    public <T extends Item<?>> GroundedValue<T> makeIndexedValue(SequenceIterator<? extends T> iter)
            throws XPathException {
        return SearchableValue.makeSearchableValue(iter);
    }

    /**
     * Replace a choice whose conditions all compare one singleton expression with constants by a switch
     * expression that finds the branch by a hash lookup
     */
    @Override
    public Expression trySwitch(Choose choose, ExpressionVisitor visitor) {
        if (!isOptionSet(OptimizerOptions.SWITCH)) {
            return choose;
        }
        SwitchExpression.SwitchCaseInfo info = new SwitchExpression.SwitchCaseInfo();
        int n = choose.getNumberOfConditions();
        for (int i = 0; i < n; i++) {
            Expression condition = choose.getCondition(i);
            if (i == n - 1 && i > 0 && Literal.isConstantBoolean(condition, true)) {
                info.defaultAction = choose.getAction(i);
            } else if (!addCase(condition, choose.getAction(i), info)) {
                return choose;
            }
        }
        if (info.values.size() < 2 || !isSingleton(info.commonlhs, info.commontype)) {
            return choose;
        }
        if (info.defaultAction == null) {
            info.defaultAction = Literal.makeEmptySequence();
        }
        if (info.collation == null) {
            info.collation = CodepointCollator.getInstance();
        }
        if (!info.makeIndex()) {
            return choose;
        }
        SwitchExpression switchExp = new SwitchExpression(info);
        switchExp.setInstruction(choose.isInstruction());
        ExpressionTool.copyLocationInfo(choose, switchExp);
        trace("Created switch expression", switchExp);
        return switchExp;
    }

    private static boolean addCase(Expression condition, Expression action, SwitchExpression.SwitchCaseInfo info) {
        if (condition instanceof OrExpression) {
            return addCase(((OrExpression) condition).getLhsExpression(), action, info)
                    && addCase(((OrExpression) condition).getRhsExpression(), action, info);
        }
        if (!(condition instanceof ComparisonExpression)
                || ((ComparisonExpression) condition).getSingletonOperator() != Token.FEQ) {
            return false;
        }
        ComparisonExpression comparison = (ComparisonExpression) condition;
        Expression subject = comparison.getLhsExpression();
        Expression constant = comparison.getRhsExpression();
        if (subject instanceof Literal) {
            subject = comparison.getRhsExpression();
            constant = comparison.getLhsExpression();
        }
        if (!(constant instanceof Literal) || subject instanceof Literal) {
            return false;
        }
        if (info.commonlhs == null) {
            info.commonlhs = subject;
        } else if (!info.commonlhs.isEqual(subject)) {
            return false;
        }
        if (comparison.getAtomicComparer() != null && comparison.getAtomicComparer().getCollator() != null) {
            if (info.collation == null) {
                info.collation = comparison.getAtomicComparer().getCollator();
            } else if (info.collation != comparison.getAtomicComparer().getCollator()) {
                return false;
            }
        }
        GroundedValue<?> values = ((Literal) constant).getValue();
        for (int i = 0; i < values.getLength(); i++) {
            Item<?> value = values.itemAt(i);
            BuiltInAtomicType type;
            if (value instanceof IntegerValue) {
                type = BuiltInAtomicType.INTEGER;
            } else if (value instanceof StringValue && ((StringValue) value).getItemType() == BuiltInAtomicType.STRING) {
                type = BuiltInAtomicType.STRING;
            } else {
                return false;
            }
            if (info.commontype == null) {
                info.commontype = type;
            } else if (info.commontype != type) {
                return false;
            }
            info.values.add((AtomicValue) value);
            info.actions.add(action);
        }
        return true;
    }

    private boolean isSingleton(Expression subject, BuiltInAtomicType commonType) {
        if (subject == null || subject.getCardinality() != StaticProperty.EXACTLY_ONE) {
            return false;
        }
        ItemType type = subject.getItemType();
        return getConfiguration().getTypeHierarchy().isSubType(type, commonType);
    }

    /**
     * Turn the argument of saxon:stream(), a path whose first step is a call on doc(), into the
     * instruction the configuration makes for xsl:source-document streamable="yes": it streams the
     * document and returns copies of the nodes that the rest of the path selects
     *
     * @return the instruction, or null if the argument does not have that form
     */
    @Override
    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor, ContextItemStaticInfo cisi, Expression select)
            throws XPathException {
        if (!(select instanceof SlashExpression) || !((SlashExpression) select).getFirstStep().isCallOn(Doc.class)) {
            return null;
        }
        SlashExpression path = (SlashExpression) select;
        CopyOf body = new CopyOf(path.getRemainingSteps(), true, Validation.PRESERVE, null, false);
        ExpressionTool.copyLocationInfo(select, body);
        body.setRetainedStaticContext(select.getRetainedStaticContext());
        return getConfiguration().makeStreamInstruction(((SystemFunctionCall) path.getFirstStep()).getArg(0), body,
                true, new ParseOptions(getConfiguration().getParseOptions()),
                select.getRetainedStaticContext().getPackageData(), select.getLocation(), select.getRetainedStaticContext());
    }

    /**
     * Check that the body of a stylesheet function declared streamable keeps the rules of its
     * streamability category, and invert it for streamed calls
     *
     * @throws XPathException (XTSE3430) if the body is not streamable as declared
     */
    @Override
    public void assessFunctionStreamability(XSLFunction reporter, UserFunction compiledFunction) throws XPathException {
        if (compiledFunction instanceof StreamableUserFunction) {
            ((StreamableUserFunction) compiledFunction).makeInversion();
        }
    }

    /**
     * Lift subexpressions that depend on nothing from the dynamic context into global variables
     */
    @Override
    public Expression promoteExpressionsToGlobal(Expression body, GlobalVariableManager gvm, ExpressionVisitor visitor)
            throws XPathException {
        if (gvm == null || !isOptionSet(OptimizerOptions.EXTRACT_GLOBALS)) {
            return body;
        }
        return new GlobalExtractor(body, gvm, visitor).extractGlobals();
    }

    /**
     * Compile an expression to byte code now
     *
     * @return the compiled expression, or null if it could not be compiled (it then stays interpreted)
     */
    @Override
    public Expression compileToByteCode(ICompilerService compilerService, Expression expr, String objectName,
                                        int evaluationMethods) {
        return ((CompilerService) compilerService).compileToByteCode(expr, objectName, evaluationMethods);
    }

    /**
     * Wrap an expression so that it is compiled to byte code once it has been evaluated often enough
     */
    @Override
    public Expression makeByteCodeCandidate(ExpressionOwner owner, Expression expr, String objectName,
                                            int requiredEvaluationModes) {
        if (expr instanceof ByteCodeCandidate) {
            return expr;
        }
        ByteCodeCandidate candidate = new ByteCodeCandidate(owner, expr, objectName, requiredEvaluationModes);
        candidate.setCountDown(getConfiguration().getCountDown());
        if (getConfiguration().getBooleanProperty(Feature.MONITOR_HOT_SPOT_BYTE_CODE)) {
            candidate.setByteCodeMonitor(((EnterpriseConfiguration) getConfiguration()).obtainByteCodeMonitor());
        }
        ExpressionTool.copyLocationInfo(expr, candidate);
        return candidate;
    }

    /**
     * Make the actions of the for-expressions within an expression into byte code candidates, so that
     * the loop bodies that are run most are compiled first
     */
    @Override
    public void injectByteCodeCandidates(Expression exp) throws XPathException {
        for (Operand o : exp.operands()) {
            Expression child = o.getChildExpression();
            injectByteCodeCandidates(child);
            if (exp instanceof ForExpression && child == ((ForExpression) exp).getAction()
                    && !(child instanceof Literal) && !(child instanceof ByteCodeCandidate)) {
                o.setChildExpression(makeByteCodeCandidate(o, child, child.getExpressionName(), 6));
            }
        }
    }

    /**
     * Find the precondition of a template rule whose match pattern has a predicate
     * <code>contains-token(X, 'literal')</code> under the codepoint collation, X depending only on the
     * matched item: the rule can match an item only if the hash of the trimmed literal is among the token
     * hashes of X, so the mode can reject it without evaluating the pattern. Only when the rule-set option
     * is set.
     *
     * @param pattern the match pattern of the rule
     * @return the precondition, or null if the rule has none
     */
    public ModeEE.TokenPrecondition makeRulePrecondition(Pattern pattern) {
        if (!isOptionSet(OptimizerOptions.RULE_SET)) {
            return null;
        }
        for (Pattern p = pattern; p instanceof BasePatternWithPredicate; p = ((BasePatternWithPredicate) p).getBasePattern()) {
            Expression predicate = ((BasePatternWithPredicate) p).getPredicate();
            if (predicate instanceof SystemFunctionCall
                    && ((SystemFunctionCall) predicate).getTargetFunction() instanceof ContainsToken) {
                SystemFunctionCall call = (SystemFunctionCall) predicate;
                Expression operand = call.getArg(0);
                if (call.getArity() == 2 && call.getArg(1) instanceof StringLiteral
                        && ((ContainsToken) call.getTargetFunction()).getStringCollator() instanceof CodepointCollator
                        && (operand.getDependencies() & ~(StaticProperty.DEPENDS_ON_CONTEXT_ITEM
                                | StaticProperty.DEPENDS_ON_CONTEXT_DOCUMENT)) == 0) {
                    String token = Whitespace.trim(((StringLiteral) call.getArg(1)).getStringValue());
                    return new ModeEE.TokenPrecondition(new TokenMatchOperand(operand),
                            CodepointCollator.getInstance().getCollationKey(token).hashCode());
                }
            }
        }
        return null;
    }
}
