/*
 * Builds the schema components for one xs:element element and validates how it is written.
 * prepareAttributes reads the attributes and creates the element declaration, the element
 * particle, or both. validate checks the children and the rules on attributes that depend on the
 * XSD version. postValidate then links the declaration to the objects its child elements produced:
 * an inline type, type alternatives and identity constraints. XSDCompositor and XSDComplexType
 * collect the particle through getElementParticle.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;

import java.util.StringTokenizer;

import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * An xs:element element in a schema document. At the top level it declares a global element;
 * within a model group it is an element particle, either with a local declaration (name attribute)
 * or referring to a global declaration (ref attribute).
 */

public class XSDElement extends SchemaElement {

    /**
     * Created whenever there is no ref attribute. A top-level element always has one, because ref
     * is not read at the top level.
     */
    private ElementDecl declaration;
    /**
     * Stays null for a top-level declaration, and is reset to null when the ref value cannot be
     * turned into a component name.
     */
    private ElementParticle particle;

    /**
     * Masks the schema's blockDefault so that only extension, restriction and substitution bits
     * carry over to the declaration; any other bit is cleared.
     */
    private static final int BLOCK_ALLOWED =
            SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION | SchemaType.DERIVE_BY_SUBSTITUTION;
    /**
     * Unlike block, final excludes substitution, so the masked finalDefault keeps only the
     * extension and restriction bits.
     */
    private static final int FINAL_ALLOWED =
            SchemaType.DERIVATION_EXTENSION | SchemaType.DERIVATION_RESTRICTION;

    /**
     * Read the attributes and create the element declaration and/or element particle
     *
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        boolean topLevel = isTopLevel(false);
        if (topLevel) {
            allowAttributes(atts, new String[]{"abstract", "block", "default", "final", "fixed", "id", "name",
                    "nillable", "substitutionGroup", "type"});
        } else {
            allowAttributes(atts, new String[]{"block", "default", "fixed", "form", "id", "maxOccurs", "minOccurs",
                    "name", "nillable", "ref", "targetNamespace", "type"});
        }
        processId();
        checkMutuallyExclusiveAttributes("default", "fixed");
        checkMutuallyExclusiveAttributes("name", "ref");
        // Forcing ref to null at the top level sends a global element down the declaration branch,
        // whatever attributes it carries.
        String ref = topLevel ? null : atts.getValue("", "ref");

        if (ref == null) {
            declaration = new ElementDecl(getConfiguration(), topLevel);
            declaration.setLocator(this);
            declaration.setSchemaDocumentURI(getSystemId());
            declaration.setNamespaceResolver(makeNamespaceContext());
            String name = atts.getValue("", "name");
            if (name == null) {
                error("An xs:element element must have either a name or a ref attribute");
                // After the error is reported, a placeholder name lets the declaration still be
                // built so compilation can go on.
                name = "_";
            }
            name = processName(name);
            declaration.setElementName(new StructuredQName("",
                    getDeclaredNamespace(atts, topLevel, getXSDSchema().getElementFormDefault()), name));
            String type = atts.getValue("", "type");
            if (type != null) {
                try {
                    // An unresolvable type name is reported, and the declaration is left with no
                    // type reference.
                    declaration.setTypeReference(new TypeReference(getFingerprint(type, 0), getConfiguration(), this));
                } catch (SchemaException e) {
                    error(e.getMessage());
                }
            }
            declaration.setValueConstraint(makeValueConstraint(atts));
            String nillable = atts.getValue("", "nillable");
            if (nillable != null) {
                declaration.setNillable(processBoolean("nillable", nillable));
            }
            String isAbstract = atts.getValue("", "abstract");
            if (isAbstract != null) {
                declaration.setAbstract(processBoolean("abstract", isAbstract));
            }
            String block = atts.getValue("", "block");
            declaration.setBlock(block == null
                    ? getXSDSchema().getBlockDefault() & BLOCK_ALLOWED
                    : parseFinalOrBlock("block", block, BLOCK_ALLOWED));
            String finalAtt = atts.getValue("", "final");
            declaration.setFinalProhibitions(finalAtt == null
                    ? getXSDSchema().getFinalDefault() & FINAL_ALLOWED
                    : parseFinalOrBlock("final", finalAtt, FINAL_ALLOWED));
            String substitutionGroup = atts.getValue("", "substitutionGroup");
            if (substitutionGroup != null) {
                // substitutionGroup may list several heads separated by whitespace. Each token is
                // resolved on its own, so one bad name is reported while the others are still
                // added.
                StringTokenizer st = new StringTokenizer(substitutionGroup, " \t\n\r");
                while (st.hasMoreTokens()) {
                    try {
                        declaration.addSubstitutionGroupName(getComponentName(st.nextToken(), 0));
                    } catch (SchemaException e) {
                        error(e.getMessage());
                    }
                }
            }
            if (topLevel) {
                // A global declaration is not a particle, so none is created.
                return;
            }
        } else {
            // Each disallowed attribute next to ref gives its own error, so "name" and "type"
            // together produce two messages.
            for (String att : new String[]{"block", "default", "fixed", "form", "name", "nillable",
                    "targetNamespace", "type"}) {
                if (atts.getValue("", att) != null) {
                    error("The " + att + " attribute is not allowed on xs:element with a ref attribute");
                }
            }
        }

        // A local element gets a particle. With a local declaration the particle points straight
        // at it; with ref it holds only the name of the global declaration.
        particle = new ElementParticle(getConfiguration(), this);
        if (declaration != null) {
            particle.setReference(declaration);
        } else {
            try {
                particle.setTargetComponentName(getComponentName(ref, 0));
            } catch (SchemaException e) {
                error(e.getMessage());
                // Nulling the particle makes getElementParticle return null, so
                // XSDCompositor.getParticle adds nothing for this element.
                particle = null;
                return;
            }
        }
        // minOccurs and maxOccurs are applied only once a particle exists.
        processOccurrenceLimits(atts, particle);
    }

    /**
     * Check the content: annotation?, (simpleType | complexType)?, alternative*, (unique | key | keyref)*
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets, false);
        boolean inlineType = false;
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        // Records whether an inline type is present. Under XSD 1.0 it reports each xs:alternative
        // child.
        while ((child = kids.next()) != null) {
            if (child instanceof XSDSimpleType || child instanceof XSDComplexType) {
                inlineType = true;
            } else if (child instanceof XSDAlternative && compiler.getLanguageVersion() != 11) {
                error("xs:alternative requires XSD 1.1 to be enabled");
            }
        }
        if (inlineType && getAttributeValue("", "type") != null) {
            mutuallyExclusiveElementAndAttribute("simpleType or xs:complexType", "type");
        }
        // Only schema elements count here, and any non-annotation child produces a single error,
        // because the loop stops at the first one.
        if (getAttributeValue("", "ref") != null) {
            kids = iterateAxis(AxisInfo.CHILD);
            while ((child = kids.next()) != null) {
                if (child instanceof SchemaElement && !(child instanceof XSDAnnotation)) {
                    error("An xs:element with a ref attribute may contain only an xs:annotation");
                    break;
                }
            }
        }
        if (compiler.getLanguageVersion() != 11 && getAttributeValue("", "targetNamespace") != null) {
            error("The targetNamespace attribute requires XSD 1.1 to be enabled");
        }
        // Skipped for ref elements, since only a declaration carries a name to test.
        if (declaration != null && declaration.getComponentName().hasURI(NamespaceConstant.SCHEMA_INSTANCE)) {
            error("An element must not be declared in the schema instance namespace");
        }
    }

    // 578 annotation, 621 simpleType, 588 complexType, 577 alternative, 625 unique, 599 key, 600 keyref
    private static final int[][] stateTerms = {
            {578, 621, 588, 577, 625, 599, 600},
            {621, 588, 577, 625, 599, 600},
            {577, 625, 599, 600},
            {625, 599, 600}};
    /**
     * States: 0 start, 1 after the annotation, 2 after the type or an alternative, 3 among
     * identity constraints. For annotation, complexType, alternative, key the trace is 0→1→2→2→3.
     * In state 2 no second type is accepted, and once a constraint has been seen, no alternative
     * can follow.
     */
    private static final int[][] stateTargets = {
            {1, 2, 2, 2, 3, 3, 3},
            {2, 2, 2, 3, 3, 3},
            {2, 3, 3, 3},
            {3, 3, 3}};

