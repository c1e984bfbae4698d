package com.welromex.functions.extfn;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.ObjectValue;

/**
 * Implements saxon:compile-stylesheet($sheet as document-node()): the document is compiled as an
 * XSLT stylesheet with the configuration's default XSLT compiler settings, and the compiled
 * stylesheet is returned as an external object that saxon:transform() applies.
 */
public class CompileStylesheet extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the stylesheet document
     * @return the compiled stylesheet, wrapped as an external object
     * @throws XPathException if the stylesheet has static errors
     */
    @Override
    public ObjectValue<PreparedStylesheet> call(XPathContext context, Sequence[] arguments) throws XPathException {
        NodeInfo doc = (NodeInfo) arguments[0].head();
        Configuration config = context.getConfiguration();
        CompilerInfo info = new CompilerInfo(config.getDefaultXsltCompilerInfo());
        return new ObjectValue<>(Compilation.compileSingletonPackage(config, info, doc));
    }

}
