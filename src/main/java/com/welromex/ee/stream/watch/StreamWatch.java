/*
 * Reacts to document nodes in a streamed input. When one starts, it builds the watch for the
 * inverted body, anchors that watch at the document node and registers it with the watch manager.
 * The context passed to the constructor is reused, and its current iterator is replaced on each
 * document start.
 */
package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.feed.DecomposingFeed;
import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.UType;

 /**
  * A watch which responds to document nodes.
  */

public class StreamWatch extends AbstractWatch {

    private Inversion action;
    private WatchManager watchManager;
    private XPathContext context;

    public StreamWatch(Inversion action, WatchManager watchManager, XPathContext context) {
        this.action = action;
        this.watchManager = watchManager;
        this.context = context;
    }

    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        return node.getNodeKind() == Type.DOCUMENT;
    }

    /**
     * Test whether it is possible that this watch could be satisfied by a node of a given type.
     *
     * @param kind Set of potential node kinds.
     * @return true if so.
     */
    public boolean matchesNodesOfKind(UType kind) {
        // True only when the supplied kind set includes document nodes; a set holding only
        // elements gives false.
        return kind.subsumes(UType.DOCUMENT);
    }

    /**
     * The anchor is ignored, so getAnchorNode always returns null.
     */
    public void setAnchorNode(FleetingParentNode anchor) {

    }

    public FleetingParentNode getAnchorNode() {
        return null;
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        Inversion inversion = action;
        // Makes the document node the context item while the body's watch is built.
        ManualIterator<? extends NodeInfo> iter = new ManualIterator<NodeInfo>(node);
        context.setCurrentIterator(iter);
        Feed parentFeed = new DecomposingFeed(context.getReceiver());
        Watch watch = inversion.getWatch(watchManager, parentFeed, context);
        // Because the anchor is a document node, Trigger.open swaps in a terminator that throws
        // QuitParsingException.
        watch.setAnchorNode(node);
        watchManager.addWatch(watch, true);
        // Returning null keeps the document's subordinate events from this watch; only the newly
        // registered watch can act on them.
        return null;
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {

    }
}
