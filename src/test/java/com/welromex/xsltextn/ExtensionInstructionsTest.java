/*
 * Tests Saxon's extension instructions in the saxon: and s6: namespaces. Most cases go through
 * run, which wraps a template body in a stylesheet headed by HEAD and compiles it with the PE
 * style node factory. It calls the template "main" and compares the result's string form with the
 * expected text. The run helper also registers a counting extension function and records the error
 * codes that are reported. One test compiles through EnterpriseTransformerFactory instead, and
 * checks that the xsl:fallback content is produced.
 */
package com.welromex.xsltextn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.config.EnterpriseTransformerFactory;
import com.welromex.config.pe.StyleNodeFactoryPE;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.SequenceOutputter;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.StylesheetModule;
import net.sf.saxon.trans.LicenseException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceType;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The XSLT extension instructions in the saxon: and http://icl.com/saxon namespaces.
 */
public class ExtensionInstructionsTest {

    /**
     * The prefixes saxon and s6 are listed as extension-element prefixes, so elements in those
     * namespaces compile as instructions rather than as literal result elements.
     */
    private static final String HEAD = "<xsl:stylesheet version='3.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
            + " xmlns:saxon='http://saxon.sf.net/' xmlns:s6='http://icl.com/saxon' xmlns:map='http://www.w3.org/2005/xpath-functions/map'"
            + " extension-element-prefixes='saxon s6' exclude-result-prefixes='#all'>";

    /**
     * A compilation whose stylesheet tree is built by the PE style node factory, the factory
     * that ProfessionalConfiguration.makeStyleNodeFactory gives a licensed compilation
     */
    private static class ExtensionCompilation extends Compilation {
        /**
         * Created on the first request and then reused for the rest of the compilation.
         */
        private StyleNodeFactory factory;

        ExtensionCompilation(Configuration config) {
            super(config, config.makeCompilerInfo());
        }

        @Override
        public StyleNodeFactory getStyleNodeFactory(boolean topLevel) {
            if (factory == null) {
                factory = new StyleNodeFactoryPE(getConfiguration(), this);
            }
            // The flag is set again on every call because the one cached factory serves every
            // request, whatever topLevel value each request passes.
            factory.setTopLevelModule(topLevel);
            return factory;
        }
    }

    /**
     * The error listener in run fills this list, and each run clears it first, so index 0 holds
     * the first code reported by the latest compilation.
     */
    private static final List<String> errorCodes = new ArrayList<>();

