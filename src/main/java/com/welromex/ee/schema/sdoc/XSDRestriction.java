package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:restriction element: within xs:simpleType it derives the simple type from its base by
 * facets; within xs:simpleContent it derives a complex type with simple content, restricting the
 * content by facets; within xs:complexContent it derives a complex type by restricting the content
 * model and attributes of its base.
 */

public class XSDRestriction extends SchemaElement {

    private SimpleTypeDefinition simpleType;

    /**
     * Read the attributes and set the base type
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        allowAttributes(atts, new String[]{"base", "id"});
        processId();
        String base = atts.getValue("", "base");
        int fp = -1;
        if (base != null) {
            try {
                fp = getFingerprint(base, 0);
            } catch (SchemaException e) {
                error(e.getMessage());
            }
        }
        if (getParent() instanceof XSDSimpleType || getParent() instanceof XSDSimpleContent) {
            simpleType = getContainingSimpleType();
            simpleType.setDerivationMethodName("restriction");
            if (fp != -1) {
                simpleType.setBaseTypeReference(new TypeReference(fp, getConfiguration(), this));
            }
        }
        XSDComplexType ct = getContainingComplexType();
        if (ct != null) {
            if (base == null) {
                error("The base attribute of xs:restriction is required here");
            } else if (fp != -1) {
                ct.getComplexType().setBaseTypeReference(new TypeReference(fp, getConfiguration(), this));
            }
            ct.getComplexType().setDerivationMethod(SchemaType.DERIVATION_RESTRICTION);
        }
    }

    /**
     * Check the content, which depends on the parent element
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (getParent() instanceof XSDSimpleType) {
            checkContentModel(SIMPLE_TYPE_TERMS, SIMPLE_TYPE_TARGETS, true);
        } else if (getParent() instanceof XSDSimpleContent) {
            checkContentModel(SIMPLE_CONTENT_TERMS, SIMPLE_CONTENT_TARGETS, true);
        } else {
            checkContentModel(XSDExtension.COMPLEX_TERMS, XSDExtension.COMPLEX_TARGETS, false);
        }
        if (simpleType != null) {
            boolean inline = getChildElement(XSDSimpleType.class) != null;
            if (inline && getAttributeValue("", "base") != null && getParent() instanceof XSDSimpleType) {
                mutuallyExclusiveElementAndAttribute("simpleType", "base");
            } else if (!inline && getAttributeValue("", "base") == null) {
                error("An xs:restriction element must have either a base attribute or an xs:simpleType child");
            }
        }
    }

    // 578 annotation, 621 simpleType, then the facets: 592 enumeration, 595 fractionDigits,
    // 601 length, 603 maxExclusive, 604 maxInclusive, 605 maxLength, 607 minExclusive,
    // 608 minInclusive, 609 minLength, 614 pattern, 622 explicitTimezone, 623 totalDigits,
    // 626 whiteSpace, 583 assertion; for simple content also 584 attribute, 585 attributeGroup,
    // 580 anyAttribute, 582 assert
    private static final int[][] SIMPLE_TYPE_TERMS = {
            {578, 621, 592, 595, 601, 603, 604, 605, 607, 608, 609, 614, 622, 623, 626, 583},
            {621, 592, 595, 601, 603, 604, 605, 607, 608, 609, 614, 622, 623, 626, 583},
            {592, 595, 601, 603, 604, 605, 607, 608, 609, 614, 622, 623, 626, 583}};
    private static final int[][] SIMPLE_TYPE_TARGETS = {
            {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2}};
    private static final int[][] SIMPLE_CONTENT_TERMS = {
            {578, 621, 592, 595, 601, 603, 604, 605, 607, 608, 609, 614, 622, 623, 626, 583, 584, 585, 580, 582},
            {621, 592, 595, 601, 603, 604, 605, 607, 608, 609, 614, 622, 623, 626, 583, 584, 585, 580, 582},
            {592, 595, 601, 603, 604, 605, 607, 608, 609, 614, 622, 623, 626, 583, 584, 585, 580, 582},
            {584, 585, 580, 582},
            {582}};
    private static final int[][] SIMPLE_CONTENT_TARGETS = {
            {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 4},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 4},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 4, 4},
            {3, 3, 4, 4},
            {4}};

    @Override
    protected boolean isFinalState(int state) {
        return true;
    }

    /**
     * Set the facets and the inline base type of a simple type, and add the content written here
     * to a complex type
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (simpleType != null) {
            XSDSimpleType inline = getChildElement(XSDSimpleType.class);
            if (inline != null && (getParent() instanceof XSDSimpleContent || getAttributeValue("", "base") == null)) {
                SimpleTypeDefinition base = inline.getSimpleTypeDefinition();
                simpleType.setBaseTypeReference(makeInlineTypeReference(base, inline));
            }
            List<Facet> facets = new ArrayList<Facet>();
            AxisIterator kids = iterateAxis(AxisInfo.CHILD);
            NodeInfo child;
            while ((child = kids.next()) != null) {
                Facet facet = null;
                if (child instanceof XSDFacet) {
                    facet = ((XSDFacet) child).getFacet();
                } else if (child instanceof XSDAssert) {
                    facet = ((XSDAssert) child).getFacet();
                }
                if (facet != null) {
                    facets.add(facet);
                }
            }
            simpleType.setFacetList(facets);
        }
        XSDComplexType ct = getContainingComplexType();
        if (ct != null) {
            ct.addContent(this);
        }
    }
}