    @Override
    protected boolean isFinalState(int state) {
        // Any state may end the content, so an empty xs:element, or one holding only a type, is
        // accepted.
        return true;
    }

    /**
     * Link the inline type, the type alternatives and the identity constraints defined by the
     * children into the element declaration
     *
     * @param compiler the schema compiler
     * @throws SchemaException if the error listener chooses to stop
     */

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (declaration == null) {
            // A ref element has no declaration of its own to link children into.
            return;
        }
        AxisIterator kids = iterateAxis(AxisInfo.CHILD);
        NodeInfo child;
        while ((child = kids.next()) != null) {
            UserDefinedType inlineType = null;
            if (child instanceof XSDSimpleType) {
                inlineType = ((XSDSimpleType) child).getSimpleTypeDefinition();
            } else if (child instanceof XSDComplexType) {
                inlineType = ((XSDComplexType) child).getComplexType();
            } else if (child instanceof XSDAlternative) {
                declaration.addTypeAlternative(((XSDAlternative) child).getTypeAlternative());
            } else if (child instanceof XSDIdentityConstraint) {
                XSDIdentityConstraint ic = (XSDIdentityConstraint) child;
                // An identity constraint without a reference is skipped, not added as null.
                if (ic.getReference() != null) {
                    declaration.addIdentityConstraint(ic.getReference());
                }
            }
            // When both a type attribute and an inline type are present, validate has already
            // reported it. The type attribute then wins, and the inline type is never linked.
            if (inlineType != null && getAttributeValue("", "type") == null) {
                declaration.setTypeReference(makeInlineTypeReference(inlineType, (SchemaElement) child));
                inlineType.setContainingDeclaration(declaration.getComponentName(), true);
            }
        }
    }

    /**
     * Get the element declaration made by this element
     *
     * @return the declaration, or null if this element refers to a global declaration
     */

    public ElementDecl getElementDeclaration() {
        return declaration;
    }

    /**
     * Get the element particle made by a local xs:element element
     *
     * @return the particle, or null for a top-level declaration
     */

    public ElementParticle getElementParticle() {
        return particle;
    }
}
