/*
 * Passes the output of an on-non-empty clause straight through when the enclosing conditional
 * block already has content, and otherwise parks it as tentative content of that block. Items go
 * through processItem, while event output goes through getReceiver, which builds a tree for the
 * parked case.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Implementation of on-non-empty within a conditional block
 */

public class OnNonEmptyAdjunct extends TransmissionAdjunct {

    /**
     * Make a feed that passes items on while the enclosing conditional block is non-empty,
     * and otherwise records them as tentative content of that block
     *
     * @param out The feed of the enclosing conditional block
     * @return the feed that this expression writes to
     */
    @Override
    public Feed makeItemFeed(WatchManager watchManager, final Feed out, XPathContext context) throws XPathException {

            return new ItemFeed(out, context) {

                // out must be the enclosing ConditionalBlockFeed; the cast fails for any other
                // feed.
                final ConditionalBlockAdjunct.ConditionalBlockFeed nextFeed = (ConditionalBlockAdjunct.ConditionalBlockFeed) out;
                private SequenceReceiver builder = null;

                @Override
                public void processItem(Item<?> item) throws XPathException {
                    // The emptiness test is repeated for every item, so items that arrive after
                    // the block gains content go straight to out.
                    if (nextFeed.isEmpty()) {
                        nextFeed.addTentativeContent(item);
                    } else {
                        out.processItem(item);
                    }
                }

                @Override
                public Receiver getReceiver() {
                    if (nextFeed.isEmpty()) {
                        // One builder serves all event output while the block is empty. When it is
                        // closed, it adds the root of the built tree to the block as a single
                        // tentative item.
                        if (builder != null) {
                            return builder;
                        } else {
                            final TinyBuilder tb = new TinyBuilder(getPipelineConfiguration());
                            TreeReceiver tr = new TreeReceiver(tb);
                            builder = new ProxyReceiver(tr) {
                                @Override
                                public void close() throws XPathException {
                                    nextFeed.addTentativeContent(tb.getCurrentRoot());
                                }
                            };
                            try {
                                builder.open();
                            } catch (XPathException e) {
                                // A failure to open the builder is turned into an AssertionError
                                // rather than reported as a dynamic error.
                                throw new AssertionError(e);
                            }
                            return builder;
                        }
                    } else {
                        // Once the block has content, event output goes directly to the enclosing
                        // feed's receiver.
                        return out.getReceiver();
                    }
                }

                

            };

    }

}
