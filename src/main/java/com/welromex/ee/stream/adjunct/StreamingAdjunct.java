package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamerMap;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingFeed;
import com.welromex.ee.stream.feed.CallableFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ConsumingOperand;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.functions.ContextItemAccessorFunction;
import net.sf.saxon.functions.IntegratedFunctionCall;
import net.sf.saxon.functions.Reverse;
import net.sf.saxon.om.Function;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;

/**
 * The StreamingAdjunct class is an Adjunct associated with specific Expression subclasses to provide
 * support for streaming requirements
 */
public class StreamingAdjunct {

    /**
     * Keyed by the name returned from Expression.getStreamerName(); each mapped class must have a
     * public no-argument constructor, because createStreamingAdjunct instantiates it reflectively.
     */
    private static Map<String, Class<? extends StreamingAdjunct>> adjunctMap = new HashMap<>(50);

    static {
        map("AdjacentTextNodeMerger", AdjacentTextNodeMergerAdjunct.class);
        map("ApplyImports", ApplyImportsAdjunct.class);
        map("ApplyTemplates", ApplyTemplatesAdjunct.class);
        map("ArrayBlock", ArrayBlockAdjunct.class);
        map("AtomicSequenceConverter", AtomicSequenceConverterAdjunct.class);
        map("Atomizer", AtomizerAdjunct.class);
        map("AxisExpression", AxisExpressionAdjunct.class);
        map("Block", BlockAdjunct.class);
        map("CallTemplate", CallTemplateAdjunct.class);
        map("CardinalityChecker", CardinalityCheckerAdjunct.class);
        map("Choose", ChooseAdjunct.class);
        map("ConditionalBlock", ConditionalBlockAdjunct.class);
        map("ContextItemExpr", ContextItemExprAdjunct.class);
        map("Copy", CopyAdjunct.class);
        map("CopyOf", CopyOfAdjunct.class);
        map("CurrentGroup", CurrentGroupStreamer.class);
        map("DocumentInstr", DocumentInstrAdjunct.class);
        // The key here is the adjunct class name, not the expression name; DocumentSorter
        // expressions are handled explicitly in createStreamingAdjunct, never via this map.
        map("DocumentSorterAdjunct", DocumentSorterAdjunct.class);
        map("ElementCreator", ElementCreatorAdjunct.class);
        map("EmptyTextNodeRemover", EmptyTextNodeRemoverAdjunct.class);
        map("FilterExpression", FilterExpressionAdjunct.class);
        map("FirstItemExpression", FirstItemExpressionAdjunct.class);
        map("ForEach", ForEachAdjunct.class);
        map("ForEachGroup", ForEachGroupAdjunct.class);
        map("ForExpression", ForExpressionAdjunct.class);
        map("Fork", ForkAdjunct.class);
        map("GeneralComparison", GeneralComparisonAdjunct.class);
        map("InstanceOf", InstanceOfAdjunct.class);
        map("IsLastExpr", IsLastExprAdjunct.class);
        map("ItemChecker", ItemCheckerAdjunct.class);
        map("Iterate", IterateAdjunct.class);
        map("Literal", LiteralAdjunct.class);
        map("MergeInstr", MergeInstrAdjunct.class);
        map("NextIteration", NextIterationAdjunct.class);
        map("NextMatch", NextMatchAdjunct.class);
        map("OnEmpty", OnEmptyAdjunct.class);
        map("OnNonEmpty", OnNonEmptyAdjunct.class);
        map("RootExpression", RootExpressionAdjunct.class);
        map("ResultDocument", ResultDocumentAdjunct.class);
        map("SequenceInstr", SequenceInstrAdjunct.class);
        map("SimpleNodeConstructor", SimpleNodeConstructorAdjunct.class);
        map("SingletonAtomizer", SingletonAtomizerAdjunct.class);
        // A path expression streams the same way as xsl:for-each, so it shares that adjunct.
        map("SlashExpression", ForEachAdjunct.class);
        map("SortExpression", SortExpressionAdjunct.class);
        map("SubscriptExpression", SubscriptExpressionAdjunct.class);
        map("SwitchExpression", SwitchAdjunct.class);
        map("TailExpression", TailExpressionAdjunct.class);
        map("TraceExpr", TraceExprAdjunct.class);
        map("TryCatch", TryCatchAdjunct.class);
        map("UseAttributeSet", UseAttributeSetAdjunct.class);
        map("VariableReference", VariableReferenceAdjunct.class);
        map("VennExpression", VennExpressionAdjunct.class);
        map("WherePopulated", WherePopulatedAdjunct.class);
    }

