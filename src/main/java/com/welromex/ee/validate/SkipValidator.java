package com.welromex.ee.validate;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;

/**
 * A validator that performs no validation of the subtree. Elements are passed on as xs:untyped and
 * attributes as xs:untypedAtomic. Unless the host language is XQuery, the ID and IDREF properties
 * implied by the original type annotations are retained; with XQuery they are removed.
 * Elements are never recorded as nilled.
 */

public class SkipValidator extends ContentValidator {

    /**
     * Set from the host language in setPipelineConfiguration; it stays false until that is called.
     */
    boolean stripIdProperty = false;
    TypeHierarchy typeHierarchy;

    public SkipValidator(Receiver next) {
        super(next);
    }

    /**
     * Set the pipeline configuration. This is invoked when the filter is added to the pipeline.
     * The PipelineConfiguration provides all sorts of information about the environment
     * in which the filter is running.
     *
     * @param pipe This includes a reference to the Configuration
     */
    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // 51 identifies XQuery as the host language
        stripIdProperty = pipe.getHostLanguage() == 51;
        typeHierarchy = pipe.getConfiguration().getTypeHierarchy();
    }

    @Override
    public SchemaType getSchemaType() {
        // A null schema type and constraint checker mean this validator checks nothing.
        return null;
    }

    @Override
    protected ConstraintChecker getConstraintChecker() {
        return null;
    }

    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties) throws XPathException {
        // Type-derived ID and IDREF flags are added only when XQuery is not the host, the type is
        // not already untyped, and the 0x2000 bit shows the flags were not already established
        // upstream.
        if (!stripIdProperty && typeCode != Untyped.getInstance() &&
                (properties & 0x2000) == 0) {
            // 0x800 marks an ID, 0x1000 an IDREF
            if (typeCode.isIdType()) {
                properties |= 0x800;
            } else if (typeCode.isIdRefType()) {
                properties |= 0x1000;
            }
            // mark the ID/IDREF properties as established
            properties |= 0x2000;
        }
        // ensure an element is never recorded as nilled
        properties &= ~0x10;
        // The element is always passed on as xs:untyped, whatever annotation arrived, so nothing
        // downstream sees a schema type from a skipped subtree.
        super.startElement(nameCode, Untyped.getInstance(), location, properties);
    }

    @Override
    protected ContentValidator getChildValidator() {
        // Returning this validator for every child keeps the whole subtree in skip mode, however
        // deep it goes.
        return this; // disable validation of the subtree
    }

    @Override
    public void attribute(NodeName nameCode, SimpleType type, CharSequence value, Location locationId, int properties) throws XPathException {
        if (!stripIdProperty && (properties & 0x2000) == 0) {
            if (type.isIdType()) {
                properties |= 0x800;
            } else if (type.isIdRefType()) {
                properties |= 0x1000;
            }
            properties |= 0x2000;
        }
        // With XQuery both ID and IDREF bits are cleared, and the 0x2000 bit is still set so later
        // stages treat the cleared flags as settled rather than recomputing them from the type.
        if (stripIdProperty) {
            properties &= ~0x1800;
            properties |= 0x2000;
        }
        // annotate the attribute as untypedAtomic
        nextReceiver.attribute(nameCode, BuiltInAtomicType.UNTYPED_ATOMIC, value, locationId, properties);
    }

    @Override
    public void append(Item item, Location locationId, int copyNamespaces) throws XPathException {
        // Nodes are decomposed into events so that they pass through startElement and attribute
        // and lose their annotations; atomic items carry none and go straight on.
        if (item instanceof NodeInfo) {
            decompose(item, locationId, copyNamespaces);
        } else {
            nextReceiver.append(item, locationId, copyNamespaces);
        }
    }

}
