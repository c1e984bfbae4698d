package com.welromex.ee.optim;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.stream.ContentDetector;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.Watch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceNormalizerWithItemSeparator;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.GlobalContextRequirement;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ExpressionAction;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.lib.StandardLogger;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.TreeModel;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.UpdateAgent;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;

/**
 * A compiled XQuery query with support for streaming, updates, document projection
 * and byte code generation.
 */

public class XQueryExpressionEE extends XQueryExpression{

    private boolean allowDocumentProjection;
    private boolean isUpdating;
    private PathMap pathMap;
    private Inversion inversion;

    /**
     * Create a query expression
     * @param exp the compiled expression
     * @param mainModule the main query module
     * @param streaming true if streaming is to be used
     * @throws XPathException if compile-time errors are detected
     */
    public XQueryExpressionEE(Expression exp, QueryModule mainModule, boolean streaming)
    throws XPathException {
        // The superclass stores the compiled tree in the field expression; everything below works
        // on that field, and exp is kept only as the source of location information.
        super(exp, mainModule, streaming);
        final Configuration config = mainModule.getConfiguration();

        // Replace each StreamInstr whose prepareForStreaming returns a different expression. This
        // pass does not depend on the streaming flag.
        if (config.isLicensedFeature(4)) {
            final PackageData pd = mainModule.getPackageData();
            ExpressionTool.processExpressionTree(expression, null, new ExpressionAction() {
                @Override
                public boolean process(Expression exp, Object result) throws XPathException {
                    if (exp instanceof StreamInstr) {
                        Expression fallback = ((StreamInstr) exp).prepareForStreaming(pd);
                        if (fallback != exp) {
                            // The root has no parent operand to rewrite, so it is replaced by
                            // reassigning the field.
                            if (exp == expression) {
                                expression = fallback;
                            } else {
                                Expression parent = exp.getParentExpression();
                                // Only the operand that holds this exact node (identity, not
                                // equality) is redirected to the fallback.
                                for (Operand o : parent.operands()) {
                                    if (o.getChildExpression() == exp) {
                                        o.setChildExpression(fallback);
                                    }
                                }
                            }
                            return true;
                        }
                    }
                    return false;
                }
            });
        }

        if (streaming && config.isLicensedFeature(4)) {
            // Streamed input arrives as the context item, so a query that never reads the focus is
            // rejected.
            if (!ExpressionTool.dependsOnFocus(exp)) {
                throw new XPathException("Streaming is not possible because the query does not use the context item");
            }
            // A global variable whose initializer reads the context item is rejected as well, even
            // if the main expression is streamable.
            Iterator<GlobalVariable> it = mainModule.getModuleVariables();
            while (it.hasNext()) {
                GlobalVariable gVar = it.next();
                if (gVar.getSelectExpression() != null && ExpressionTool.dependsOnFocus(gVar.getSelectExpression())) {
                    throw new XPathException("Streaming is not possible because a variable $" +
                            gVar.getObjectName().getDisplayName() + " depends on the context item");
                }
            }
            List<String> reasons = new ArrayList<String>();
            // The default is any item; a declared global context requirement narrows it to the
            // required item type.
            ItemType contextItemType = AnyItemType.getInstance();
            GlobalContextRequirement req = mainModule.getExecutable().getGlobalContextRequirement();
            if (req != null) {
                contextItemType = req.getRequiredItemType();
            }
            // Analysis starts from a striding context item. The query fails if the result is
            // roaming or free-ranging.
            ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(contextItemType, false, Posture.STRIDING);
            PostureAndSweep ps = Streamability.getStreamability(expression, contextInfo, reasons);
            if (ps.getPosture() == Posture.ROAMING || ps.getSweep() == Sweep.FREE_RANGING) {
                // Every collected reason is appended, each followed by ". ". With reasons R1 and
                // R2 the message is "Streaming is not possible. R1. R2. ".
                FastStringBuffer fsb = new FastStringBuffer(FastStringBuffer.C256);
                fsb.append("Streaming is not possible. ");
                for (String r : reasons) {
                    fsb.append(r);
                    fsb.append(". ");
                }
                throw new XPathException(fsb.toString(), "XTSE3430");
            }
            // inversion is set only on this path. runStreamed uses a null inversion to detect a
            // query not compiled for streaming.
            inversion = Inversion.invertExpression(expression, false);
        }

        // The query counts as updating only if the module is declared updating and the final
        // expression is itself updating.
        final boolean isUpdatingExpression = mainModule.isUpdating() && expression.isUpdatingExpression();
        // Byte code is never generated for streamed or updating queries, so those keep the
        // interpreted tree.
        if (config.getConfigurationProperty(Feature.GENERATE_BYTE_CODE) &&
                config.isLicensedFeature(4)
                && !streaming && !isUpdatingExpression) {
            Optimizer optimizer = config.obtainOptimizer();
            Expression cexp;
            // With a zero countdown the whole expression is compiled now; otherwise it is only
            // marked as a candidate through the optimizer.
            if (config.getCountDown() == 0) {
                if (config.isTiming()) {
                    config.getStandardErrorOutput().println("Generating byte code...");
                }
                CompilerService compilerService = new CompilerService(config, Configuration.XQUERY);
                cexp = optimizer.compileToByteCode(compilerService, getExpression(), "main", 6);
            } else {
                optimizer.injectByteCodeCandidates(getExpression());
                cexp = optimizer.makeByteCodeCandidate(this, getExpression(), "main", 6);
            }
            // A null result leaves the interpreted expression in place. A replacement takes its
            // location from the original exp so diagnostics still point at the query source.
            if (cexp != null) {
                expression = cexp;
                ExpressionTool.copyLocationInfo(exp, expression);
            }
        }

        // Assigned last, from the value computed before any byte-code replacement.
        isUpdating = isUpdatingExpression;
    }

