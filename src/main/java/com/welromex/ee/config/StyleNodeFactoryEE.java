package com.welromex.ee.config;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.pe.StyleNodeFactoryPE;
import com.welromex.ee.optim.MultithreadedForEach;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.XSLForEach;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.NodeImpl;

/**
 * The factory for stylesheet elements used under the enterprise configuration. Besides the
 * extension instructions handled by the professional factory, it makes the elements whose
 * compilation differs in the enterprise edition: {@code xsl:for-each} with a
 * {@code saxon:threads} attribute compiles to a multithreaded instruction, and the accumulators
 * of the package are held in a registry that can evaluate them while streaming.
 */

public class StyleNodeFactoryEE extends StyleNodeFactoryPE {

    /**
     * Create the factory
     *
     * @param config      the enterprise configuration
     * @param compilation the compilation episode
     */

    public StyleNodeFactoryEE(EnterpriseConfiguration config, Compilation compilation) {
        super(config, compilation);
    }

    /**
     * Make a stylesheet element in the XSLT namespace
     *
     * @param fingerprint the fingerprint of the element name
     * @param parent      the parent node in the stylesheet tree
     * @return the element: for {@code xsl:for-each}, the enterprise version of the element
     */

    @Override
    protected StyleElement makeXSLElement(int fingerprint, NodeImpl parent) {
        if (fingerprint == StandardNames.XSL_FOR_EACH) {
            return new XSLForEachEE();
        }
        return super.makeXSLElement(fingerprint, parent);
    }

    /**
     * Make the registry of the package's accumulators, as the configuration supplies it (the
     * enterprise registry, which can also evaluate accumulators on streamed nodes)
     *
     * @return a new accumulator registry
     */

    @Override
    public AccumulatorRegistry makeAccumulatorManager() {
        return config.makeAccumulatorRegistry();
    }

    /**
     * The {@code xsl:for-each} element. When a {@code saxon:threads} attribute is present,
     * multithreading is allowed by the configuration and the enterprise XSLT feature is
     * licensed, the instruction compiles to a {@link MultithreadedForEach}, which processes the
     * selected items in parallel on the number of threads the attribute gives, delivering the
     * results in the order of the input.
     */

    public static class XSLForEachEE extends XSLForEach {

        @Override
        public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
            Expression exp = super.compile(exec, decl);
            if (exp instanceof ForEach && ((ForEach) exp).getThreads() != null
                    && getConfiguration().getBooleanProperty(Feature.ALLOW_MULTITHREADING)
                    && getConfiguration().isLicensedFeature(2)) {
                ForEach forEach = (ForEach) exp;
                MultithreadedForEach result = new MultithreadedForEach(
                        forEach.getSelect(), forEach.getAction(), false, forEach.getThreads());
                result.setInstruction(forEach.isInstruction());
                ExpressionTool.copyLocationInfo(forEach, result);
                return result;
            }
            return exp;
        }
    }
}
