package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.EarlyEvaluationContext;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionOwner;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.UnaryExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.instruct.TailCallReturner;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * This class is instantiated in the main expression tree in place of an expression that
 * is sufficiently costly to run that it's worth generating byte code for it. Calls to methods
 * like evaluateItem() and iterate() are delegated to the method in this class, which decides when
 * it's worth generating byte code, does so, and then calls the corresponding method on
 * the new expression, giving it the same dynamic context as it was called with here.
 *
 */
public class ByteCodeCandidate extends UnaryExpression implements TailCallReturner {

    /**
     * Public mutable statics with no synchronization; any counts kept in them are approximate
     * under concurrency.
     */
    public static int GENERATED_COUNTER = 0;
    public static long GENERATION_TIMER = 0;

    private String objectName;

    /**
     * Number of evaluations before byte code generation is attempted; it is lowered on each
     * non-early evaluation.
     */
    private long countDown = 100;

    private ExpressionOwner owner;

    private NamespaceResolver namespaceResolver = null;

    // Once this ByteCodeCandidate has generated its equivalent expression in byte code, this
    // reference points to the generated code. If generation fails, the reference will point to the base expression
    // instead, which in most cases will be the correct fallback.
    private volatile Expression targetExpression = null;

    private int id;

    private ByteCodeMonitor byteCodeMonitor;

    private static int nextId = 0;

    private int requiredEvaluationModes;

    public int compiledMode;

    public ByteCodeCandidate(ExpressionOwner owner, Expression child, String objectName, int requiredEvaluationModes) {
        super(child);
        this.owner = owner;
        this.objectName = objectName;
        // Ids come from an unsynchronized static counter; ByteCodeMonitor uses them as keys.
        this.id = nextId++;
        this.requiredEvaluationModes = requiredEvaluationModes;
    }

    public int getId() {
        return id;
    }

    public void setCountDown(int val) {
        countDown = val;
    }

    public long getCountDown() {
        return countDown;
    }

    /*@NotNull*/
    protected OperandRole getOperandRole() {
        return OperandRole.SAME_FOCUS_ACTION;
    }

    /**
     * Set a monitor that is to be used for collecting data about execution performance
     * @param monitor the monitor
     */

    public void setByteCodeMonitor(ByteCodeMonitor monitor) {
        this.byteCodeMonitor = monitor;
    }

