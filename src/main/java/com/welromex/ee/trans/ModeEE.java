package com.welromex.ee.trans;

import com.welromex.ee.optim.OptimizerEE;
import com.welromex.trans.ModePE;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleChain;
import net.sf.saxon.trans.rules.RuleSearchState;
import net.sf.saxon.trans.rules.RuleTarget;
import net.sf.saxon.tree.iter.ManualIterator;
import net.sf.saxon.z.IntSet;

/**
 * A mode that can be declared streamable. When the mode is streamable, the bodies of its template
 * rules are inverted once the stylesheet is compiled, so that apply-templates can process a
 * streamed document in push mode; the accumulators named in its use-accumulators attribute are
 * the ones the streaming transformer evaluates while the document streams past. Template rules
 * given a precondition by the EE optimizer are rejected without evaluating their pattern when
 * the precondition fails for the item.
 */

public class ModeEE extends ModePE {

    private final CompilerInfo compilerInfo;
    private Map<Rule, TokenPrecondition> preconditions = Collections.emptyMap();

    /**
     * Create a mode
     *
     * @param modeName     the name of the mode
     * @param compilerInfo the options of the compilation that declares the mode
     */

    public ModeEE(StructuredQName modeName, CompilerInfo compilerInfo) {
        super(modeName);
        this.compilerInfo = compilerInfo;
    }

    /**
     * A precondition of a template rule: the rule can match an item only if the hash of a token
     * is in the set of token hashes that a characteristic yields for the item
     */

    public static final class TokenPrecondition {
        private final Characteristic<IntSet> tokens;
        private final int tokenHash;

        /**
         * Create a precondition
         *
         * @param tokens    the characteristic giving the token hashes of the item
         * @param tokenHash the hash that must be among them
         */

        public TokenPrecondition(Characteristic<IntSet> tokens, int tokenHash) {
            this.tokens = tokens;
            this.tokenHash = tokenHash;
        }
    }

    /**
     * Rank the template rules, then give them the preconditions the optimizer of the compilation
     * finds, if it is the EE optimizer
     */

    @Override
    public void computeRankings(int start) throws XPathException {
        super.computeRankings(start);
        Optimizer optimizer = compilerInfo.getConfiguration().obtainOptimizer(compilerInfo.getOptimizerOptions());
        if (optimizer instanceof OptimizerEE) {
            makeRulePreconditions((OptimizerEE) optimizer);
        }
    }

    /**
     * Give each template rule of the mode the precondition the optimizer finds in its pattern
     *
     * @param optimizer the EE optimizer of the compilation
     * @throws XPathException if the rules cannot be processed
     */

    public void makeRulePreconditions(OptimizerEE optimizer) throws XPathException {
        Map<Rule, TokenPrecondition> map = new IdentityHashMap<>();
        processRules(rule -> {
            TokenPrecondition precondition = optimizer.makeRulePrecondition(rule.getPattern());
            if (precondition != null) {
                map.put(rule, precondition);
            }
        });
        preconditions = map;
    }

    @Override
    protected RuleSearchState makeRuleSearchState(RuleChain chain, XPathContext context) {
        return preconditions.isEmpty() ? super.makeRuleSearchState(chain, context) : new CharacteristicValues();
    }

    /**
     * Test whether a rule matches an item, rejecting it first if its precondition fails
     */

    @Override
    protected boolean ruleMatches(Rule rule, Item item, XPathContextMajor context, RuleSearchState state)
            throws XPathException {
        TokenPrecondition precondition = preconditions.get(rule);
        if (precondition != null && state instanceof CharacteristicValues) {
            IntSet tokens = ((CharacteristicValues) state).get(precondition.tokens, item, context);
            if (tokens != null && !tokens.contains(precondition.tokenHash)) {
                return false;
            }
        }
        return super.ruleMatches(rule, item, context, state);
    }

    /**
     * The state of one rule search: the value of each characteristic, computed for the item at
     * its first use and shared by all the rules with an equal characteristic
     */

    private static final class CharacteristicValues extends RuleSearchState {
        private Item<?> item;
        private final Map<Characteristic<IntSet>, IntSet> values = new HashMap<>();

        IntSet get(Characteristic<IntSet> characteristic, Item<?> item, XPathContextMajor context) {
            if (item != this.item) {
                this.item = item;
                values.clear();
            }
            IntSet value = values.get(characteristic);
            if (value == null) {
                XPathContextMinor focus = context.newMinorContext();
                focus.setCurrentIterator(new ManualIterator<>(item));
                try {
                    value = characteristic.evaluate(focus);
                } catch (XPathException e) {
                    // the full pattern decides, as it would without the precondition
                    return null;
                }
                values.put(characteristic, value);
            }
            return value;
        }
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
