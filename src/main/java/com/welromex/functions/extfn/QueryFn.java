/*
 * Runs a compiled XQuery expression, held in an external object from the first argument, and
 * returns its results as a lazy sequence. The context item comes from the second argument when
 * that argument is given, and otherwise from the caller's context. A third argument supplies
 * external parameters as nodes, each named by a node name and valued by its atomized content.
 */
package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ExternalObject;

/**
 * An extension function that evaluates a compiled XQuery expression,
 * optionally with a context item and with query parameters supplied
 * as nodes, returning a sequence of items.
 */

public class QueryFn extends SystemFunction {

    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        ExternalObject queryExpression = (ExternalObject)arguments[0].head();
        if (queryExpression == null) {
            // An empty first argument gives an empty sequence.
            return EmptySequence.getInstance();
        }
        XQueryExpression exp = (XQueryExpression)queryExpression.getObject();
        DynamicQueryContext dqc = new DynamicQueryContext(context.getConfiguration());
        // Once a second argument is passed, it alone decides the context item: if that argument is
        // empty, the query gets no context item and does not fall back to the caller's.
        if (arguments.length >= 2) {
            Item source = arguments[1].head();
            if (source != null) {
                dqc.setContextItem(source);
            }
        } else {
            Item contextItem = context.getContextItem();
            if (contextItem != null) {
                dqc.setContextItem(context.getContextItem());
            }
        }
        // Parameters are read only when exactly three arguments are given.
        if (arguments.length == 3) {
            // set query parameters
            SequenceIterator iter = arguments[2].iterate();
            Item param;
            while ((param = iter.next()) != null) {
                if (param instanceof NodeInfo) {
                    switch(((NodeInfo)param).getNodeKind()) {
                        // For a document node, each child element becomes one parameter; for
                        // example, a document holding <a>1</a><b>2</b> sets parameter a to the
                        // atomized value 1 and b to 2.
                        case Type.DOCUMENT:
                            AxisIterator kids = ((NodeInfo) param).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
                            NodeInfo kid;
                            while ((kid = kids.next()) != null) {
                                AtomicSequence kidValue = kid.atomize();
                                dqc.setParameter(NameOfNode.makeName(kid).getStructuredQName(), kidValue);
                            }
                            break;
                        // An element or attribute node is itself the parameter, named by its own
                        // name.
                        case Type.ELEMENT:
                        case Type.ATTRIBUTE:
                            AtomicSequence val = param.atomize();
                            dqc.setParameter(NameOfNode.makeName((NodeInfo)param).getStructuredQName(), val);
                            break;
                        // Any other node kind, such as text or a comment, makes the whole call
                        // fail.
                        default:
                            throw new XPathException("Parameters passed to saxon:query() must be element, attribute, or document nodes");

                    }
                } else {
                    throw new XPathException("Parameters passed to saxon:query() must be nodes");
                }
            }
           }
        // Results are pulled from the query as the caller consumes them, so evaluation errors can
        // appear after call has returned.
        return SequenceTool.toLazySequence(exp.iterator(dqc));
    }

}