    private static String run(String templateBody) throws XPathException {
        // Each run uses a fresh configuration, so extension functions and listeners do not leak
        // between cases.
        EnterpriseConfiguration config = new EnterpriseConfiguration();
        errorCodes.clear();
        config.setErrorListener(new ErrorListener() {
            @Override
            public void warning(TransformerException exception) {
            }

            @Override
            public void error(TransformerException exception) {
                errorCodes.add(((XPathException) exception).getErrorCodeLocalPart());
            }

            @Override
            public void fatalError(TransformerException exception) {
                // Fatal errors are recorded the same way, so the list gets a code whether or not
                // the error is fatal.
                error(exception);
            }
        });
        // The counter is local to one run, so in every case the first call of Q{t}next() returns
        // 1.
        AtomicInteger counter = new AtomicInteger();
        config.registerExtensionFunction(new ExtensionFunctionDefinition() {
            @Override
            public StructuredQName getFunctionQName() {
                return new StructuredQName("", "t", "next");
            }

            @Override
            public SequenceType[] getArgumentTypes() {
                return new SequenceType[0];
            }

            @Override
            public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
                return SequenceType.SINGLE_INTEGER;
            }

            @Override
            public boolean hasSideEffects() {
                // With side effects declared, the call is re-evaluated each time it appears rather
                // than treated as a reusable value; the while cases need a new number on every
                // test.
                return true;
            }

            @Override
            public ExtensionFunctionCall makeCallExpression() {
                return new ExtensionFunctionCall() {
                    @Override
                    public Sequence<?> call(XPathContext context, Sequence[] arguments) {
                        return Int64Value.makeIntegerValue(counter.incrementAndGet());
                    }
                };
            }
        });
        // The function must be registered before this step, because compiling resolves Q{t}next()
        // against the configuration.
        PreparedStylesheet pss = StylesheetModule.loadStylesheet(new StreamSource(new StringReader(
                HEAD + "<xsl:template name='main'>" + templateBody + "</xsl:template></xsl:stylesheet>")),
                new ExtensionCompilation(config));
        XsltController controller = pss.newController();
        // The controller is initialised with an empty parameter set before callTemplate, which
        // runs the template named "main" and sends its items to out.
        controller.initializeController(new GlobalParameterSet());
        SequenceOutputter out = new SequenceOutputter(controller.makePipelineConfiguration());
        controller.callTemplate(new StructuredQName("", "", "main"), out);
        // Items in the string form are separated by newlines, which the expected strings in the
        // tests mirror.
        return XdmValue.wrap(out.getSequence()).toString();
    }

    @Test
    public void withoutLicenceFallbackIsUsed() throws Exception {
        StringWriter w = new StringWriter();
        new EnterpriseTransformerFactory().newTransformer(new StreamSource(new StringReader(HEAD
                + "<xsl:template match='/'><r><saxon:do action='1'><xsl:fallback><fb/></xsl:fallback></saxon:do></r>"
                + "</xsl:template></xsl:stylesheet>")))
                .transform(new StreamSource(new StringReader("<a/>")), new StreamResult(w));
        // Only the end of the output is checked, so any XML declaration before it does not matter.
        assertTrue(w.toString(), w.toString().endsWith("<r><fb/></r>"));
    }

    @Test
    public void extensionInstructions() throws Exception {
        String[][] cases = {
            {"<saxon:while test='Q{t}next() le 3'><i/></saxon:while>", "<i/>\n<i/>\n<i/>"},
            {"<s6:while test='Q{t}next() le 2'><j/></s6:while>", "<j/>\n<j/>"},
            {"<saxon:while test='false()'><i/></saxon:while>", ""},
            {"<saxon:do action='Q{t}next(), Q{t}next()'/><xsl:sequence select='Q{t}next()'/>", "3"},
            {"<saxon:deep-update root=\"map{'a': map{'b': 1}, 'c': [map{'b': 5}]}\" select='?a, ?c?*'"
                    + " action=\"map:put(., 'b', ?b * 10)\"/>",
                    "map{\"a\":map{\"b\":10},\"c\":[map{\"b\":50}]}"},
            {"<saxon:deep-update root=\"map{'a': map{'b': map{'c': 1}}}\" select='?a, ?a?b' action=\"map:put(., 'n', 0)\"/>",
                    "map{\"a\":map{\"b\":map{\"c\":1,\"n\":0},\"n\":0}}"},
            {"<saxon:deep-update root=\"map{'a': map{'b': map{'c': 1}}}\" select='?a?b, ?a' action=\"map:put(., 'n', 0)\"/>",
                    "map{\"a\":map{\"b\":map{\"c\":1,\"n\":0},\"n\":0}}"},
            {"<saxon:tabulate-maps root=\"map{'x': 1, 'kids': [map{'y': 2}, map{'y': 3, 'x': 4}]}\" select='?kids?*'/>",
                    "map{\"_keys\":[\"kids\",1],\"x\":1,\"y\":2}\nmap{\"_keys\":[\"kids\",2],\"x\":4,\"y\":3,\"x1\":1}"},
            {"<saxon:tabulate-maps root=\"map{'_keys': 1, 'k': [map{'v': 1}]}\" select='?k?*'/>",
                    "map{\"_keys_\":[\"k\",1],\"_keys\":1,\"v\":1}"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], c[1], run(c[0]));
        }
        String[][] errors = {
            {"<saxon:while><i/></saxon:while>", "XTSE0010"},
            {"<saxon:do action='1' select='2'/>", "XTSE0090"},
        };
        for (String[] e : errors) {
            try {
                // Compilation is expected to throw; if it returns, fail reports the output string.
                fail(run(e[0]));
            } catch (XPathException err) {
                assertEquals(e[0], e[1], errorCodes.get(0));
            }
        }
        // saxon:update checks the licence again when it is validated
        try {
            fail(run("<saxon:update select='.'/>"));
        } catch (LicenseException err) {
            assertTrue(err.getMessage(), err.getMessage().endsWith("saxon:modify"));
        }
    }
}
