package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceBindingSet;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.BigDecimalValue;

/**
 * This class is a Receiver used to filter out any elements whose versioning attributes
 * indicate that they should be ignored.
 */
public class VersionControlFilter extends ProxyReceiver {

    /**
     * The compiler supplies the language version and receives the warnings and errors raised while
     * reading versioning attributes.
     */
    private SchemaCompiler compiler;

    /**
     * Zero while events pass through; otherwise the nesting depth inside an ignored element, so 1
     * means the ignored element itself is open.
     */
    private int depthOfHole = 0;

    /**
     * Set when xs:schema itself is excluded: the schema element is still passed on so the document
     * stays well formed, but everything beneath it is dropped.
     */
    private boolean emptySchemaElement = false;

    private BigDecimalValue thisVersion;
    private boolean isXSD11;

    /**
     * Errors are recorded rather than thrown at once so that every bad attribute in the document
     * is reported before endDocument fails.
     */
    private boolean foundErrors;

    public VersionControlFilter(SchemaCompiler compiler, Receiver next) {
        super(next);
        this.compiler = compiler;
        int xsdVersion = compiler.getLanguageVersion();
        // Any language version other than 10 is treated as 1.1, so the comparisons below use 1.0
        // or 1.1 as decimals.
        thisVersion = new BigDecimalValue(new BigDecimal(xsdVersion==10 ? "1.0" : "1.1"));
        isXSD11 = (xsdVersion==11);
    }

     @Override
    public void open() throws XPathException {
        nextReceiver.open();
     }

    /**
     * Supply the StartTagBuffer for each element. This needs to be called before the
     * startElement event.
     *
     * @param stb the buffer holding the attributes and namespaces of the current start tag
     */
    public void setStartTagBuffer(StartTagBuffer stb) {
        startTag = stb;
    }

    /**
     * Must be set before each startElement, since the versioning attributes are read from this
     * buffer rather than from attribute events.
     */
    private StartTagBuffer startTag;