    private static void map(String name, Class<? extends StreamingAdjunct> adjunctClass) {
        adjunctMap.put(name, adjunctClass);
    }

    private Configuration config;
    private Expression expression;

    /**
     * Static factory method to create a streaming adjunct for an expression
     * @param config the Saxon configuration
     * @param exp the expression requiring the adjunct
     * @return the streaming adjunct, bound to the configuration and the expression
     */
    public static StreamingAdjunct makeStreamingAdjunct(Configuration config, Expression exp) {
        // The factory may return a shared instance (for example from StreamerMap or an integrated
        // function), so the configuration and expression are bound afterwards rather than in a
        // constructor.
        StreamingAdjunct adj = createStreamingAdjunct(config, exp);
        adj.setConfiguration(config);
        adj.setExpression(exp);
        return adj;
    }
    /**
     * Chooses the adjunct class for an expression. Special cases are tested in order before the
     * generic map lookup; any expression with no streamer name and no special case gets the base
     * adjunct, which applies the general streamability rules.
     */
    private static StreamingAdjunct createStreamingAdjunct(Configuration config, Expression exp) {


        if (exp instanceof DocumentSorter) {
            Expression operand = ((DocumentSorter)exp).getBaseExpression();
            // For a path whose step is a reverse() call, the step is replaced in place by the
            // argument of reverse, since document-order sorting removes the effect of reversing.
            // This mutates the expression tree.
            if (operand instanceof SlashExpression && ((SlashExpression)operand).getActionExpression().isCallOn(Reverse.class)) {
                ((SlashExpression)operand).setStep(((SystemFunctionCall)((SlashExpression)operand).getActionExpression()).getArg(0));
            }
            return new DocumentSorterAdjunct();
        } else if (exp instanceof IntegratedFunctionCall) {
            Object adjunct = ((IntegratedFunctionCall) exp).getFunction().getStreamingImplementation();
            // An integrated function whose streaming implementation is null or not an adjunct
            // falls through to the streamer-name lookup below.
            if (adjunct !=null && adjunct instanceof StreamingAdjunct) {
                return (StreamingAdjunct) adjunct;
            }
        } else if (exp instanceof LetExpression) {
            Expression action = ((LetExpression) exp).getAction();
            // A consuming action gets the variant adjunct; the sweep is only consulted if posture
            // and sweep have already been computed for the action.
            if (Streamability.getPostureAndSweepIfKnown(action) != null && Streamability.getSweep(action) == Sweep.CONSUMING) {
                return new LetExpressionAdjunctB();
            } else {
                return new LetExpressionAdjunct();
            }
        } else if (exp instanceof StreamInstr) {
            final StreamInstr stream = (StreamInstr) exp;
            // The stream instruction's result is grounded; its sweep is taken from the href
            // operand. The streamability result for the href is computed only for its side effect
            // of populating the reasons list.
            return new StreamingAdjunct() {

                @Override
                public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
                    Streamability.getStreamability(stream.getHref(), contextInfo, reasons);
                    return new PostureAndSweep(Posture.GROUNDED, Streamability.getSweep(stream.getHref()));
                }

            };
        } else if (exp instanceof SystemFunctionCall) {
            SystemFunctionCall call = (SystemFunctionCall) exp;

            String streamerName = call.getTargetFunction().getStreamerName();
            StreamingAdjunct sa = StreamerMap.getStreamingAdjunct(streamerName);
            if (sa == null) {
                // A function that reads the context item implicitly is rewritten with an explicit
                // context argument, and the adjunct for that rewritten expression is returned
                // instead. Note the rewritten expression, not the original call, is then bound to
                // the adjunct.
                if (call.getTargetFunction() instanceof ContextItemAccessorFunction) {
                    Expression e2 = ((ContextItemAccessorFunction)call.getTargetFunction()).makeContextItemExplicit();
                    return makeStreamingAdjunct(config, e2);
                } else {
                    return new StreamingAdjunct();
                }
            } else {
                return sa;
            }
        } else if (exp instanceof UserFunctionCall) {
            UserFunctionCall ufc = (UserFunctionCall) exp;
            FunctionStreamability ability = ufc.getFunction().getDeclaredStreamability();
            // Unclassified user functions fall through to the streamer-name lookup below.
            if (ability != FunctionStreamability.UNCLASSIFIED) {
                if (ability == FunctionStreamability.FILTER) {
                    return new FilterFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.ABSORBING) {
                    // When the first argument is already known to be grounded there is nothing to
                    // stream, so the general rules suffice. The same test is repeated for each
                    // category below.
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new AbsorbingFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.SHALLOW_DESCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new ShallowDescentFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.DEEP_DESCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new DeepDescentFunctionCallAdjunct();
                } else if (ability == FunctionStreamability.ASCENT) {
                    if (Streamability.getPostureAndSweepIfKnown(ufc.getArg(0)) != null && Streamability.getPosture(ufc.getArg(0)) == Posture.GROUNDED) {
                        return new StreamingAdjunct();
                    }
                    return new AscentFunctionCallAdjunct();
                } else {
                    return new UserFunctionCallAdjunct();
                }
            }
        }
        // An expression that names a streamer must have a mapped adjunct; a missing entry is
        // treated as an internal error rather than as non-streamability.
        if (exp.getStreamerName() != null) {
            Class<? extends StreamingAdjunct> aClass = adjunctMap.get(exp.getStreamerName());
            if (aClass == null) {
                throw new AssertionError("No streaming support for " + exp.getStreamerName());
            }
            try {
                return aClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return new StreamingAdjunct();
    }

    /**
     * Set the configuration object - used internally to this class
     * @param config the Saxon configuration
     */

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    /**
     * Get the configuration object
     * @return the Saxon configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Set the Expression to which this adjunct relates. This will normally be called
     * immediately after the adjunct is instantiated.
     * @param expression the associated expression
     */
    public void setExpression(Expression expression) {
        this.expression = expression;
    }

    /**
     * Get the expression to which this adjunct relates
     * @return the associated expression
     */
    public Expression getExpression() {
        return this.expression;
    }


    /**
     * Compute the streamability
     *
     * @param contextInfo Information about the context item
     * @param reasons     if streamability is not achievable, this list should be populated with
     *                    messages explaining the reason.
     * @return the computed streamability
     */
    public PostureAndSweep computeStreamability(
            ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Expression exp = getExpression();
        Iterable<Operand> ops = exp.operands();
        return Streamability.generalStreamabilityRules(exp, ops, contextInfo, reasons);
    }

    /**
     * Find which operand of an expression has consuming sweep.
     * @param expression the expression
     * @param knownConsumingArg The argument found to be consuming if known in advance, or -1
     * @return knownConsumingArg if it is not -1; otherwise the 0-based number of the last consuming
     * operand, or 0 if there is none
     * @throws net.sf.saxon.trans.XPathException if no consuming operand is found
     */
    public static int findConsumingArg(Expression expression, int knownConsumingArg) throws XPathException {
        // Scans every operand, so when several are consuming the last one wins. Arg starts at 0
        // and is never set to -1, so the exception is never thrown and 0 is returned when nothing
        // is consuming.
        if (knownConsumingArg == -1) {
            int i = 0;
            int arg = 0;
            for (Operand operand : expression.operands()) {
                if (Streamability.getSweep(operand.getChildExpression()) == Sweep.CONSUMING) {
                    arg = i;
                }
                i++;
            }
            if (arg == -1) {
                throw new XPathException("No consuming subexpression found");
            }
            return arg;
        } else {
            return knownConsumingArg;
        }
    }


    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    /**
     * Get a WatchMaker for this instruction. For any given value of
     * forGrouping, the function should always return the same WatchMaker.
     *
     * @param forGrouping true if this function is invoked in the context of a streaming xsl:for-each-group, in
     *                    which case the function can refuse to make a "staircase" watch, because the grouping-key()
     *                    function cannot be used in the context of a "staircase" watch.
     * @return null for expressions whose posture is neither striding nor crawling
     * @throws XPathException if the posture is striding or crawling, since no watch is implemented here
     */
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // Grounded and climbing expressions need no watch and get null; subclasses supporting
        // striding or crawling input must override this.
        Posture posture = Streamability.getPosture(getExpression());
        if (posture == Posture.STRIDING || posture == Posture.CRAWLING) {
            throw new XPathException(
                    "No watch implemented for " + getExpression().getExpressionName(),
                    "SXST0067", getExpression().getLocation());
        }
        return null;
    }

