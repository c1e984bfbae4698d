package com.welromex.ee.trans;

import com.welromex.trans.ModePE;

import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.RuleTarget;

/**
 * A mode that can be declared streamable. When the mode is streamable, the bodies of its template
 * rules are inverted once the stylesheet is compiled, so that apply-templates can process a
 * streamed document in push mode; the accumulators named in its use-accumulators attribute are
 * the ones the streaming transformer evaluates while the document streams past.
 */

public class ModeEE extends ModePE {

    /**
     * Create a mode
     *
     * @param modeName     the name of the mode
     * @param compilerInfo the options of the compilation that declares the mode
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
    }

    /**
     * For a streamable mode, invert the body of every template rule, so that it can be evaluated
     * against a streamed document. Template rules compiled just in time are inverted when they
     * are first initialized.
     *
     * @throws XPathException if a template rule is not streamable
     */

    @Override
    public void invertStreamableTemplates() throws XPathException {
        if (isDeclaredStreamable()) {
            processRules(rule -> {
                RuleTarget target = rule.getAction();
                if (target instanceof TemplateRuleEE) {
                    ((TemplateRuleEE) target).makeInversion();
                }
            });
        }
    }

    /**
     * Export the template rules of the mode, preceded by the names of the accumulators the mode
     * uses (its use-accumulators attribute), so that a loaded package applies the same
     * accumulators to the documents the mode processes
     *
     * @param out the destination of the export
     * @throws XPathException if the export fails
     */

    @Override
    public void exportTemplateRules(ExpressionPresenter out) throws XPathException {
        if (getAccumulators() != null && !getAccumulators().isEmpty()) {
            StringBuilder names = new StringBuilder();
            for (Accumulator acc : getAccumulators()) {
                if (names.length() > 0) {
                    names.append(' ');
                }
                names.append(acc.getAccumulatorName().getEQName());
            }
            out.emitAttribute("useAcc", names.toString());
        }
        super.exportTemplateRules(out);
    }
}
