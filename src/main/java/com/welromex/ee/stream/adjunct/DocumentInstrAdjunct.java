/*
 * Builds a new document node while its content is streamed. processLeft creates a tree builder
 * with the instruction's base URI and validation options, then opens it and starts a document.
 * Streamed parent nodes selected inside are written into that same receiver. processRight then
 * ends and closes the document and emits its root to the result feed. The builder and receiver set
 * in processLeft are what processRight relies on, so processLeft must run first.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.ComplexNodeEventFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.tiny.TinyBuilder;

/**
 * Streaming adjunct for a document node construction instruction
 */
public class DocumentInstrAdjunct extends ParentConstructorAdjunct implements FeedMaker {

    public DocumentInstrAdjunct() {
    }


    public Feed makeItemFeed(WatchManager watchManager, Feed out, XPathContext context)
            throws XPathException {
        return new DocumentInstrFeed(getExpression(), out, context);
    }

    public static class DocumentInstrFeed extends ComplexNodeEventFeed {

        /**
         * Created in processLeft and read in processRight to obtain the finished document's root.
         */
        private Builder builder;

        public DocumentInstrFeed(Expression exp, Feed result, XPathContext context) {
            super(exp, result, context);
        }

        @Override
        protected void processLeft(XPathContext context) throws XPathException {
            DocumentInstr exp = (DocumentInstr)getExpression();
            try {
                Controller controller = context.getController();
                Configuration config = controller.getConfiguration();
                builder = controller.makeBuilder();
                // Only a TinyBuilder is given tree statistics; any other builder is used without
                // them.
                if (builder instanceof TinyBuilder) {
                    ((TinyBuilder) builder).setStatistics(config.getTreeStatistics().SOURCE_DOCUMENT_STATISTICS);
                }
                builder.setBaseURI(exp.getStaticBaseURIString());
                builder.setTiming(false);
                PipelineConfiguration pipe = controller.makePipelineConfiguration();
                pipe.setXPathContext(context);
                pipe.setHostLanguage(Configuration.XSLT);
                builder.setPipelineConfiguration(pipe);

                // The builder is wrapped in a complex-content receiver that applies the
                // instruction's validation options. That receiver is also set on the context, so
                // content evaluated in this context is written into the document.
                Receiver out = ComplexContentOutputter.makeComplexContentReceiver(
                        builder, exp.getValidationOptions());
                context.setReceiver(out);
                out.open();
                out.startDocument(0);

                setReceiver(out);
            } catch (XPathException e) {
                e.maybeSetLocation(exp.getLocation());
                e.maybeSetContext(context);
                dynamicError(e);
            }
        }

        @Override
        public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) {
            // A streamed node is copied into the document being built; the builder stays open
            // until processRight ends the document.
            if (getReceiver() == null || hasFailed()) {
                return null;
            }
            // Open and close are made no-ops, so a copied node cannot open or close the shared
            // builder; all other events pass through to it.
            return new ProxyReceiver(getReceiver()) {
                @Override
                public void open() {
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public void endSelectedParentNode(Location locationId) {
        }

        /**
         * Needs the receiver and builder from a successful processLeft. Ending and closing the
         * document completes the tree, and then getCurrentRoot yields the document node.
         */
        protected void processRight(XPathContext context) throws XPathException {
            getReceiver().endDocument();
            getReceiver().close();
            getResult().processItem(builder.getCurrentRoot());
        }

    }


}