    /**
     * Notify the start of a new element
     *
     * @param elemName   identifies the element name
     * @param typeCode the type annotation of the element
     * @param properties bit-significant flags and properties of the element node
     *
     * @throws net.sf.saxon.trans.XPathException for example if there are problems in the representation of a namespace or attribute
     */
    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        // Once the schema element has been kept but emptied, every descendant opens a hole;
        // endElement still counts down, so the final end tag of xs:schema reaches the next
        // receiver.
        if (emptySchemaElement) {
            depthOfHole++;
            return;
        }
        if (depthOfHole == 0) {
            // Every versioning attribute on one element must allow it; the first condition that
            // excludes it stops the scan through the labelled break.
            boolean ignore = false;
            AttributeCollection atts = startTag.getAllAttributes();
            int numberOfAttributes = atts.getLength();
            outer:
            for (int a = 0; a < numberOfAttributes; a++) {
                if (atts.getNodeName(a).hasURI("http://www.w3.org/2007/XMLSchema-versioning")) {
                    String localName = atts.getNodeName(a).getLocalPart();
                    try {
                        switch (localName) {
                            case "minVersion": {
                                BigDecimalValue dv = parseDecimalValue(atts.getValue(a));
                                // minVersion is inclusive: with minVersion="1.1", a 1.0 compiler
                                // drops the element and a 1.1 compiler keeps it.
                                if (thisVersion.compareTo(dv) < 0) {
                                    ignore = true;
                                    break outer;
                                }
                                break;
                            }
                            case "maxVersion": {
                                BigDecimalValue dv = parseDecimalValue(atts.getValue(a));
                                // maxVersion is exclusive: with maxVersion="1.1", a 1.1 compiler
                                // drops the element and only 1.0 keeps it.
                                if (thisVersion.compareTo(dv) >= 0) {
                                    ignore = true;
                                    break outer;
                                }
                                break;
                            }
                            case "typeAvailable": {
                                Set<StructuredQName> typesAvailable = parseListOfQNames(atts.getValue(a), startTag);
                                for (StructuredQName name : typesAvailable) {
                                    // The element is kept only if every listed type is known; one
                                    // unknown type excludes it.
                                    if (!isAutomaticallyKnownTypeName(name)) {
                                        ignore = true;
                                        break outer;
                                    }
                                }
                                break;
                            }
                            case "typeUnavailable": {
                                Set<StructuredQName> typesUnavailable = parseListOfQNames(atts.getValue(a), startTag);
                                // The element is excluded unless at least one listed type is
                                // unknown; an empty list excludes it.
                                boolean allTypesKnown = true;
                                for (StructuredQName name : typesUnavailable) {
                                    if (!isAutomaticallyKnownTypeName(name)) {
                                        // Only this loop is left; versioning attributes after
                                        // this one on the same element are still checked.
                                        allTypesKnown = false;
                                        break;
                                    }
                                }
                                if (allTypesKnown) {
                                    ignore = true;
                                    break outer;
                                }
                                break;
                            }
                            case "facetAvailable": {
                                Set<StructuredQName> facetsAvailable = parseListOfQNames(atts.getValue(a), startTag);
                                for (StructuredQName name : facetsAvailable) {
                                    if (!isKnownFacetName(name)) {
                                        // The element is kept only if every listed facet is known;
                                        // one unknown facet excludes it.
                                        ignore = true;
                                        break outer;
                                    }
                                }
                                break;
                            }
                            case "facetUnavailable": {
                                Set<StructuredQName> facetsUnavailable = parseListOfQNames(atts.getValue(a), startTag);
                                // The element is excluded unless at least one listed facet is
                                // unknown, so an empty list excludes it.
                                boolean allFacetsKnown = true;
                                for (StructuredQName name : facetsUnavailable) {
                                    if (!isKnownFacetName(name)) {
                                        allFacetsKnown = false;
                                        break;
                                    }
                                }
                                if (allFacetsKnown) {
                                    ignore = true;
                                    break outer;
                                }
                                break;
                            }
                            default:
                                compiler.warning("Unrecognized attribute name " + atts.getQName(a), location);
                        }
                    } catch (XPathException e) {
                        try {
                            // A bad value is reported but leaves the element included; foundErrors
                            // makes endDocument fail later.
                            compiler.error("Invalid value for attribute " + atts.getQName(a) + ": " + e.getMessage(), location);
                            // but keep looking for other errors...
                            foundErrors = true;
                        } catch (SchemaException e1) {
                            // no action
                        }
                    }
                }
            }
            if (ignore) {
                // An excluded non-schema element opens a hole, suppressing it and its whole
                // subtree, including its end tag.
                if (!elemName.equals(XS_SCHEMA)) {
                    depthOfHole = 1;
                    return;
                } else {
                    emptySchemaElement = true;
                }
            }
            nextReceiver.startElement(elemName, typeCode, location, properties);
        } else {
            depthOfHole++;
        }
    }

    /**
     * The expected root element name, compared against the name of an excluded element to decide
     * whether to keep an empty schema element.
     */
    private static FingerprintedQName XS_SCHEMA = new FingerprintedQName(
            "xs", "http://www.w3.org/2001/XMLSchema", "schema", 617);

    @Override
    public void namespace(NamespaceBindingSet namespaceBindings, int properties) throws XPathException {
        // Namespaces, attributes, startContent and characters are dropped inside a hole, and pass
        // through unchanged otherwise.
        if (depthOfHole == 0) {
            nextReceiver.namespace(namespaceBindings, properties);
        }
    }

    /**
     * Notify an attribute. The attribute is passed on unless it belongs to an element
     * that is being ignored.
     *
     * @param nameCode   the name of the attribute
     * @param typeCode the type annotation of the attribute
     * @param value      the string value of the attribute
     * @param locationId the location of the node in the source, or null if unknown
     * @param properties Bit significant value
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if the next receiver reports an error
     */
    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode,
                          CharSequence value, Location locationId, int properties)
            throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Notify the start of the content, that is, the completion of all attributes and namespaces.
     * Note that the initial receiver of output from XSLT instructions will not receive this event,
     * it has to detect it itself. Note that this event is reported for elements only, not for
     * other nodes.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */
    @Override
    public void startContent() throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.startContent();
        }
    }


    /**
     * Notify the end of an element. The receiver must maintain a stack if it needs to know which
     * element is ending.
     *
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    @Override
    public void endElement() throws XPathException {
        // Inside a hole this counts down; the end tag that brings the depth back to zero belongs
        // to the ignored element and is not passed on.
        if (depthOfHole > 0) {
            depthOfHole--;
        } else {
            nextReceiver.endElement();
        }
    }

    /**
     * Character data.
     *
     * @param chars      The characters
     * @param locationId Location identifier
     * @param properties Bit significant properties of the text node. The following bits are
     *                   defined: DISABLE_ESCAPING is set if the text node is to be output without escaping special
     *                   characters. NO_SPECIAL_CHARS is set if the text is known to consist entirely of _printable_
     *                   ascii characters (x20-x7E)
     * @throws net.sf.saxon.trans.XPathException
     */
    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (depthOfHole == 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
    }

    /**
     * Processing Instruction
     *
     * @param target     The PI name. This must be a legal name (it will not be checked).
     * @param data       The data portion of the processing instruction
     * @param locationId The location information for the node. For a text node, since it
     *                   has no system id, the parser will supply the system id of the enclosing element (perhaps innermost external
     *                   element?)
     * @param properties Additional information about the PI.
     */
    @Override
    public void processingInstruction(String target, CharSequence data, Location locationId, int properties) {
        // no action
    }

    /**
     * Output a comment
     */
    @Override
    public void comment(CharSequence chars, Location locationId, int properties) throws XPathException {
        // no action
    }

    /**
     * End of the document.
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if errors were found in the values of schema versioning attributes
     */
    @Override
    public void endDocument() throws XPathException {
        // The remaining events are completed first, and only then is the failure raised if any
        // versioning attribute was invalid.
        super.endDocument();
        if (foundErrors) {
            throw new XPathException("One or more errors were found in the content of schema versioning attributes");
        }
    }

    private BigDecimalValue parseDecimalValue(String value) throws ValidationException {
        // Throws ValidationException for a lexically invalid decimal; the caller catches it as an
        // XPathException and reports it.
        return (BigDecimalValue) BigDecimalValue.makeDecimalValue(value, true).asAtomic();
    }

    /**
     * Parse a list of QNames
     *
     * @param value     the string value of the attribute
     * @param resolver  used to resolve QNames against in-scope namespaces
     * @return the list of StructuredQNames in a format suitable for inserting into the relevant set
     */

    private Set<StructuredQName> parseListOfQNames(String value, NamespaceResolver resolver) throws XPathException {
        Set<StructuredQName> result = new HashSet<>(4);
        // Tokens are split on XML whitespace, so leading, trailing or repeated spaces produce no
        // empty names; duplicates collapse in the set.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            // Unprefixed names are resolved using the in-scope default namespace taken from the
            // start tag.
            StructuredQName val = StructuredQName.fromLexicalQName(
                    tok, true, false, resolver);
            result.add(val);
        }
        return result;
    }

    private boolean isKnownFacetName(StructuredQName name) {
        String localName = name.getLocalPart();
        // Facet names are checked against the active language version, and one Saxon-namespace
        // name is also accepted.
        return name.hasURI("http://www.w3.org/2001/XMLSchema") && Facet.isFacetName(localName, isXSD11 ? 11 : 10) ||
                name.hasURI("http://saxon.sf.net/") && localName.equals("preprocess");
    }

    private boolean isAutomaticallyKnownTypeName(StructuredQName name) {
        // A type counts as known only when it has a standard fingerprint and a built-in type
        // definition.
        int fp = StandardNames.getFingerprint(name.getURI(), name.getLocalPart());
        // xs:error is known only under XSD 1.1
        return fp != -1 && BuiltInType.getSchemaType(fp) != null && (isXSD11 || fp != StandardNames.XS_ERROR);
    }
}
