/*
 * Supplies the streaming feed for an atomic sequence conversion: makeItemFeed builds a mapping
 * function that holds the expression's converter and wraps the downstream feed in an
 * ItemMappingFeed, so each item arriving from upstream is converted before being passed on to out.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemMappingFeed;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.trans.XPathException;

/**
 * StreamingAdjunct for an AtomicSequenceConverter expression, which converts atomic values
 * from one type to another.
 */
public class AtomicSequenceConverterAdjunct extends StreamingAdjunct implements FeedMaker {

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {
        AtomicSequenceConverter.AtomicSequenceMappingFunction mapper =
                new AtomicSequenceConverter.AtomicSequenceMappingFunction();
        // The converter is taken from the expression itself, so streamed evaluation applies the
        // same conversion as the compiled expression.
        mapper.setConverter(((AtomicSequenceConverter)getExpression()).getConverter());
        return new ItemMappingFeed(getExpression(), out, context, mapper);
    }
}
