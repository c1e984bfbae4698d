package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.function.IntPredicate;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.StringValue;

/**
 * Streamability logic for the codepoints-to-string() function
 */

public class CodepointsToStringStreamer extends StreamingAdjunct implements FeedMaker {

    public CodepointsToStringStreamer() {
    }

    /**
     * Make a feed that applies the codepoints-to-string() to a feed of integers.
     *
     * @param watchManager the classification of the subexpression being analysed
     * @param out          the feed to which the transformed items will be written
     * @param context      the run-time evaluation context
     * @return a Feed implementing the codepoints-to-string() function
     * @throws XPathException if anything goes wrong
     */

    @Override
    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context) throws XPathException {

        // Each integer item is one codepoint added to a shared buffer, and the single string is
        // written only on close. For example, the items 65 and 66 give "AB".
        return new ItemFeed(getExpression(), out, context) {
            FastStringBuffer buffer = new FastStringBuffer(64);
            IntPredicate checker = CodepointsToStringStreamer.this.getConfiguration().getValidCharacterChecker();

            @Override
            public void processItem(Item<?> item) throws XPathException {
                if (!hasFailed()) {
                    long next = ((IntegerValue) item).longValue();
                    // The range test comes before the int cast, so a value such as 2^32+65 is
                    // rejected rather than wrapping to 65. The configured checker then rejects
                    // codepoints that are not valid XML characters.
                    if (next < 0 || next > Integer.MAX_VALUE || !checker.test((int) next)) {
                        dynamicError(new XPathException("Invalid XML character [x " + Integer.toHexString((int) next) + ']', "FOCH0001"));
                        return;
                    }
                    buffer.appendWideChar((int) ((IntegerValue) item).longValue());
                }
            }

            @Override
            public void close() throws XPathException {
                if (!hasFailed()) {
                    getResult().processItem(new StringValue(buffer.toString()));
                    super.close();
                }
                // The buffer is cleared even after a failure, so a reopened feed starts with no
                // leftover characters.
                buffer.setLength(0);
            }
        };
    }


}