    /**
     * Get a feed maker for a given argument of this function call. (This might not be the only argument
     * that has to be pushed, but it is an argument that needs a buffer in LOOKAHEAD cases)
     * @param arg identifies the argument for which a FeedMaker is required
     * @return the feed maker
     */

    public FeedMaker getFeedMaker(int arg) throws XPathException {
        // Subclasses that are themselves feed makers serve every argument; others fall back to a
        // default chosen per argument.
        if (this instanceof FeedMaker) {
            return (FeedMaker)this;
        } else {
            return getDefaultFeedMaker(arg);
        }
    }


    /**
     * Positions are 0-based; if arg exceeds the operand count, streamingOp stays null, which is
     * fatal unless the function-call branch is taken.
     */
    protected FeedMaker getDefaultFeedMaker(int arg) {
        boolean allowsMany = false;
        int position = 0;
        Operand streamingOp = null;
        for (Operand operand : getExpression().operands()) {
            if (position++ == arg) {
                allowsMany = Cardinality.allowsMany(operand.getRequiredType().getCardinality());
                streamingOp = operand;
                break;
            }
        }
        // A static function call whose streamed argument is single-valued is evaluated directly by
        // calling the function with its arguments.
        if (getExpression() instanceof StaticFunctionCall && !allowsMany) {
            Function fn = ((StaticFunctionCall)getExpression()).getTargetFunction();
            Expression[] args = ((StaticFunctionCall) getExpression()).getArguments();
            return (watchManager, out, context) ->
                new CallableFeed(fn, out, context, args);
        } else {
            assert streamingOp != null;
            Expression proxy = streamingOp.getChildExpression();
            // Otherwise the operand is wrapped in a ConsumingOperand that receives buffered items;
            // the wrapper copies the proxy's posture and sweep so later streamability queries
            // still give the same answer. This rewrites the expression tree each time it is
            // called.
            ConsumingOperand consumingOperand = new ConsumingOperand(proxy);
            streamingOp.setChildExpression(consumingOperand);
            consumingOperand.getOperand().setOperandRole(new OperandRole(0, streamingOp.getUsage()));
            Streamability.setPostureAndSweep(consumingOperand, Streamability.getPostureAndSweepIfKnown(proxy));
            return (watchManager, out, context) ->
                new BufferingFeed(getExpression(), out, context);
        }
    }



}
