/*
 * Runs a compiled stylesheet, passed as an external object, against a source node and returns the
 * root of the result tree. Global parameters are collected from an optional third argument. That
 * argument may hold element or attribute nodes, each giving a parameter named after the node with
 * its atomized value, document nodes, whose child elements are treated the same way, or maps keyed
 * by string or QName. A fresh controller then receives the parameters, is initialized, and applies
 * templates to the source into a tree builder from the calling controller.
 */
package com.welromex.functions.extfn;

import javax.xml.transform.TransformerException;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NameOfNode;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.tiny.TinyBuilder;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ExternalObject;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;

public class TransformFn extends SystemFunction {

    /**
     * Implement the saxon:transform() function.
     *
     * @param context Evaluation environment
     * @param arguments the supplied arguments to the function
     * @return the result tree produced by the transformation
     * @throws XPathException in case of a dynamic error during execution,
     *                        of if an incorrect instance is passed as the first argument
     */

    @Override
    public NodeInfo call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Any TransformerException raised while setting up or running the controller is converted
        // to an XPathException at the end.
        try {
            ExternalObject<PreparedStylesheet> templatesObject = (ExternalObject<PreparedStylesheet>) arguments[0].head();
            // An empty first or second argument returns null, meaning no result tree.
            if (templatesObject == null) {
                return null;
            }
            PreparedStylesheet pss = templatesObject.getObject();
            NodeInfo source = (NodeInfo)arguments[1].head();
            if (source == null) {
                return null;
            }

            // A new controller is created for each call, so parameter values and transformation
            // state do not carry over between calls.
            XsltController transformer = pss.newController();

            GlobalParameterSet params = new GlobalParameterSet();
            if (arguments.length == 3) {
                // The third argument contains parameter values
                SequenceIterator iter = arguments[2].iterate();
                Item param;
                while ((param = iter.next()) != null) {
                    if (param instanceof NodeInfo) {
                        // For example, an element p:n with text content 5 becomes parameter p:n
                        // with its atomized value "5".
                        switch (((NodeInfo)param).getNodeKind()) {
                            case Type.ELEMENT:
                            case Type.ATTRIBUTE: {
                                setTransformerParameter(param, params, source);
                                break;
                            }
                            case Type.DOCUMENT: {
                                // Only element children become parameters; text, comment and other
                                // child nodes of the document are skipped.
                                AxisIterator kids = ((NodeInfo) param).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
                                Item kid;
                                while ((kid=kids.next()) != null) {
                                    setTransformerParameter(kid, params, source);
                                }
                                break;
                            }
                            default: {
                                throw new XPathException("Parameters passed to saxon:transform() must be element, attribute, or document nodes");
                            }
                        }
                    } else if (param instanceof MapItem){
                        // For example, map{'n': 3} sets parameter n, in no namespace, to 3. A key
                        // that is neither a string nor a QName is passed over without error.
                        for (KeyValuePair pair : ((MapItem) param).keyValuePairs()) {
                            AtomicValue key = pair.key;
                            GroundedValue val = pair.value.materialize();
                            if (key instanceof StringValue) {
                                params.put(new StructuredQName("", "", key.getStringValue()), val);
                            } else if (key instanceof QNameValue) {
                                params.put(((QNameValue) key).getStructuredQName(), val);
                            }
                        }
                    } else {
                        throw new XPathException("Parameters passed to saxon:transform() must be nodes");
                    }
                }
            }

            Builder builder = context.getController().makeBuilder();
            if (builder instanceof TinyBuilder) {
                ((TinyBuilder) builder).setStatistics(
                        context.getConfiguration().getTreeStatistics().RESULT_TREE_STATISTICS);
            }
            // The function conversion rules turn supplied values into each parameter's declared
            // type. For example, the untyped "5" from an atomized element can fill a parameter
            // declared as xs:integer.
            transformer.setApplyFunctionConversionRulesToExternalVariables(true);
            // The parameters must be bound before applyTemplates, because the global variables are
            // evaluated against this set.
            transformer.initializeController(params);
            transformer.applyTemplates(source, new TreeReceiver(builder));
            return builder.getCurrentRoot();
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }

    private static void setTransformerParameter(Item param, GlobalParameterSet params, NodeInfo source) throws XPathException {
        // The parameter name carries the node's namespace URI and local name. The value is the
        // node's typed value, not the node itself.
        NodeName name = NameOfNode.makeName((NodeInfo) param);
        AtomicSequence val = param.atomize();
        params.put(name.getStructuredQName(), val);
    }

}
