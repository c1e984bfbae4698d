package com.welromex.ee.update;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

/**
 * An update action that serializes a node to a resource identified by a URI.
 */
public class PutAction extends PendingUpdateAction {

    private NodeInfo node;
    private String outputUri;

    /** Apply-phase for this action (values return by getApplyPhase()) */
    public static final int PHASE = 6;

    /**
     * Create a put action.
     *
     * @param node      the node to be written
     * @param outputUri the location where the node is to be written
     */
    public PutAction(NodeInfo node, String outputUri) {
        this.node = node;
        this.outputUri = outputUri;
    }

    /**
     * Apply the action to the document (or other resource) to which it refers
     *
     * @param context         The dynamic context for expression evaluation
     * @param affectedRootSet the roots of trees that have been updated. As each pending update action
     *                        is applied, it should add the roots of the trees it has changed to this map
     * @throws XPathException if execution fails for any reason, for example if
     *                        an underlying IO error occurs.
     */

    @Override
    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // The URI string is used as the system ID of the stream result.
        Result result = new StreamResult(outputUri);
        // Output uses the executable's primary serialization properties.
        Properties props = context.getController().getExecutable().
                getPrimarySerializationProperties().getProperties();
        // Nothing is added to affectedRootSet, because writing a resource does not modify the
        // tree.
        QueryResult.serialize(node, result, props);
    }

    /**
     * Get the target node of this action
     *
     * @return the target
     */

    @Override
    public NodeInfo getTargetNode() {
        return node;
    }

    /**
     * Get the phase in which the action will be applied. Update actions have two or more
     * phases, and for each phase all the actions are executed.
     */

    @Override
    public int getApplyPhase() {
        return PHASE;
    }
}
