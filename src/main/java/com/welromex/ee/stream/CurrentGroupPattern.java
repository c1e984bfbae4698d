package com.welromex.ee.stream;

import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;

/**
 * The streaming pattern for a call on current-group() within a streamed xsl:for-each-group. As
 * each item of the group arrives it becomes the anchor of the watches that use this pattern
 * (see {@code ForEachGroupPartitionAction}), so the pattern matches the anchor node, like
 * {@link AnchorPattern}; unlike it, it declares that it matches the whole current group, so that
 * a trigger made from it follows the group from one member to the next.
 */

public class CurrentGroupPattern extends AnchorPattern {

    private static final CurrentGroupPattern THE_INSTANCE = new CurrentGroupPattern();

    /**
     * Get the singular instance of this class
     *
     * @return the pattern
     */

    public static CurrentGroupPattern getInstance() {
        return THE_INSTANCE;
    }

    private CurrentGroupPattern() {
    }

    /**
     * Ask whether the pattern matches the members of the current group
     *
     * @return true, always
     */

    @Override
    public boolean matchesCurrentGroup() {
        return true;
    }

    @Override
    public Pattern copy(RebindingMap rebindings) {
        return this;
    }

    @Override
    public String toString() {
        return "current-group()";
    }

    @Override
    public void export(ExpressionPresenter presenter) {
        presenter.startElement("p.currentGroup");
        presenter.endElement();
    }
}
