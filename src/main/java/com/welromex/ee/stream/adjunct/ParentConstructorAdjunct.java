package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.instruct.InstructionWithComplexContent;
import net.sf.saxon.trans.XPathException;

/**
 * Common streaming support for instructions that construct a parent node (a document or an
 * element) or a result document from their content: xsl:document, xsl:element and literal
 * result elements, xsl:result-document. Their streamability follows the general rules (the
 * content is absorbed, so the result is grounded); when the content consumes the streamed input,
 * the node is built from the events of the content as they arrive, by the feed that the
 * subclass makes.
 */

public abstract class ParentConstructorAdjunct extends StreamingAdjunct {

    /**
     * Get a feed maker for one operand of the instruction
     *
     * @param arg the 0-based number of the operand that consumes the streamed input
     * @return this adjunct, if it makes feeds and the operand is the content of the node; otherwise
     * a feed maker that evaluates the instruction once the operand has been read
     * @throws XPathException if no feed maker can be made
     */

    @Override
    public FeedMaker getFeedMaker(int arg) throws XPathException {
        if (this instanceof FeedMaker && getOperandExpression(arg) == getContentExpression()) {
            return (FeedMaker) this;
        }
        return getDefaultFeedMaker(arg);
    }

    /**
     * Get the content expression of the instruction
     *
     * @return the expression that computes the content of the constructed node
     */

    protected Expression getContentExpression() {
        return ((InstructionWithComplexContent) getExpression()).getContentExpression();
    }

    private Expression getOperandExpression(int arg) {
        int i = 0;
        for (Operand o : getExpression().operands()) {
            if (i++ == arg) {
                return o.getChildExpression();
            }
        }
        return null;
    }
}
