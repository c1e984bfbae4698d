/*
 * Extends the standard serializer factory with extra output methods in the Saxon namespace, its
 * own XML and HTML indenters, attribute and namespace sorters, and emitters whose character
 * references follow the character-representation property. It can also chain output into a further
 * stylesheet, which it resolves, compiles and caches on the current stylesheet. It checks
 * Saxon-namespace output property values, and builds a comparator that orders property keys.
 * Several paths first check that the configuration is licensed for the professional edition:
 * custom methods, chaining, and some extension properties.
 */
package com.welromex.serialize;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.ptree.PTreeEmitter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceNormalizerWithSpaceSeparator;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TransformerReceiver;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.query.SequenceWrapper;
import net.sf.saxon.serialize.BinaryTextDecoder;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.HTML40Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLEmitter;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XHTML5Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Serializer factory for the professional edition, adding the Saxon-specific serialization
 * methods, indenters, sorters and extension serialization properties.
 */

public class SerializerFactoryPE extends SerializerFactory {

    /**
     * The configuration is kept by the superclass and read back through getConfiguration(), for
     * example by the licence check in checkExtensions.
     */
    public SerializerFactoryPE(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Create a serializer to process a serialization method specified using the Saxon namespace http://saxon.sf.net/
     */

    protected SequenceReceiver createSaxonSerializationMethod(
            String method,
            SerializationProperties serProps,
            PipelineConfiguration pipe,
            CharacterMapExpander characterMapExpander,
            ProxyReceiver normalizer,
            StreamResult result) throws XPathException {

        Properties props = serProps.getProperties();
        // The licence check runs before the method name is matched, so it covers every branch,
        // including the unknown-method error at the end.
        pipe.getConfiguration().checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "custom serialization", -1);

        // The XQuery emitter is cast to XMLEmitter and wrapped by createXMLSerializer, so it gets
        // the usual XML serializer stages. The other Saxon methods return their emitter directly.
        // The XML declaration is forced off before setOutputProperties, so the emitter sees the
        // changed value.
        if ("{http://saxon.sf.net/}xquery".equals(method)) {
            Emitter emitter = new XQueryEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty("omit-xml-declaration", "yes");
            emitter.setOutputProperties(props);
            return createXMLSerializer((XMLEmitter) emitter, serProps);
            // Warning: assumes that a character map isn't requested
        } else if ("{http://saxon.sf.net/}base64Binary".equals(method)) {
            // The base64Binary and hexBinary emitters are returned without any further pipeline
            // stage in front of them, so the result is the raw emitter.
            Emitter emitter = new Base64BinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty("omit-xml-declaration", "yes");
            emitter.setOutputProperties(props);
            return emitter;
            // Warning: assumes that a character map isn't requested
        } else if ("{http://saxon.sf.net/}hexBinary".equals(method)) {
            Emitter emitter = new HexBinaryEmitter();
            emitter.setPipelineConfiguration(pipe);
            emitter.setStreamResult(result);
            props.setProperty("omit-xml-declaration", "yes");
            emitter.setOutputProperties(props);
            return emitter;
            // Warning: assumes that a character map isn't requested
        } else if ("{http://saxon.sf.net/}ptree".equals(method)) {
            // The ptree emitter takes the pipeline in its constructor, and no output properties
            // are set on it in this branch.
            Emitter emitter = new PTreeEmitter(pipe);
            emitter.setStreamResult(result);
            return emitter;
        } else {
            // Any other name in the Saxon namespace ends here, with error code SXCH0004.
            XPathException err = new XPathException("Unknown serialization method " + method);
            err.setErrorCode("SXCH0004");
            throw err;
        }
    }

    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        HTMLIndenterPE r = new HTMLIndenterPE(next, "html");
        r.setOutputProperties(outputProperties);
        return r;
    }

    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        String method = "xhtml";
        // Only the first character of html-version is tested. "5" or "5.0" selects xhtml5, while
        // "4.01" or an absent value keeps xhtml.
        String htmlVersion = outputProperties.getProperty(SaxonOutputKeys.HTML_VERSION);
        if (htmlVersion != null && htmlVersion.startsWith("5")) {
            method = "xhtml5";
        }
        HTMLIndenterPE r = new HTMLIndenterPE(next, method);
        r.setOutputProperties(outputProperties);
        return r;
    }

    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        // With canonical set to "yes", no indentation is added at all. The returned receiver only
        // puts newlines between the document element and comments or processing instructions
        // outside it.
        if ("yes".equals(outputProperties.getProperty(SaxonOutputKeys.CANONICAL))) {
            return new OuterNewlineInserter(next);
        } else {
            XMLIndenterPE r = new XMLIndenterPE(next);
            r.setOutputProperties(outputProperties);
            return r;
        }
    }

    protected Emitter newXMLEmitter(Properties properties) {
        XMLEmitter emitter = new XMLEmitter();
        String rep = properties.getProperty(SaxonOutputKeys.CHARACTER_REPRESENTATION);
        // The value is trimmed, so " decimal " also selects decimal references. Any other value
        // leaves the emitter's default reference generator in place.
        rep = Whitespace.trim(rep);
        if ("decimal".equals(rep)) {
            emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
        }
        return emitter;
    }

    protected Emitter newHTMLEmitter(Properties properties) {
        HTMLEmitter emitter;
        // The choice between the HTML5 and HTML4 emitters depends only on the html-version
        // setting. Both then get the same character-representation handling.
        if (SaxonOutputKeys.isHtmlVersion5(properties)) {
            emitter = new HTML50Emitter();
        } else {
            emitter = new HTML40Emitter();
        }
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) {
        // Unlike the namespace sorter below, the attribute sorter receives the output properties,
        // which can carry the attribute-order setting.
        AttributeSorter r = new AttributeSorter(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    protected Receiver newNamespaceSorter(Receiver next, Properties outputProperties) {
        // The output properties are not passed on. Namespace declarations are always sorted by
        // prefix.
        return new NamespaceSorter(next);
    }

    private void setCharacterRepresention(XMLEmitter emitter, Properties properties) {
        // The property has the form "nonAscii;excluded", or a single value that is used for both
        // parts. For example, "entity;decimal" selects HTMLEntityReferenceGenerator.DECIMAL, and
        // "decimal" alone selects decimal numeric references. If the property is absent, the
        // emitter is left unchanged.
        String rep = properties.getProperty(SaxonOutputKeys.CHARACTER_REPRESENTATION);
        if (rep != null) {
            String nonASCIIrep;
            String excludedRep;
            int semi = rep.indexOf(';');
            if (semi < 0) {
                nonASCIIrep = Whitespace.trim(rep);
                excludedRep = nonASCIIrep;
            } else {
                nonASCIIrep = Whitespace.trim(rep.substring(0, semi));
                excludedRep = Whitespace.trim(rep.substring(semi + 1));
            }
            // An excluded part of "native" is treated as "entity". This sends "entity;native" to
            // the hex entity generator.
            if ("native".equals(excludedRep)) {
                excludedRep = "entity";
            }
            // A non-ASCII part of "native" leaves escaping and the reference generator as they
            // are, whatever the excluded part says.
            if (!"native".equals(nonASCIIrep)) {
                emitter.setEscapeNonAscii(true);
                if ("entity".equals(nonASCIIrep)) {
                    if ("decimal".equals(excludedRep)) {
                        emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.DECIMAL);
                    } else {
                        emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.HEX);
                    }
                } else {
                    // numeric character reference
                    if ("decimal".equals(nonASCIIrep)) {
                        emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
                    } else {
                        emitter.setCharacterReferenceGenerator(HexCharacterReferenceGenerator.THE_INSTANCE);
                    }
                }
            }
        }
    }

    protected Emitter newXHTMLEmitter(Properties properties) {
        boolean is5 = SaxonOutputKeys.isXhtmlHtmlVersion5(properties);
        XMLEmitter emitter = is5 ? new XHTML5Emitter() : new XHTML1Emitter();
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    public Receiver addTextOutputFilter(Receiver next, Properties properties) throws XPathException {
        // Only the exact value "yes" adds the binary text decoder. Otherwise the next receiver is
        // returned as it is, with no wrapper.
        boolean recognize = "yes".equals(properties.getProperty(SaxonOutputKeys.RECOGNIZE_BINARY));
        if (recognize) {
            return new BinaryTextDecoder(next, properties);
        }
        return next;
    }

    public SequenceReceiver prepareNextStylesheet(
            PipelineConfiguration pipe, String href, String baseURI, Result result) throws XPathException {
        Configuration config = pipe.getConfiguration();
        config.checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "saxon:next-in-chain", -1);

        // Load the stylesheet, using cached version if this has been used before
        PreparedStylesheet thisStylesheet = (PreparedStylesheet) pipe.getController().getExecutable();
        // Compiled stylesheets are cached on the current stylesheet, keyed by href and base URI.
        // Repeated chaining to the same target compiles it only once.
        PreparedStylesheet next = thisStylesheet.getCachedStylesheet(href, baseURI);
        if (next == null) {

            Source source = null;
            try {
                // The pipeline's URI resolver is tried first. If there is none, or it returns
                // null, the controller's standard resolver is used. A TransformerException from
                // either is rethrown as an XPathException.
                if (pipe.getURIResolver() != null) {
                    source = pipe.getURIResolver().resolve(href, baseURI);
                }
                if (source == null) {
                    source = pipe.getController().getStandardURIResolver().resolve(href, baseURI);
                }
            } catch (TransformerException e) {
                throw XPathException.makeXPathException(e);
            }
            // The compiler options are copied from the configuration's XSLT defaults. Bytecode
            // generation, target edition and just-in-time compilation are then set from the same
            // configuration.
            CompilerInfo compilerInfo = new CompilerInfo(config.getDefaultXsltCompilerInfo());
            compilerInfo.setGenerateByteCode(config.isGenerateByteCode(Configuration.XSLT));
            compilerInfo.setTargetEdition(config.getEditionCode());
            compilerInfo.setJustInTimeCompilation(config.isJITEnabled());
            next = Compilation.compileSingletonPackage(config, compilerInfo, source);
            thisStylesheet.putCachedStylesheet(href, baseURI, next);
        }

        // The destination is built from the next stylesheet's own declared serialization
        // properties and its configuration's serializer factory. The current output settings do
        // not carry over.
        Receiver destination = next.getConfiguration().getSerializerFactory().getReceiver(
                result, next.getDeclaredSerializationProperties(), pipe);

        XsltController nextController = next.newController();
        TransformerReceiver nextTransformer = new TransformerReceiver(nextController);
        // An empty parameter set is used, so no stylesheet parameter values are passed to the
        // chained stylesheet.
        nextController.initializeController(new GlobalParameterSet());
        // The chained transformation takes the current controller's base output URI as its system
        // id, and gets its own copy of the pipeline configuration.
        nextTransformer.setSystemId(pipe.getController().getBaseOutputURI());
        nextTransformer.setPipelineConfiguration(new PipelineConfiguration(pipe));
        nextTransformer.setDestination(destination);
        // The returned receiver is the entry point for the current transformation's output. The
        // sequence normalizer turns it into a document and then feeds it to the next transformer.
        return new SequenceNormalizerWithSpaceSeparator(nextTransformer);
    }

    public SequenceWrapper newSequenceWrapper(Receiver destination) {
        // The wrapper is built around the destination it is given, with no other pipeline stage
        // added here.
        return new SequenceWrapperPE(destination);
    }

    /**
     * Check an output property.
     *
     * @param key   the name of the property, in Clark notation if it is not in the
     *              standard serialization namespace
     * @param value the value of the property, as a string
     * @return the value of the property, where this is recognized as valid
     * @throws XPathException if the key is an unknown Saxon property, or is recognized as a
     *                        serialization property and the supplied value is not valid for that property
     */

    public String checkOutputProperty(String key, String value) throws XPathException {
        getConfiguration();
        // Only keys in the Saxon namespace are checked here, and all other keys go to the
        // superclass. For most keys a null value skips the checks. Character-representation and
        // next-in-chain still run the licence check when the value is null.
        if (key.startsWith("{http://saxon.sf.net/}")) {
            switch(key) {
                case SaxonOutputKeys.ATTRIBUTE_ORDER:
                    if (value != null) {
                        checkListOfClarkNamesAllowingStar(key, value);
                    }
                    break;
                case SaxonOutputKeys.CHARACTER_REPRESENTATION:
                    checkExtensions(key);
                    break;
                case SaxonOutputKeys.CANONICAL:
                    if (value != null) {
                        // checkYesOrNo returns the value that is handed back to the caller, so its
                        // result replaces the value as supplied.
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case SaxonOutputKeys.DOUBLE_SPACE:
                    if (value != null) {
                        checkExtensions(key);
                        checkListOfClarkNames(key, value);
                    }
                    break;
                case SaxonOutputKeys.INDENT_SPACES:
                    if (value != null) {
                        checkExtensions(key);
                        checkNonNegativeInteger(key, value);
                    }
                    break;
                case SaxonOutputKeys.LINE_LENGTH:
                    if (value != null) {
                        checkExtensions(key);
                        checkNonNegativeInteger(key, value);
                    }
                    break;
                case SaxonOutputKeys.NEXT_IN_CHAIN:
                    checkExtensions(key);
                    // no further checks
                    break;
                case SaxonOutputKeys.NEXT_IN_CHAIN_BASE_URI:
                    // no further checks
                    break;
                case SaxonOutputKeys.NEWLINE:
                    // no further checks
                    break;
                // The parameter-document and property-order keys, along with newline,
                // next-in-chain-base-uri and stylesheet-version, are accepted with no check on
                // their value.
                case SaxonOutputKeys.PARAMETER_DOCUMENT:
                    break;
                case SaxonOutputKeys.PARAMETER_DOCUMENT_BASE_URI:
                    break;
                case SaxonOutputKeys.PROPERTY_ORDER:
                    break;
                case SaxonOutputKeys.RECOGNIZE_BINARY:
                    if (value != null) {
                        checkExtensions(key);
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case SaxonOutputKeys.REQUIRE_WELL_FORMED:
                    if (value != null) {
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case SaxonOutputKeys.SINGLE_QUOTES:
                    if (value != null) {
                        checkExtensions(key);
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case SaxonOutputKeys.STYLESHEET_VERSION:
                    // no further checks
                    break;
                case SaxonOutputKeys.SUPPLY_SOURCE_LOCATOR:
                    if (value != null) {
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case SaxonOutputKeys.UNFAILING:
                    if (value != null) {
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case SaxonOutputKeys.WRAP:
                    if (value != null) {
                        checkExtensions(key);
                        value = checkYesOrNo(key, value);
                    }
                    break;
                default:
                    // An unrecognised key in the Saxon namespace is rejected with XQST0109, rather
                    // than being passed to the superclass.
                    throw new XPathException("Unknown serialization parameter " + Err.wrap(key), "XQST0109");
            }
            return value;
        } else {
            return super.checkOutputProperty(key, value);
        }
    }

    protected void checkExtensions(String key) {
        // The feature description names the key, so a licence failure reports which extension
        // property was used.
        getConfiguration().checkLicensedFeature(Configuration.LicenseFeature.PROFESSIONAL_EDITION, "custom serialization " + key, -1);
    }

    protected Comparator<AtomicValue> getPropertySorter(final String propertyOrder) {
        // Keys listed after "*" sort after all unlisted keys; unlisted keys sort alphabetically
        final int MIDDLE_GROUND = 10000000;
        // Each listed key maps to its position in the list, and "*" adds 10000001 to the position
        // counter. With "a b * c", a maps to 0, b to 1 and c to 10000003. If a key is listed
        // twice, the later position replaces the earlier one.
        final Map<String, Integer> knownKeys = new HashMap<String, Integer>();
        int pos = 0;
        StringTokenizer tokenizer = new StringTokenizer(propertyOrder, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken();
            if (key.equals("*")) {
                pos += MIDDLE_GROUND + 1;
            } else {
                knownKeys.put(key, pos++);
            }
        }

        return new Comparator<AtomicValue>() {
            public int compare(AtomicValue p1, AtomicValue p2) {
                Integer k1 = knownKeys.get(p1.getStringValue());
                Integer k2 = knownKeys.get(p2.getStringValue());
                // An unlisted key compares as if it sat at 10000000. In the "a b * c" example, a
                // and b sort before every unlisted key, and c sorts after them.
                if (k1 != null) {
                    if (k2 == null) {
                        return k1.compareTo(MIDDLE_GROUND);
                    } else {
                        return k1.compareTo(k2);
                    }
                } else {
                    if (k2 != null) {
                        return Integer.compare(MIDDLE_GROUND, k2);
                    } else {
                        // When neither key is listed, they are ordered by plain string comparison
                        // of their string values.
                        return p1.getStringValue().compareTo(p2.getStringValue());
                    }
                }
            }
        };
    }
}
