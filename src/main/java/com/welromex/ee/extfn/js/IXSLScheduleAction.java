/*
 * Compiles ixsl:schedule-action into a call of the ixsl schedule-action function, passing wait,
 * document, the element's body and, when present, http-request. prepareAttributes parses the
 * attributes and checks their combination, validate fills defaults and allows at most one child,
 * which must be xsl:call-template, and compile picks the three- or four-argument form.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLCallTemplate;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.Int64Value;

/**
 * A class representing the ixsl:schedule-action element in a stylesheet. This is simply a wrapper
 * for a sequence constructor, evaluation of which will be delayed to after the creation of
 * a DOM fragment fetched from a URI.
 */

public class IXSLScheduleAction extends StyleElement {

        private Expression wait;
        private Expression document;
        private Expression httpRequest;

        /**
         * Ask whether this node is an instruction. The default implementation says it is not.
         *
         * @return true - it is an instruction
         */

        public boolean isInstruction() {
            return true;
        }

        public boolean mayContainSequenceConstructor() {
            return true;
        }

    public void prepareAttributes() throws XPathException {
        AttributeCollection atts = getAttributeList();
        // setCount counts recognised attributes and targetCount counts document and http-request;
        // no attribute at all, or both targets, is a static error with code XTSE0010. For example
        // wait alone passes, while document plus http-request fails.
        int setCount = 0;
        int targetCount = 0;
        for (int i = 0; i < atts.getLength(); i++) {
            String attName = atts.getQName(i);
            if (attName.equals("wait")) {
                // wait and http-request are parsed as XPath expressions, while document is an
                // attribute value template, so its text is literal except inside braces.
                wait = makeExpression(atts.getValue(i), i);
                setCount++;
            } else if (attName.equals("document")) {
                document = makeAttributeValueTemplate(atts.getValue(i), i);
                setCount++;
                targetCount++;
            } else if (attName.equals("http-request")) {
                httpRequest = makeExpression(atts.getValue(i), i);
                setCount++;
                targetCount++;
            } else {
                checkUnknownAttribute(atts.getNodeName(i));
            }
        }
        if (setCount == 0) {
            compileError("At least one attribute should be set on ixsl:schedule-action", "XTSE0010");
        }
        if (targetCount == 2) {
            compileError("Combination of attributes set on ixsl:schedule-action is not permitted", "XTSE0010");
        }
    }

    public void validate(ComponentDeclaration decl) throws XPathException {
               wait = typeCheck("wait", wait);
               document = typeCheck("document", document);
               httpRequest = typeCheck("http-request", httpRequest);
               // Defaults fill absent attributes after type checking: wait becomes the integer 0
               // and document the empty sequence, so the three-argument call always has all its
               // arguments; httpRequest stays null when absent.
               if (wait == null) {
                   wait = Literal.makeLiteral(Int64Value.ZERO);
               }
               if (document == null) {
                   document = Literal.makeEmptySequence();
               }
               // Reads at most two children: the first, if any, must be xsl:call-template, and any
               // second one is an error whatever its kind.
               AxisIterator kids = iterateAxis(AxisInfo.CHILD);
               NodeInfo child = kids.next();
               if (child == null) {
                   // no child: OK
               } else if (child instanceof XSLCallTemplate) {
                   // only xsl:call-template allowed
               } else {
                   compileError("Only xsl:call-template is allowed within ixsl:schedule-action", "XTSE0010");
               }
               child = kids.next();
               if (child != null) {
                   compileError("Only one child permitted within ixsl:schedule-action", "XTSE0010");
               }
           }

    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        Expression action = compileSequenceConstructor(exec, decl, true);
        // An empty body compiles to null, which is replaced by an empty-sequence literal so the
        // function still receives an action argument.
        if (action==null) {
            action = Literal.makeEmptySequence();
        }
        Expression call;
        // The four-argument form is used only when http-request was given, and appends that
        // expression as the optional map argument.
        if (httpRequest == null) {
            call = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 3)
                .makeFunctionCall(wait, document, action);
        } else {
            call = IXSLFunctionSet.getInstance().makeFunction("schedule-action", 4)
                .makeFunctionCall(wait, document, action, httpRequest);
        }
        call.setRetainedStaticContext(makeRetainedStaticContext());
        return call;
    }
}