    /**
     * Perform optimization of an expression.
     * @param visitor       an expression visitor
     * @param contextInfo   information about the context item
     * @return the result of the optimization
     */
    /*@NotNull*/
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // A streaming optimization returns the base expression itself, so the candidate wrapper is
        // dropped from the tree.
        if (visitor.isOptimizeForStreaming()) {
            // When optimizing for streaming, the optimized base expression replaces this candidate
            return getBaseExpression().optimize(visitor, contextInfo);
        } else {
            // Optimize the base expression in usual fashion.
            return super.optimize(visitor, contextInfo);
        }
    }

    /**
     * Export the expression by exporting the base expression.
     * @param out The ExpressionPresenter used to display the structure
     */
    public void export(/*@NotNull*/ ExpressionPresenter out) throws XPathException {
        getBaseExpression().export(out);
    }

    public boolean isVacuousExpression() {
        return getBaseExpression().isVacuousExpression();
    }

    public boolean isUpdatingExpression() {
        return getBaseExpression().isUpdatingExpression();
    }

    @Override
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        getBaseExpression().evaluatePendingUpdates(context, pul);
    }

    public int getImplementationMethod() {
        return getBaseExpression().getImplementationMethod();
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    /*@NotNull*/
    public Expression copy(RebindingMap rebindings) {
        ByteCodeCandidate t = new ByteCodeCandidate(
                owner, getBaseExpression().copy(rebindings), objectName, requiredEvaluationModes);
        ExpressionTool.copyLocationInfo(this, t);
        t.namespaceResolver = namespaceResolver;
        t.setByteCodeMonitor(byteCodeMonitor);
        return t;
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        // The second argument is an evaluation mode bit: 32 is EBV, 1 is EVAL, 2 is ITER and 4 is
        // PROC, as in evaluationMethodName.
        Expression body = targetExpression(context, 32);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            boolean b = body.effectiveBooleanValue(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "ebv", time);
            return b;
        } else {
            return body.effectiveBooleanValue(context);
        }
    }

    public void process(XPathContext context) throws XPathException {
        Expression body = targetExpression(context, 4);
        try {
            if (byteCodeMonitor != null) {
                long time = System.nanoTime();
                body.process(context);
                time = System.nanoTime() - time;
                byteCodeMonitor.logExecution(this, "process", time);
            } else {
                body.process(context);
            }
        } catch (XPathException e) {
            e.maybeSetFailingExpression(this);
            e.maybeSetContext(context);
            throw e;
        } catch (Exception e2) {
            Location loc = getLocation();
            String message = "Internal error evaluating template rule " +
                (loc.getLineNumber() > 0 ? (" at line " + loc.getLineNumber()) : "") +
                (loc.getSystemId() != null ? (" in module " + loc.getSystemId()) : "");
            e2.printStackTrace();
            throw new RuntimeException(message, e2);
        }
    }

    @Override
    public TailCall processLeavingTail(XPathContext context) throws XPathException {
        Expression body = targetExpression(context, 4);
        if (body instanceof TailCallReturner) {
            if (byteCodeMonitor != null) {
                long time = System.nanoTime();
                TailCall tc = ((TailCallReturner)body).processLeavingTail(context);
                if (tc != null) {
                    // Returning a tail call sets countDown to MAX_VALUE, which holds off
                    // compilation for roughly as many further calls; the time is not logged on
                    // this path.
                    countDown = Integer.MAX_VALUE;
                    return tc;
                }
                time = System.nanoTime() - time;
                byteCodeMonitor.logExecution(this, "process", time);
                return null;
            } else {
                TailCall tc = ((TailCallReturner)body).processLeavingTail(context);
                if (tc != null) {
                    countDown = Integer.MAX_VALUE;
                }
                return tc;
            }
        } else {
            process(context);
            return null;
        }
    }

    /**
     * Get the expression to be used for future executions. If the countdown has been reached, generate the
     * new expression
     * @param context the dynamic context
     * @param evaluationMethods bit fields indicating which of the easier evaluation methods is required
     * @return either the original expression, or a new expression in byte code to do the same job
     */

    private Expression targetExpression(XPathContext context, int evaluationMethods) {
        if (targetExpression != null) {
            return targetExpression;
        }
        // Early evaluation during compilation never counts toward the threshold and never triggers
        // generation.
        if (context instanceof EarlyEvaluationContext) {
            return getBaseExpression();
        }
        // The decrement happens without a lock, so counts may be lost between threads; only the
        // generation itself is guarded.
        countDown--;
        if (countDown <= 0) {
            synchronized (this) {
                // Double-checked: another thread may have finished generating while this one
                // waited for the lock.
                if (targetExpression != null) {
                    // already compiled - another thread has got in first
                    return targetExpression;
                }
                // The modes the candidate was built to require are added to the mode that
                // triggered generation, so the compiled code supports all of them.
                evaluationMethods |= requiredEvaluationModes;
                Configuration config = context.getConfiguration();
                long startTime = 0;
                if (byteCodeMonitor != null) {
                    startTime = System.nanoTime();
                    config.getLogger().info(
                            "Generating hotspot byte code (" + evaluationMethodName(evaluationMethods) + ") for {" +
                                    getBaseExpression().toShortString() + "} at " +
                                    getBaseExpression().getLocation().getSystemId() + "#" +
                                    getBaseExpression().getLocation().getLineNumber());
                    compiledMode = evaluationMethods;
                }

                Optimizer opt = config.obtainOptimizer();
                int lang = getPackageData().getHostLanguage();
                CompilerService compilerService = (CompilerService) config.makeCompilerService(lang);
                Expression body = getBaseExpression();
                Expression temp = opt.compileToByteCode(compilerService, body, body.getExpressionName(), evaluationMethods);
                // On a failed compilation the base expression is stored, so no further attempts
                // are made and the fallback is the interpreter.
                if (temp != null) {
                    if (byteCodeMonitor != null) {
                        long totalTime = System.nanoTime() - startTime;
                        byteCodeMonitor.logCompilation(this, totalTime);
                    }
                    targetExpression = temp;
                } else {
                    targetExpression = body;
                }
            }
            // Return the generated code next time around, and use it immediately in this case
            return targetExpression;

        } else {
            return getBaseExpression();
        }
    }

    private String evaluationMethodName(int method) {
        String s = "";
        // For example, 33 gives "EBV EVAL".
        if ((method & 32) != 0) s += "EBV ";
        if ((method & 1) != 0) s += "EVAL ";
        if ((method & 2) != 0) s += "ITER ";
        if ((method & 4) != 0) s += "PROC ";
        return s.trim();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Expression body = targetExpression(context, 1);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            Item it = body.evaluateItem(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "eval", time);
            return it;
        } else {
            return body.evaluateItem(context);
        }
    }

    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        Expression body = targetExpression(context, 2);
        if (byteCodeMonitor != null) {
            long time = System.nanoTime();
            SequenceIterator<?> iter = body.iterate(context);
            time = System.nanoTime() - time;
            byteCodeMonitor.logExecution(this, "iterate", time);
            return iter;
        } else {
            return body.iterate(context);
        }
    }

    /**
     * Get a name identifying the kind of expression.
     *
     * @return the name "bytecode"
     */

    public String getExpressionName() {
        return "bytecode";
    }


}