    /**
     * Determine whether this is an updating query
     * @return true if this is an updating query
     */

    @Override
    public boolean isUpdateQuery() {
        return isUpdating;
    }

    /**
     * Say that loading of documents using the doc(), document(), and collection()
     * functions (where permitted) should automatically use document projection to
     * discard all unused element subtrees during the parsing stage
     *
     * @param allowed set to true to enable document projection
     */

    @Override
    public void setAllowDocumentProjection(boolean allowed) {
        allowDocumentProjection = allowed;
    }

    /**
     * Ask whether document projection is allowed (as requested in the query prolog)
     *
     * @return true if document projection was requested by the user
     */

    @Override
    public boolean isDocumentProjectionAllowed() {
        return allowDocumentProjection;
    }

    /**
     * The map is built lazily from the main expression on the first call. Select expressions of
     * every global variable not marked unused, in all packages, are then added, because those
     * initializers can also read documents.
     */
    public PathMap getPathMap() {
        if (pathMap == null) {
            pathMap = new PathMap(expression);
            for (PackageData pack: getExecutable().getPackages()) {
                for (GlobalVariable var : pack.getGlobalVariableList()) {
                    if (!var.isUnused()) {
                        Expression select = var.getSelectExpression();
                        if (select != null) {
                            select.addToPathMap(pathMap, null);
                        }
                    }
                }
            }
        }
        return pathMap;
    }

    /**
     * Create a controller for this query execution, initialized from the dynamic context
     *
     * @param env    the dynamic context for the query
     * @return The controller, which manages the execution of the query.
     * @throws XPathException if the controller cannot be initialized
     */

    @Override
    public Controller newController(DynamicQueryContext env) throws XPathException {
        Controller controller = new Controller(executable.getConfiguration(), executable);
        // Updates need mutable nodes, so TINY_TREE is switched to LINKED_TREE; any other model is
        // left as configured. This happens before the dynamic context initializes the controller.
        if (isUpdateQuery() && controller.getModel() == TreeModel.TINY_TREE) {
            controller.setModel(TreeModel.LINKED_TREE);
        }
        env.initializeController(controller);
        // Projection uses the path map so that parsing can drop subtrees the query never reaches.
        if (allowDocumentProjection) {
            controller.setUseDocumentProjection(getPathMap());
        }
        return controller;
    }

    /**
     * Run this updating query
     *
     * @param dynamicEnv dynamic evaluation context
     * @return the set of updated trees
     * @throws XPathException if the query is not updating, or if evaluation of the query fails with a dynamic error
     */

    @Override
    public Set<MutableNodeInfo> runUpdate(
            DynamicQueryContext dynamicEnv)
            throws XPathException {
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = initialContext(dynamicEnv, controller);

        try {
            PendingUpdateList pul = config.newPendingUpdateList();
            // The stack frame must be opened before evaluation so local variables have slots.
            context.openStackFrame(stackFrameMap);
            // Updates are only collected here; no tree changes until apply, which uses the
            // module's revalidation mode.
            expression.evaluatePendingUpdates(context, pul);
            pul.apply(context, mainModule.getRevalidationMode());
            return pul.getAffectedTrees();
        } catch (XPathException e) {
            // The error goes to the error listener only if it was not already reported, and it is
            // rethrown either way.
            if (!e.hasBeenReported()) {
                controller.getErrorListener().fatalError(e);
            }
            throw e;
        } finally {
            // The trace listener is closed on success and on failure alike.
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }
    }

