/*
 * Holds the streaming checks and run-time plumbing for xsl:merge sources. checkStreamability runs
 * on one merge source: it makes sure the row selection is wrapped in snapshot() and requires the
 * unwrapped selection to be striding. If it is, the snapshot call is inverted and stored as the
 * source's invertedAction; otherwise it warns or throws, depending on the streaming-fallback
 * setting. computeStreamability judges the whole instruction from each source's for-each-item,
 * for-each-source and select expressions. makeSourceIterators then uses the stored invertedAction
 * to turn each document URI into a pull iterator over items paired with merge keys.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.AccumulatorRegistryEE;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.PushToPull;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.AccumulatorWatch;
import com.welromex.ee.stream.watch.StreamWatch;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.sort.ItemWithMergeKeys;
import net.sf.saxon.expr.sort.MergeInstr;
import net.sf.saxon.functions.DocumentFn;
import net.sf.saxon.functions.SnapshotFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.ExternalObject;

/**
 * An adjunct to the xsl:merge instruction, containing logic relating to streaming.
 */

public class MergeInstrAdjunct extends StreamingAdjunct {

    /**
     * Check the streamability of a merge source. Sets invertedAction or marks the merge source as not streamable
     * if appropriate. Reports an error or warning if streamability is requested.
     *
     * @param mergeSource the merge source to be checked
     * @param config      the Configuration
     * @throws XPathException if streaming was requested and the merge instruction is determined not to be
     *                        streamable, unless streaming-fallback is set
     */

    public static void checkStreamability(MergeInstr.MergeSource mergeSource, Configuration config) throws XPathException {
        // When this option is "off", no analysis is attempted: the code goes straight to the
        // fallback-or-error step with a single reason.
        String streamabilityOption = config.getConfigurationProperty(Feature.STREAMABILITY);
        boolean actuallyStreamable = true;
        List<String> reasons = new ArrayList<>();
        if (streamabilityOption.equals("off")) {
            // => not streaming
            reasons.add("Streaming is disabled at the Saxon Configuration level");
            actuallyStreamable = false;
        } else {
            // The selection is analysed as if applied to a document node reached in striding
            // posture, the starting point of a streamed document.
            ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(
                    NodeKindTest.DOCUMENT, false, Posture.STRIDING);
            Expression rowSelect = mergeSource.getRowSelect();

            Expression snapshot;
            // Either way, snapshot ends up as the snapshot() call and rowSelect as its inner
            // argument, so the posture check below looks at the selection itself; a select of /a/b
            // becomes snapshot(/a/b), and /a/b is what must be striding.
            if (rowSelect.isCallOn(SnapshotFn.class)) {
                // the select expression is already a call on snapshot()
                snapshot = rowSelect;
                rowSelect = ((SystemFunctionCall) rowSelect).getArg(0);
            } else {
                // wrap the select expression in a call on snapshot()
                snapshot = SystemFunction
                        .makeCall("snapshot",
                                rowSelect.getRetainedStaticContext(),
                                mergeSource.getRowSelect());
                // The merge source is changed in place, so the row select used from now on is the
                // snapshot() call.
                mergeSource.setRowSelect(snapshot);
            }

            // Only a striding selection passes; any other posture records a reason and leaves
            // invertedAction unset.
            PostureAndSweep ps = Streamability.getStreamability(rowSelect, info, reasons);
            if (ps.getPosture() != Posture.STRIDING) {
                actuallyStreamable = false;
                reasons.add("The select expression for the merge source is not striding");
            } else {
                // Reasons found while analysing the snapshot call go into the same list, and the
                // snapshot call is then inverted to give the push-mode route that
                // makeSourceIterators hands to the StreamWatch.
                Streamability.getStreamability(snapshot, info, reasons);
                // Now invert the action
                mergeSource.invertedAction = Inversion.invertExpression(snapshot, false);
            }
        }

        // When streaming is ruled out, the fallback setting chooses between a warning plus marking
        // the source non-streamable, and the static error XTSE3430; both messages list every
        // collected reason, each followed by a period.
        if (!actuallyStreamable) {
            boolean fallback = config.getBooleanProperty(Feature.STREAMING_FALLBACK);
            if (fallback) {
                FastStringBuffer buffer = new FastStringBuffer(120);
                buffer.append("Executing without streaming. ");
                for (String s : reasons) {
                    buffer.append(s + ". ");
                }
                config.getErrorListener().warning(new XPathException(buffer.toString()));
                mergeSource.streamable = false;
            } else {
                FastStringBuffer buffer = new FastStringBuffer(120);
                buffer.append("Streaming requested for xsl:merge, but the construct is not streamable. ");
                for (String s : reasons) {
                    buffer.append(s + ". ");
                }
                XPathException err = new XPathException(buffer.toString(), "XTSE3430");
                err.setIsStaticError(true);
                throw err;
            }
        }
    }


