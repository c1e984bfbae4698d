/*
 * Filters the items of an on-empty clause inside a conditional block, asking the block's feed
 * whether it is still empty.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FilteringFeed;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming implementation of on-empty within a conditional block
 */

public class OnEmptyAdjunct extends FilteringAdjunct {

    /**
     * Make a filter for the<code>Condition</code> object
     *
     * @return a Filter object for this expression
     */
    @Override
    public FilteringFeed.Filter makeFilter(XPathContext context, Feed out) throws XPathException {
        // The out feed must be the enclosing ConditionalBlockFeed; any other feed fails this cast.
        final ConditionalBlockAdjunct.ConditionalBlockFeed nextFeed = (ConditionalBlockAdjunct.ConditionalBlockFeed) out;
        return new FilteringFeed.Filter() {
            // Holds the position at which the block was first seen empty. Once it is set, later
            // positions return 1 without asking the block again.
            int firstMatch = Integer.MAX_VALUE;
            
            @Override
            public int matches(Item item, int position) throws XPathException {
                if (position > firstMatch) {
                    return 1;
                } else {
                    if (nextFeed.isEmpty()) {
                        firstMatch = position;
                        return 1;
                    } else {
                        // While the block has content, the item gets 2 and the check is repeated
                        // for the next item.
                        return 2;
                    }
                }
            }
        };
    }
}
