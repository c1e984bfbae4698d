package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;

/**
 * A pending update action, such as a rename, insert, replace, delete or put, held in a pending update
 * list until the list is applied.
 */
public abstract class PendingUpdateAction {

    private Expression originator;

    /**
     * Apply the action
     *
     * @param context         the dynamic evaluation context
     * @param affectedRootSet the roots of the trees changed; the action adds those it changes
     * @throws XPathException if the action fails
     */
    public abstract void apply(XPathContext context, Set affectedRootSet) throws XPathException;

    /**
     * Get the target node of the action
     *
     * @return the target node
     */
    public abstract NodeInfo getTargetNode();

    /**
     * Get the phase in which the action is applied: lower phases are applied first
     *
     * @return the apply phase
     */
    public abstract int getApplyPhase();

    /**
     * Set the expression that created this action, used for error locations and for the package
     * whose key indexes are cleared after the update
     *
     * @param originator the creating expression
     */
    public void setOriginator(Expression originator) {
        this.originator = originator;
    }

    /**
     * Get the expression that created this action
     *
     * @return the creating expression
     */
    public Expression getOriginator() {
        return originator;
    }

    /**
     * Detach a node name from the node it may have been taken from, so that it stays the same when
     * that node is later renamed or deleted
     *
     * @param name the name
     * @return a name that depends on no node
     */
    protected NodeName fixNodeName(NodeName name) {
        if (name instanceof FingerprintedQName) {
            return name;
        }
        return name.hasFingerprint()
                ? new FingerprintedQName(name.getPrefix(), name.getURI(), name.getLocalPart(), name.getFingerprint())
                : new FingerprintedQName(name.getPrefix(), name.getURI(), name.getLocalPart());
    }
}