    /**
     * Run this updating query, passing each updated tree to an update agent
     *
     * @param dynamicEnv dynamic evaluation context
     * @param agent used to process the generated document or documents
     * @throws XPathException if the query is not updating, or if evaluation of the query fails with a dynamic error
     */

    @Override
    public void runUpdate(DynamicQueryContext dynamicEnv, UpdateAgent agent)
            throws XPathException {
        if (!isUpdating) {
            throw new XPathException("Calling runUpdate() on a non-updating query");
        }
        Configuration config = executable.getConfiguration();
        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = initialContext(dynamicEnv, controller);

        try {
            PendingUpdateList pul = config.newPendingUpdateList();
            context.openStackFrame(stackFrameMap);
            expression.evaluatePendingUpdates(context, pul);
            pul.apply(context, mainModule.getRevalidationMode());
            Set<MutableNodeInfo> result = pul.getAffectedTrees();
            // The agent is called once per affected tree, and only after every update has been
            // applied. An empty set means it is never called.
            for (MutableNodeInfo r : result) {
                agent.update(r, controller);
            }
        } catch (XPathException e) {
            if (!e.hasBeenReported()) {
                controller.getErrorListener().fatalError(e);
            }
            throw e;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }
    }
    
    /**
     * Run the query with streamed input
     * @param dynamicEnv the dynamic query context
     * @param source the input source to be streamed
     * @param result the destination of the result
     * @param outputProperties the output serialization properties
     * @throws XPathException if the query was not compiled for streaming, or if evaluation fails
     */
    
    @Override
    public void runStreamed(
            DynamicQueryContext dynamicEnv,
            Source source,
            Result result,
            Properties outputProperties)
            throws XPathException {
        if (inversion == null) {
            throw new XPathException("Query was not compiled for streaming");
        }

        Controller controller = newController(dynamicEnv);
        XPathContextMajor context = controller.newXPathContext();

        PipelineConfiguration pipe = controller.makePipelineConfiguration();
        pipe.setHostLanguage(Configuration.XQUERY);
        SerializerFactory sf = context.getConfiguration().getSerializerFactory();
        Properties actualProperties = validateOutputProperties(controller, outputProperties);
        Receiver receiver = sf.getReceiver(
                result, new SerializationProperties(actualProperties), pipe);
        context.setReceiver(receiver);
        String itemSeparator = actualProperties.getProperty("item-separator");
        // "#absent" is treated the same as no separator, so only a real separator adds the
        // normalizer.
        if (receiver instanceof ComplexContentOutputter && itemSeparator != null && !"#absent".equals(itemSeparator)) {
            // Add a sequence normalizer that will take care of separating adjacent atomic values with the
            // configured item separator
            receiver = new SequenceNormalizerWithItemSeparator(receiver, itemSeparator);
            context.setReceiver(receiver);
        }

        receiver.open();

        // Add a watch manager to the pipeline

        WatchManager wm = new WatchManager(pipe);
        wm.setXPathContext(context);
        // StartTagBuffer and WatchManager each hold the other. The chain runs ContentDetector,
        // then StartTagBuffer, then WatchManager.
        StartTagBuffer stb = new StartTagBuffer(wm);
        wm.setStartTagBuffer(stb);

        // Set up a watch for the triggering event

        Watch streamWatch = new StreamWatch(inversion, wm, context);

        // The inverted query is driven by this watch as parse events arrive.
        wm.addWatch(streamWatch, true);

        stb.setUnderlyingReceiver(wm);
        // Parse the input

        ContentDetector cd = new ContentDetector(stb);

        context.openStackFrame(stackFrameMap);

        // Worked out before parsing from whether the caller supplied an OutputStream, then passed
        // to closeStreamIfNecessary.
        boolean mustClose = result instanceof StreamResult && ((StreamResult)result).getOutputStream() == null;

        try {
            // An early quit counts as success, and the receiver is still closed. Any other
            // XPathException is reported and rethrown without closing the receiver.
            Sender.send(source, cd, controller.getConfiguration().getParseOptions());
        } catch (QuitParsingException e) {
            // parsing was terminated early; the output is already complete
        } catch (XPathException err) {
            controller.reportFatalError(err);
            throw err;
        } finally {
            if (controller.getTraceListener() != null) {
                controller.getTraceListener().close();
            }
        }

        receiver.close();


        if (result instanceof StreamResult) {
            closeStreamIfNecessary((StreamResult)result, mustClose);
        }

    }


    /**
     * Diagnostic output
     */

    @Override
    public void explainPathMap() {
        PathMap map = getPathMap();
        // The dump always goes to a new StandardLogger, not to the controller's logger.
        Logger pw = new StandardLogger();
        pw.info("DOCUMENT PROJECTION: PATH MAP");
        map.diagnosticDump(pw);
    }

}
