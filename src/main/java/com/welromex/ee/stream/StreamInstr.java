package com.welromex.ee.stream;

import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.value.AtomicValue;

/**
 * Streamed implementation of the xsl:source-document instruction. The body is inverted, and the
 * resulting Inversion is applied to the events streamed from the loaded document.
 */
public class StreamInstr extends net.sf.saxon.expr.instruct.SourceDocument implements PushToPull.Pusher {

    private Inversion action;

    /**
     * Constructor
     *
     * @param hrefExp     Expression to calculate the URI of the document to be loaded
     * @param body        The body of the parent source-document instruction: to be streamed
     * @param parseOptions the parse options to be used
     */

    public StreamInstr(Expression hrefExp,
                       Expression body,
                       ParseOptions parseOptions) {
        super(hrefExp, body, parseOptions);
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // The body is optimized with a document node as context item in striding posture, because
        // it runs against the streamed document rather than the outer focus.
        ContextItemStaticInfo newType =
                getConfiguration().makeContextItemStaticInfo(NodeKindTest.DOCUMENT, false);
        newType.setContextPostureStriding();
        // The href is evaluated in the outer context, so it keeps the caller's context item type.
        hrefOp.optimize(visitor, contextItemType);
        // The streaming flag is restored afterwards so that it does not carry over to expressions
        // optimized later with the same visitor.
        boolean previouslyStreaming = visitor.isOptimizeForStreaming();
        visitor.setOptimizeForStreaming(true);
        bodyOp.optimize(visitor, newType);
        visitor.setOptimizeForStreaming(previouslyStreaming);
        return this;
    }

    /**
     * Perform type analysis to prepare for streaming.
     *
     * @param pack the package object, used to obtain static type information
     * @return this instruction, or a non-streaming replacement if the body is not streamable
     * and fallback to non-streaming processing is enabled
     * @throws XPathException if an error is found
     */

    public Expression prepareForStreaming(PackageData pack) throws XPathException {
        Configuration config = pack.getConfiguration();
        pack.getLocalLicenseId();
        List<String> reasons = new ArrayList<>();
        int streamability = config.getStreamability();
        // A non-null result is the non-streaming replacement chosen by fallback, and action is
        // then left unset.
        Expression doc = checkStreamability(reasons, streamability, false);
        if (doc != null) {
            return doc;
        }
        // The body is inverted only once. The no-argument overload and push both check action for
        // null before preparing.
        action = Inversion.invertExpression(getBody(), false);
        return this;
    }


    @Override
    public void prepareForStreaming() throws XPathException {
        if (action == null) {
            prepareForStreaming(getPackageData());
        }
    }

    public Expression checkStreamability(List<String> reasons, int streamability, boolean strict) throws XPathException {
        Configuration config = getConfiguration();

        // determine streamability of the body
        boolean streamable;
        // A streamability of 0 disables streaming, and the body is reported as not streamable
        // without any analysis.
        if (streamability == 0) {
            reasons.add("Streaming is disabled for this Saxon Configuration");
            streamable = false;
        } else  {
            // The body is analysed as if its context item were striding over the streamed
            // document, with strict rules only when requested.
            ContextItemStaticInfoEE contextInfo = new ContextItemStaticInfoEE(AnyItemType.getInstance(), true, Posture.STRIDING);
            contextInfo.setStrictStreamabilityRules(strict);
            PostureAndSweep postureAndSweep = Streamability.getStreamability(getBody(), contextInfo, reasons);
            // Only a grounded body is streamable. A body that returns nodes of the streamed
            // document therefore fails.
            streamable = postureAndSweep.getPosture() == Posture.GROUNDED;
            // A reason is added only when the analysis gave none, so the message for an
            // incremental result always carries at least one explanation.
            if (!streamable && reasons.isEmpty() &&
                    postureAndSweep.getPosture().isIncremental()) {
                reasons.add("The instruction returns nodes from the streamed input document.");
            }
        }

        if (!streamable) {
            boolean fallback = config.getBooleanProperty(Feature.STREAMING_FALLBACK);
            if (fallback) {
                reasons.add("Falling back to non-streaming implementation");
            }
            StringBuilder message = new StringBuilder("The body of the xsl:source-document instruction is not streamable");
            for (String r : reasons) {
                message.append("\n  *  ").append(r);
            }
            XPathException err = new XPathException(message.toString(), "XTSE3430", getLocation());
            err.setIsStaticError(true);
            // With fallback enabled, the error becomes a warning and an ordinary SourceDocument
            // over the same href and body replaces this instruction. Otherwise XTSE3430 is raised
            // as a static error.
            if (fallback) {
                config.getErrorListener().warning(err);
                return new net.sf.saxon.expr.instruct.SourceDocument(getHref(), getBody(), parseOptions);
            } else {
                throw err;
            }
        }
        // null means the body is streamable and this instruction is kept.
        return null;
    }

    @Override
    public boolean mayCreateNewNodes() {
        return !getBody().hasSpecialProperty(8388608);
    }

