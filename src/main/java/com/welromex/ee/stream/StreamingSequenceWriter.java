package com.welromex.ee.stream;

import com.welromex.ee.stream.feed.Feed;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A SequenceWriter that delivers each item it is given (including nodes built from the events
 * it receives) to a {@link Feed}, so that instructions evaluated in push mode within a streamed
 * evaluation can write their results into the streaming pipeline.
 */

public class StreamingSequenceWriter extends SequenceWriter {

    private final Feed feed;

    /**
     * Create a StreamingSequenceWriter
     *
     * @param pipe the pipeline configuration
     * @param feed the feed to which the items are delivered
     */

    public StreamingSequenceWriter(PipelineConfiguration pipe, Feed feed) {
        super(pipe);
        this.feed = feed;
    }

    /**
     * Deliver an item to the feed
     *
     * @param item the item to be delivered
     * @throws XPathException if the feed fails
     */

    @Override
    public void write(Item item) throws XPathException {
        feed.processItem(item);
    }
}
