/*
 * Streams the merging of adjacent text nodes. A watch maker exists only for a consuming base
 * expression that yields a streaming pattern, and it wraps a SimpleContentFeed in a Trigger. The
 * item feed buffers the string values of non-empty text nodes. It writes them out as one text node
 * whenever a non-text item, a parent node boundary or close arrives. Each run of text therefore
 * reaches the result as a single node, placed before whatever ended it.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.SimpleContentFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.tree.util.Orphan;
import net.sf.saxon.type.Type;

public class AdjacentTextNodeMergerAdjunct extends TransmissionAdjunct implements FeedMaker{

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) {
        AdjacentTextNodeMerger scc = (AdjacentTextNodeMerger) getExpression();
        // A base expression whose sweep is not consuming gets no watch maker.
        if (Streamability.getSweep(scc) == Sweep.CONSUMING) {
            Expression select = scc.getBaseExpression();
            final Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, getConfiguration(), null);
            if (selection != null) {
                return new WatchMaker() {
                    @Override
                    public Trigger makeWatch(WatchManager watchManager, Feed out, XPathContext context) {
                        SimpleContentFeed action = new SimpleContentFeed(out);
                        Trigger watch = new Trigger(selection, action, context);
                        // The trigger takes its pipeline configuration from the watch manager.
                        watch.setPipelineConfiguration(watchManager.getPipelineConfiguration());
                        return watch;
                    }
                };
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        return new AdjacentTextNodeMergerFeed(getExpression(), out, context);
    }


    /**
     * Feed the result of the instruction as a stream
     */
    private static class AdjacentTextNodeMergerFeed extends ItemFeed {

        private FastStringBuffer buffer = new FastStringBuffer(100);
        /**
         * True only when non-empty text has been buffered since the last flush.
         */
        boolean prevText = false;

        public AdjacentTextNodeMergerFeed(
                Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
            flush();
            return getResult().startSelectedParentNode(node, locationId);
        }

        @Override
        public void endSelectedParentNode(Location locationId) throws XPathException {
            flush();
            getResult().endSelectedParentNode(locationId);
        }

        @Override
        public void processItem(Item<?> item) throws XPathException {
            if (AdjacentTextNodeMerger.isTextNode(item)) {
                CharSequence s = item.getStringValueCS();
                // Zero-length text nodes are dropped. For example, text "a", text "" and text "b"
                // followed by an element give one text node "ab" and then the element; a run made
                // only of empty text nodes gives nothing.
                if (s.length() > 0) {
                    buffer.append(s);
                    prevText = true;
                }
            } else {
                flush();
                getResult().processItem(item);
            }
        }

        private void flush() throws XPathException {
            if (prevText) {
                // The merged text is emitted as a parentless text node built with the pipeline's
                // configuration.
                Orphan o = new Orphan(getPipelineConfiguration().getConfiguration());
                o.setNodeKind(Type.TEXT);
                o.setStringValue(buffer.toString());
                getResult().processItem(o);
                buffer.setLength(0);
            }
            // The flag is cleared even when nothing was written, leaving the feed ready for the
            // next run.
            prevText = false;
        }

        @Override
        public void close() throws XPathException {
            // Trailing buffered text is written before the result is closed; otherwise it would be
            // lost.
            flush();
            getResult().close();
        }

    }
}
