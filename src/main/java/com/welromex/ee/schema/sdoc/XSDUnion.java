/*
 * Handles an xs:union element that sits inside a simple type definition during schema compilation.
 * prepareAttributes marks the containing simple type as derived by union and adds a type reference
 * for each name in the memberTypes attribute. validate then checks the children and counts each
 * inline xs:simpleType, and postValidate adds those inline types as further members. The member
 * count is shared by both paths, so prepareAttributes must run before validate for named members
 * to count towards the at-least-one-member check.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;

import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:union elements in schema
 */

public class XSDUnion extends SchemaElement {

    /**
     * The simple type that owns this union; every member type, named or inline, is added to it.
     */
    private SimpleTypeDefinition typeDefinition;
    /**
     * Counts members from both sources: each memberTypes token plus each xs:simpleType child.
     */
    private int numberOfMemberTypes = 0;

    @Override
    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        AttributeCollection atts = getAttributeList();

        String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed );

        processId();

        // Set before the member types are read, so the containing type is already known to be a
        // union when references are added.
        typeDefinition.setDerivationMethodName("union");

        // Null when the attribute is absent; processMemberTypes treats null and empty alike and
        // adds nothing.
        String memberTypes = atts.getValue("", "memberTypes");
        processMemberTypes(memberTypes);


    }

    /**
     * Callback from SchemaTreeExpander to validate the element whose definition is represented
     * by this schema component.
     *
     * @exception net.sf.saxon.type.SchemaException if validation fails.
     * @param compiler the schema compiler
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        boolean foundAnnotation = false;
        boolean foundSimpleType = false;
        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeImpl child;
        while ((child=(NodeImpl)iter.next()) != null) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {
                // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                // An annotation seen after a simpleType child is out of order, since the
                // annotation must come first.
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;
            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {
                // xs:simpleType
                foundSimpleType = true;
                numberOfMemberTypes++;
            } else {
                illegalElement(child);
            }
        }
        // For example memberTypes absent and no simpleType children leaves the count at 0, which
        // is an error; memberTypes="xs:int" alone gives a count of 1 and passes.
        if (numberOfMemberTypes==0) {
            String err = "A union type must have at least one member type";
                error(err);
        }


    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {

        AxisIterator iter = iterateAxis(AxisInfo.CHILD);
        NodeImpl child;
        while ((child=(NodeImpl)iter.next()) != null) {
            if (child.getFingerprint() == StandardNames.XS_SIMPLE_TYPE) {
                SimpleTypeDefinition memberType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                int fp = ((XSDSimpleType)child).getSimpleTypeDefinition().getFingerprint();
                // The reference is built from the inline type's own fingerprint and then bound
                // directly to that definition with setTarget.
                TypeReference ref = new TypeReference(fp, compiler.getConfiguration(), (SchemaElement)child);
                ref.setTarget(memberType);
                typeDefinition.addMemberType(ref);
            }
        }
    }

    private void processMemberTypes(String memberTypes) throws SchemaException {
        if (memberTypes == null || memberTypes.isEmpty() ) {
            return;
        }
        // Splits on spaces, tabs and line ends, so "xs:int  xs:date" yields two tokens and runs of
        // whitespace give no empty names.
        StringTokenizer st = new StringTokenizer(memberTypes, " \t\n\r", false);
        while (st.hasMoreTokens()) {
            String typeName = st.nextToken();
            int fp;
            try {
                fp = getFingerprint(typeName, 0);
            } catch (SchemaException err) {
                // On the first name that cannot be resolved, the error is reported and the
                // remaining names are not processed.
                error(err.getMessage());
                return;
            }
            // Under XSD 1.0 these two duration types draw only a warning; under other versions
            // they are accepted without comment.
            if (fp == StandardNames.XS_DAY_TIME_DURATION || fp == StandardNames.XS_YEAR_MONTH_DURATION) {
                // types that Saxon accepts as union members but other processors may not
                if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                    warning("Type " + typeName + " is recognized by Saxon but is not interoperable");
                }
            } else if (fp == StandardNames.XS_ANY_SIMPLE_TYPE || fp == StandardNames.XS_ANY_ATOMIC_TYPE ||
                    fp == StandardNames.XS_UNTYPED_ATOMIC || fp == StandardNames.XS_UNTYPED) {
                // types that XSD 1.1 forbids as union members
                if (getConfiguration().getXsdVersion() == Configuration.XSD10) {
                    warning("In XSD 1.1, type " + typeName + " cannot be used as a member type of a union");
                } else {
                    error("In XSD 1.1, type " + typeName + " cannot be used as a member type of a union");
                }
            }
            // The reference holds only the fingerprint here, with no target set, unlike the inline
            // members added in postValidate.
            TypeReference ref = new TypeReference(fp, typeDefinition.getConfiguration(), this);
            typeDefinition.addMemberType(ref);
            numberOfMemberTypes++;
        }
    }
}