    /**
     * Sources are checked in order, and the first failing expression ends the check with roaming
     * and free-ranging; for example, a source with for-each-source but no for-each-item has only
     * that expression checked, while a source with neither has its select checked.
     */
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        MergeInstr instr = (MergeInstr) getExpression();
        for (MergeInstr.MergeSource ms : instr.getMergeSources()) {
            if (ms.getForEachItem() != null) {
                if (!Streamability.getStreamability(ms.getForEachItem(), contextInfo, reasons).equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add("The for-each-item expression, if present, must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            if (ms.getForEachSource() != null) {
                if (!Streamability.getStreamability(ms.getForEachSource(), contextInfo, reasons).equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add("The for-each-source expression, if present, must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
            // Only when neither attribute is present is the select expression itself required to
            // be grounded and motionless here.
            if (ms.getForEachItem() == null && ms.getForEachSource() == null) {
                if (!Streamability.getStreamability(ms.getRowSelect(), contextInfo, reasons).equals(PostureAndSweep.GROUNDED_AND_MOTIONLESS)) {
                    reasons.add("If neither of the attributes for-each-item or for-each-source is present, the select expression must be grounded and motionless");
                    return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            }
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

    /**
     * Returns one merge-key iterator per item of for-each-source, in that order. Each relies on
     * invertedAction having been set by checkStreamability, and each document is pushed by the
     * pusher defined below, which PushToPull exposes as a pull iterator.
     */
    public static List<ContextMappingIterator<ExternalObject<ItemWithMergeKeys>>> makeSourceIterators(final MergeInstr.MergeSource ms, final PackageData pd, final XPathContext c1) throws XPathException {
        List<ContextMappingIterator<ExternalObject<ItemWithMergeKeys>>> result = new ArrayList<>();
        SequenceIterator uriIter = ms.getForEachSource().iterate(c1);
        Item uri;
        while ((uri = uriIter.next()) != null) {
            // Each URI gets its own options, built from the configuration's parse options and then
            // given this source's validation mode, top-level type and accumulators.
            final ParseOptions options = new ParseOptions(c1.getConfiguration().getParseOptions());
            options.setSchemaValidationMode(ms.validation);
            options.setTopLevelType(ms.schemaType);
            options.setApplicableAccumulators(ms.accumulators);
            // uri is reassigned by the loop, so the lambda can only capture this effectively final
            // copy of its string value.
            final String href = uri.getStringValue();
            // The pusher receives the context c supplied by PushToPull and builds a fresh pipeline
            // each time it runs: events go through an optional annotation stripper into the
            // start-tag buffer, then to the watch manager, whose stream watch applies the inverted
            // action.
            PushToPull.Pusher pusher = c -> {
                Controller controller = c.getController();
                // Define a new context for the stream watch, with no current template rule
                XPathContextMajor watchContext = c.newContext();
                watchContext.setCurrentTemplateRule(null);
                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setXPathContext(c);
                WatchManager wm = new WatchManager(pipe);
                wm.setXPathContext(c);

                AccumulatorRegistryEE am = (AccumulatorRegistryEE) pd.getAccumulatorRegistry();
                // Accumulator watches are registered only when the package has a registry and the
                // source names accumulators; otherwise none are tracked for this document.
                if (am != null && ms.accumulators != null) {
                    Map<Accumulator, AccumulatorWatch> watchMap =
                            AccumulatorRegistryEE.registerSelectedAccumulators(wm, ms.accumulators);
                    wm.setAccumulatorWatchMap(watchMap);
                }

                // The buffer and manager are linked both ways: the buffer passes events on to the
                // manager, and the manager is given the buffer through setStartTagBuffer.
                StartTagBuffer stb = new StartTagBuffer(wm);
                wm.setStartTagBuffer(stb);
                stb.setUnderlyingReceiver(wm);
                Receiver out = stb;
                // For a stylesheet package that strips type annotations, the stripper is placed in
                // front of the buffer, so annotations are removed before any watch sees the
                // events.
                if (pd instanceof StylesheetPackage && ((StylesheetPackage) pd).isStripsTypeAnnotations()) {
                    out = pd.getConfiguration().getAnnotationStripper(out);
                }
                // The watch is registered before sendDoc starts sending the document, so it sees
                // events from the document start onward.
                wm.addWatch(new StreamWatch((Inversion) ms.invertedAction, wm, watchContext), true);
                DocumentFn.sendDoc(href, ms.baseURI, c, ms.location, out, options);
            };
            SequenceIterator<?> iter = new PushToPull(pusher, c1).getIterator();
            // A minor context tracks the pulled iterator as its focus, so the merge-key mapping
            // function evaluates keys against each streamed item in turn.
            XPathContext c2 = c1.newMinorContext();
            c2.trackFocus(iter);
            MergeInstr.MergeKeyMappingFunction addMergeKeys = new MergeInstr.MergeKeyMappingFunction(c2, ms);
            ContextMappingIterator<ExternalObject<ItemWithMergeKeys>> mergeIter =
                    new ContextMappingIterator<>(addMergeKeys, c2);
            result.add(mergeIter);
        }
        return result;
    }


}
