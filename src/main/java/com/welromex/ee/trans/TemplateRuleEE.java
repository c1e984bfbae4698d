package com.welromex.ee.trans;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PackageData;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StylesheetPackage;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.XPathException;

/**
 * A template rule that supports just-in-time compilation and streaming. Under just-in-time
 * compilation the body is left uncompiled when the stylesheet is compiled, and is compiled when
 * the template rule is first used. For a template rule in a streamable mode, the body is
 * inverted so that it can be driven by the events of a streamed document: the resulting
 * {@link ComponentInversion} is what apply-templates uses when it meets a streamed node whose
 * template rule consumes it.
 */

public class TemplateRuleEE extends TemplateRule {

    private volatile ComponentInversion inversion;
    private Compilation compilation;
    private ComponentDeclaration declaration;
    private boolean declaredStreamable;

    /**
     * Create a template rule with no properties set
     */

    public TemplateRuleEE() {
        super();
    }

    /**
     * Get the streaming inversion of this template rule
     *
     * @return the inversion, or null if the template rule is not in a streamable mode, or has not
     * yet been compiled
     */

    public ComponentInversion getInversion() {
        return inversion;
    }

    /**
     * Build the streaming inversion of the body. The body is first analysed with a striding
     * context item of the type the match pattern selects; it must be grounded (XSLT 3.0
     * guaranteed streamability of template rules), and it is then inverted. If it is not
     * grounded and the configuration allows streaming fallback, a warning is given and the
     * package falls back to non-streaming evaluation. Nothing is done if the inversion exists
     * already, if the body has not yet been compiled (it is then built when the template rule is
     * initialized), or if the package has fallen back to non-streaming evaluation.
     *
     * @throws XPathException (XTSE3430) if the body is not streamable and there is no fallback,
     * or if it cannot be inverted
     */

    public void makeInversion() throws XPathException {
        Expression body = getBody();
        PackageData pack = body == null ? null : body.getRetainedStaticContext().getPackageData();
        if (inversion != null || body == null ||
                (pack instanceof StylesheetPackage && ((StylesheetPackage) pack).isFallbackToNonStreaming())) {
            return;
        }
        ContextItemStaticInfoEE info =
                new ContextItemStaticInfoEE(getMatchPattern().getItemType(), false, Posture.STRIDING);
        Configuration config = pack.getConfiguration();
        info.setStrictStreamabilityRules(config.getBooleanProperty(Feature.STRICT_STREAMABILITY));
        List<String> reasons = new ArrayList<>();
        PostureAndSweep ps = Streamability.getStreamability(body, info, reasons);
        if (ps.getPosture() != Posture.GROUNDED) {
            boolean fallback = config.getBooleanProperty(Feature.STREAMING_FALLBACK)
                    && pack instanceof StylesheetPackage;
            if (fallback) {
                reasons.add("Falling back to non-streaming implementation");
            }
            XPathException err = Streamability.notStreamableError("Template rule is not streamable", reasons, this);
            if (fallback) {
                config.getErrorListener().warning(err);
                ((StylesheetPackage) pack).setFallbackToNonStreaming();
                return;
            }
            throw err;
        }
        ComponentInversion inv = new ComponentInversion(body);
        inv.invert(true);
        inv.setStackFrame(getStackFrameMap());
        inversion = inv;
    }

    /**
     * Keep what is needed to compile the body when the template rule is first used
     *
     * @param compilation the compilation episode
     * @param decl        the declaration of the xsl:template element
     * @param modeName    the name of the mode
     */

    @Override
    public void prepareInitializer(Compilation compilation, ComponentDeclaration decl, StructuredQName modeName) {
        this.compilation = compilation;
        this.declaration = decl;
        super.prepareInitializer(compilation, decl, modeName);
    }

    /**
     * Complete the compilation of the template rule if it was deferred (just-in-time
     * compilation): the xsl:template element is compiled and optimized, which sets the body of
     * each template rule it declares, and byte code is generated if the compilation asks for it.
     * A template rule declared streamable then gets its inversion.
     *
     * @throws XPathException if compilation or inversion fails
     */

    @Override
    public void initialize() throws XPathException {
        ComponentDeclaration decl = declaration;
        Compilation comp = compilation;
        if (getBody() == null && decl != null) {
            XSLTemplate template = (XSLTemplate) decl.getSourceElement();
            synchronized (template) {
                if (getBody() == null) {
                    template.jitCompile(comp, decl);
                    template.optimize(decl);
                    if (comp.getCompilerInfo().isGenerateByteCode()) {
                        template.generateByteCode(comp.getConfiguration().obtainOptimizer());
                    }
                }
            }
            compilation = null;
            declaration = null;
        }
        super.initialize();
        if (inversion == null && isDeclaredStreamable()) {
            synchronized (this) {
                makeInversion();
            }
        }
    }

    /**
     * Copy the template rule (as when the rules of a mode are copied), keeping it a TemplateRuleEE
     * so that the copy can be streamed. As in the superclass, a rule not yet compiled gets an
     * empty copy that is filled in by {@link #updateSlaveCopies()} once it is compiled. The copy
     * makes its own inversion from its own body.
     *
     * @return the copy
     */

    @Override
    public TemplateRule copy() {
        TemplateRuleEE copy = new TemplateRuleEE();
        copy.declaredStreamable = declaredStreamable;
        if (body == null || matchPattern == null) {
            slaveCopies.add(copy);
        } else {
            copyTo(copy);
        }
        return copy;
    }

    /**
     * Say whether the template rule belongs to a mode declared streamable
     *
     * @param streamable true if it does
     */

    @Override
    public void setDeclaredStreamable(boolean streamable) {
        declaredStreamable = streamable;
    }

    /**
     * Ask whether the template rule belongs to a mode declared streamable
     *
     * @return true if it does
     */

    @Override
    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }
}