    @Override
    public int computeDependencies() {
        // the body does not depend on the outer focus
        int dependencies = 0;
        dependencies |= getHref().getDependencies();
        dependencies |= (getBody().getDependencies() & ~0x1e);
        return dependencies;
    }

    @Override
    public int computeSpecialProperties() {
        Expression body = getBody();
        if (body.hasSpecialProperty(4194304)) {
            return 655360;
        } else {
            return super.computeSpecialProperties();
        }
    }

    public Inversion getAction() {
        return action;
    }


    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings used when copying local variables
     * @return the copy of the original expression
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        StreamInstr exp = new StreamInstr(getHref().copy(rebindings), getBody().copy(rebindings), parseOptions);
        exp.setRetainedStaticContext(getRetainedStaticContext());
        ExpressionTool.copyLocationInfo(this, exp);
        // A prepared original gives a prepared copy, with its own Inversion built from the copied
        // body.
        if (action != null) {
            try {
                exp.prepareForStreaming(getPackageData());
            } catch (XPathException e) {
                // copy cannot declare XPathException, so a failure here is rethrown as an
                // AssertionError.
                throw new AssertionError("Failure while preparing copy of xsl:stream instruction for streaming");
            }
        }
        return exp;
    }

    /**
     * Push implementation: parse the document and apply the inverted body to its events,
     * unless the package falls back to non-streaming processing.
     */


    @Override
    public void push(final XPathContext context) throws XPathException {
        final PackageData packageData = getPackageData();
        // A package that fell back to non-streaming is evaluated the ordinary way through the
        // superclass.
        if (packageData instanceof StylesheetPackage && ((StylesheetPackage)packageData).isFallbackToNonStreaming()) {
            super.push(context);
        } else {
            final Controller controller = context.getController();
            final XPathContextMajor streamContext = context.newContext();

            // The body runs with no current template rule, so the caller's rule is not visible
            // inside it.
            streamContext.setCurrentTemplateRule(null);

            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            WatchManager watchManager = new WatchManager(pipe);
            watchManager.setXPathContext(context);

            // The following code is used if there are any accumulators (using streaming rules), to register their
            // watches on the watch manager

            AccumulatorRegistryEE accumulatorRegistry =
                    (AccumulatorRegistryEE)getRetainedStaticContext().getPackageData().getAccumulatorRegistry();
            // Accumulator watches are registered only when the package has a registry and this
            // instruction names accumulators.
            if (accumulatorRegistry != null && accumulators != null) {
                Map<Accumulator, AccumulatorWatch> watchMap = AccumulatorRegistryEE.registerSelectedAccumulators(watchManager, accumulators);
                watchManager.setAccumulatorWatchMap(watchMap);
            }

            // Events flow from the parser, through the optional annotation stripper,
            // ContentDetector and StartTagBuffer, to the WatchManager. The buffer and the manager
            // each hold a reference to the other.
            StartTagBuffer startTagBuffer = new StartTagBuffer(watchManager);
            watchManager.setStartTagBuffer(startTagBuffer);
            startTagBuffer.setUnderlyingReceiver(watchManager);
            Receiver out = new ContentDetector(startTagBuffer);
            if (getPackageData() instanceof StylesheetPackage && ((StylesheetPackage) getPackageData()).isStripsTypeAnnotations()) {
                out = getConfiguration().getAnnotationStripper(out);
            }

            // push events to the event receiver constructed above
            if (action == null) {
                // Preparation is lazy, and the StreamWatch below needs the Inversion.
                prepareForStreaming(getPackageData());
            }
            watchManager.addWatch(new StreamWatch(action, watchManager, streamContext), true);

            // The href must evaluate to an atomic value, and its string is resolved against the
            // static base URI.
            AtomicValue hrefVal = (AtomicValue)getHref().evaluateItem(context);
            String href = hrefVal.getStringValue();
            boolean verbose = controller.getConfiguration().isTiming();
            if (verbose) {
                try {
                    // The URI is made absolute only for the log message. On a syntax error the raw
                    // href is logged instead.
                    controller.getConfiguration().getLogger().info("Streaming " + ResolveURI.makeAbsolute(href, getStaticBaseURIString()));
                } catch (URISyntaxException e) {
                    controller.getConfiguration().getLogger().info("Streaming " + href);
                }
            }
            try {
                DocumentFn.sendDoc(hrefVal.getStringValue(), getStaticBaseURIString(), context, getLocation(), out, parseOptions);
            } catch (QuitParsingException quit) {
                if (verbose) {
                    controller.getConfiguration().getLogger().info("Streaming " + href + " : early exit ");
                }
                // early termination of parsing is normal: the output already produced stands. A quit
                // asked for by the consumer (PushToPull) is passed on, so that no more is written.
                if (quit.isNotifiedByConsumer()) {
                    throw quit;
                }
            }
        }
    }


    /**
     * Evaluate the expression to return a sequence of items, by running the push
     * implementation on a separate thread and delivering its output through an iterator.
     */


    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        // Each call runs push on its own thread and returns a pull iterator over the output.
        // Closing the iterator interrupts that thread.
        return new PushToPull(this, context).getIterator();
    }

    @Override
    public String getExportTag() {
        return "stream";
    }


}
