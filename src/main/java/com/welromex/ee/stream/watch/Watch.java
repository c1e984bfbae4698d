package com.welromex.ee.stream.watch;

import com.welromex.ee.stream.om.FleetingNode;
import com.welromex.ee.stream.om.FleetingParentNode;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
* A watch is a mechanism that detects whether an incoming node in a streamed document should cause
* an action to be taken.
*/
public interface Watch {


    /**
    * Test whether node matches the criteria of the watch. How the test is done depends on the
    * actual Watch implementation class.
    *
     *
     * @param node The node to be tested to see whether it matches
     * @param context The dynamic context for evaluation
     * @return true if the node matches the watch conditions
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs during matching
    */
    boolean matchesNode(FleetingNode node, XPathContext context) throws XPathException;

    /**
    * Test whether it is possible that this watch could be satisfied by a node of a given type.
    *
    * @param kind Set of potential node kinds.
    * @return true if so.
    */
    boolean matchesNodesOfKind(UType kind);


    /**
     * Supply the pipeline configuration.
     *
     * @param pipe the PipelineConfiguration
     */

    void setPipelineConfiguration(PipelineConfiguration pipe);


    /**
     * Get the pipeline configuration
     *
     * @return the PipelineConfiguration that was supplied using setPipelineConfiguration
     */

    PipelineConfiguration getPipelineConfiguration();


    /**
     * Supply a NamespaceResolver to be used when evaluating the watch.
     *
     * @param namespaceResolver the NamespaceResolver
     */

    void setNamespaceResolver(NamespaceResolver namespaceResolver);

    /**
     * Get the namespace resolver
     *
     * @return the NamespaceResolver that was supplied using setNamespaceResolver
     */

    NamespaceResolver getNamespaceResolver();


    /**
    * Provide an anchor node. The anchor node will be used to evaluate
    * any paths within the triggering condition that are relative to the anchor node.
    *
    * @param anchor the anchor node for anchor() expressions
    */

    void setAnchorNode(FleetingParentNode anchor);

    /**
     * Get the anchor node for anchor() expressions
     * @return the anchor node if one has been provided
     */

    FleetingParentNode getAnchorNode();

    /**
     * Supply the Terminator object to be used. The terminator is called when the watch
     * has no more interest in further events in the current document.
     *
     * @param terminator an object which (if called) can signal the parser that it can stop parsing now.
     * @throws net.sf.saxon.trans.XPathException if errors are detected while processing the action
     */

    void open(Terminator terminator) throws XPathException;


    /**
     * Report the start of an element node that has matched the watch condition. The return value indicates
     * the receiver to which subsequent push events are to be delivered.
     *
     * @param node     identifies the element node that triggered the watch
     * @param locationId the location possibly associated with this event
     * @return the Receiver to be notified of events within the selected node;
     * if null is returned, the subordinate events are not passed to this watch
     * @throws net.sf.saxon.trans.XPathException if any errors occur
     */

    Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException;


    /**
     * Notify the watch that a matching element has finished.
     *
     * @param locationId identifies the location from which the event was sent
     * @throws net.sf.saxon.trans.XPathException
     *          if errors occur
     */

    void endSelectedParentNode(Location locationId) throws XPathException;


    /**
     * Report the arrival of an item in the sequence being watched
     *
     * @param item the Item that matches the watch condition.
     * @throws net.sf.saxon.trans.XPathException if any errors occur
     */

    void processItem(Item<?> item) throws XPathException;

    /**
     * Close the watch.
     *
     * @throws net.sf.saxon.trans.XPathException if any error occurs
     */

    void close() throws XPathException;

}
