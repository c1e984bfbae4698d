package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

/**
 * Makes the patterns by which a streamed evaluation recognises, as the parse events of the
 * streamed document go past, the nodes that an expression selects. Such a pattern is matched
 * when the start tag of a node is seen, relative to an anchor node (the context node of the
 * expression), so it must be motionless: it may test the node, its attributes and its ancestors,
 * but not its content.
 */

public class StreamingPatternMaker {

    private StreamingPatternMaker() {
    }

    /**
     * Make the streaming pattern for an expression
     *
     * @param exp     the expression, typically a path expression such as {@code child::a/b} or
     *                {@code descendant::x[@y]}
     * @param config  the configuration
     * @param reasons a list to which the reason is added if no pattern can be made; may be null
     * @return a motionless pattern matching the nodes that the expression selects, or null if
     * there is none
     */

    public static Pattern makeStreamingPattern(Expression exp, Configuration config, List<String> reasons) {
        Pattern pattern = Streamability.toStreamingPattern(exp, config);
        if (pattern == null) {
            if (reasons != null) {
                reasons.add("The expression " + exp.toShortString() + " cannot be converted to a streaming pattern");
            }
            return null;
        }
        if (!pattern.isMotionless()) {
            if (reasons != null) {
                reasons.add("The pattern " + pattern + " made from the expression " + exp.toShortString() +
                                    " is not motionless");
            }
            return null;
        }
        return pattern;
    }
}
