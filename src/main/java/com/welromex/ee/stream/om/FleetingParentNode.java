package com.welromex.ee.stream.om;

public abstract class FleetingParentNode extends FleetingNode {

    /**
     * Stays false until setHasChildren is called; the document node sets it true on construction.
     */
    private boolean hasChildren = false;

    /**
     * Ask whether this node has been marked as having children.
     *
     * @return the value last set using {@link #setHasChildren}, false by default.
     */

    public boolean hasChildNodes() {
        return hasChildren;
    }

    public void setHasChildren(boolean has) {
        hasChildren = has;
    }
}
