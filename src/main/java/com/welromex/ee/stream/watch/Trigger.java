package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.feed.Feed;
import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.QuitParsingException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A trigger is a PatternWatch which, when it detects a matching node, causes an action to
 * be triggered
 */
public class Trigger extends PatternWatch {

    private Feed action;
    private XPathContext selectionContext;
    private boolean matchCurrentGroup = false;

    /**
     * Create a trigger
     * @param selection the pattern that selects the nodes that are to trigger the action
     * @param action the action triggered when a matching node is seen
     * @param selectionContext the evaluation context for the pattern
     */
    public Trigger(Pattern selection, Feed action, XPathContext selectionContext) {
        this.action = action;
        this.selectionContext = selectionContext;
        setSelection(selection);
    }


    public boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException {
        // The context passed in is ignored; the pattern is always evaluated in the context
        // supplied to the constructor.
        return super.matchesNode(node, selectionContext);
    }

    public Feed getAction() {
        return action;
    }

    /**
     * Open the action. If the anchor node is a document node, the terminator supplied is replaced
     * by one that throws a QuitParsingException when called.
     * @param terminator the object that terminates the content of the document currently being read
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */

    public void open(Terminator terminator) throws XPathException {
        FleetingParentNode anchor = getAnchorNode();
        // Stopping early is allowed only when the anchor is a whole document, so ending the parse
        // loses nothing else that is being streamed.
        if (anchor != null && anchor.getNodeKind() == Type.DOCUMENT) {
            terminator = new Terminator() {
                public void terminate() throws QuitParsingException {
                    // Throwing stops the parser; the argument value is not explained by the code
                    // here.
                    throw new QuitParsingException(false);
                }
            };
        }
        action.open(terminator);
    }

    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId)
            throws XPathException {
        return action.startSelectedParentNode(node, locationId);
    }

    public void endSelectedParentNode(Location locationId) throws XPathException {
        action.endSelectedParentNode(locationId);
    }

    public void processItem(Item<?> item) throws XPathException {
        action.processItem(item);
    }

    public void close() throws XPathException {
        action.close();
    }

    /**
     * Ask whether the selection pattern matches the current group.
     *
     * @return if match-current-group is true
     */

    public boolean isMatchCurrentGroup() {
        return matchCurrentGroup;
    }

    public void setSelection(Pattern selection) {
        super.setSelection(selection);
        // Never resets the flag to false, so replacing the pattern with one that does not match
        // the current group leaves an earlier true in place.
        if (selection.matchesCurrentGroup()) {
            setMatchCurrentGroup(true);
        }
    }

    public void setMatchCurrentGroup(boolean matchCurrentGroup) {
        this.matchCurrentGroup = matchCurrentGroup;
    }
}
