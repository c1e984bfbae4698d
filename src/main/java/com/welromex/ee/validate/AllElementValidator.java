package com.welromex.ee.validate;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntToIntMap;

/**
 * This class validates the content of a complex type whose content model is xs:all.
 */

public class AllElementValidator extends AttributeValidator {

    /**
     * Schema type being validated; every error report attaches it as the failing type.
     */
    private UserComplexType type;
    private AllModelGroup allGroup;
    boolean mixed;
    boolean empty = true;
    boolean emptiable;  // true if all children are optional
    /**
     * Occurrence counts indexed like the group's minima: wildcard slots first, then element
     * particles. A slot set to Integer.MIN_VALUE has already reported excess and is skipped by the
     * minOccurs checks.
     */
    int[] counters;
    boolean ignoreIgnorable; // true if whitespace-only text in element-only content is discarded
    boolean inOpenSuffix;   // true if processing an open suffix

    /**
     * Create a validator for the content of an element given its type
     * @param type    the type annotation of the node
     * @param next    the receiver of validated events
     */

    protected AllElementValidator(UserComplexType type, Receiver next) throws MissingComponentException {
        super(next);
        this.type = type;
        mixed = type.isMixedContent();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
        ModelGroupParticle allParticle = type.getAllCompositor();
        if (allParticle == null) {
            throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
        }
        allGroup = (AllModelGroup)allParticle.getGroup();
        emptiable = allParticle.isEmptiable();
        // Sized from the minima array so that the particle and wildcard indexes share one range.
        counters = new int[allGroup.getMinima().length];
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Whitespace-only text in element-only content is dropped unless the configured stripping
        // rule strips no elements.
        ignoreIgnorable = getConfiguration().getParseOptions().getSpaceStrippingRule() !=
                NoElementsSpaceStrippingRule.getInstance();
    }

    /**
    * Get the type of this element
    */

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Process the start of a child element, matching it against the element particles
     * and wildcards of the xs:all group.
     *
     * @param elemName The name of the child element
     * @param typeCode The type of the element
     * @param location The location of the child element
     * @param properties Bit fields holding properties of the element
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location location, int properties)
            throws XPathException {
        Configuration config = getConfiguration();
        NamePool pool = config.getNamePool();
        SchemaType annotation = null;

        int key = elemName.obtainFingerprint(pool);
        empty = false;

        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        // The counter map returns its default value for names with no element particle, so that
        // value means "no match".
        boolean foundElementParticle = counter != counterMap.getDefaultValue();
        boolean exhausted = !foundElementParticle;

        if (foundElementParticle) {
            // The count is incremented before the comparison, so with maxOccurs 2 the third
            // occurrence gives count 3 > 2 and falls through to the wildcards.
            int count = ++counters[counter];
            int max = allGroup.getMaxima()[counter];
            // -1 means unbounded
            exhausted = max != -1 && count > max;
        }

        if (exhausted) {
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            // The wildcards are tried in list order and the first match wins; index w doubles as
            // the counter slot, which relies on wildcards occupying the first slots.
            for (int w = 0;  w < wildcards.size(); w++) {
                ElementWildcard wildcard = wildcards.get(w);
                if (wildcard.getWildcard().matches(elemName, true, config, type)) {
                    if (inOpenSuffix) {
                        reportNotAllowedInSuffix(elemName, location);
                    }
                    int found = ++counters[w];
                    int wmax = wildcard.getMaxOccurs();
                    if (wmax != -1 && found > wmax) {
                        reportExcess(elemName, location, wmax);
                        // Poisoning the slot keeps endElement from also reporting a minOccurs
                        // failure and turns the count negative so it stays below any maximum.
                        counters[w] = Integer.MIN_VALUE;
                    }
                    annotation = processWildcardTerm(wildcard.getWildcard(), elemName, location);
                    break;
                }
            }

            if (annotation == null) {
                // look for open content
                Wildcard openWildcard = type.getOpenContentWildcard();
                if (openWildcard != null && openWildcard.matches(elemName, true, config, type)) {
                    annotation = processWildcardTerm(openWildcard, elemName, location);
                    // open content mode 3 is "suffix"
                    inOpenSuffix = (type.getOpenContentMode() == 3);
                }
            }

            // A child that matches nothing is still validated as xs:anyType so that the event
            // stream stays well formed after the error.
            if (annotation == null) {
                // no wildcard matches, we can actually get here either if the particle number was
                // never set, or if it was set but its maxOccurs was exceeded. We don't actually need
                // to know which here, we can deal with it in the error message.

                if (foundElementParticle) {
                    reportExcess(elemName, location, allGroup.getMaxima()[counter]);
                    counters[counter] = Integer.MIN_VALUE;
                } else {
                    String reason = "";
                    // A detailed non-match reason is only given when there is exactly one wildcard
                    // to explain.
                    if (wildcards.size() == 1) {
                        Iterator it = wildcards.iterator();
                        ElementWildcard wildcard = (ElementWildcard)it.next();
                        reason = ". " + wildcard.getWildcard().reasonForNonMatch(elemName, true, config, type);
                    }
                    reportNotAllowed(elemName, location, reason);
                }
                childValidator = new AnyTypeValidator(getNextReceiver());
                annotation = AnyType.getInstance();
            }

        } else {
            if (inOpenSuffix) {
                reportNotAllowedInSuffix(elemName, location);
            }
            ElementDecl contextDeterminedDeclaration = (ElementDecl)allGroup.getDeclarationMap().get(key);
            makeChildValidator(contextDeterminedDeclaration, elemName.getStructuredQName(), location, 0);
            // The child validator's annotation is used, so the child type comes from the
            // declaration and not from the typeCode passed in.
            annotation = childValidator.getAnnotation();
        }

        // The resulting annotation, never null here, replaces the caller's typeCode.
        super.startElement(elemName, annotation, location, properties);
    }

    private void reportExcess(NodeName elemName, Location locationId, int maxAllowed) throws XPathException {
        ValidationFailure ve = new ValidationFailure(
            "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " exceeds limits defined in xs:all group: maxOccurs is " + maxAllowed);
        ve.setConstraintReference(1, "cvc-model-group", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowed(NodeName elemName, Location locationId, String reason) throws XPathException {
        ValidationFailure ve = new ValidationFailure(
            "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-complex-content", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowedInSuffix(NodeName elemName, Location locationId) throws XPathException {
        ValidationFailure ve = new ValidationFailure(
            "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear in the content of the xs:all group" +
                    " after an element that matches open content with mode=suffix");
        ve.setConstraintReference(1, "cvc-complex-content", "2");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    /**
     * Get the child validator for the current element
     *
     */

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Handle text data (which may arrive in multiple chunks)
     * @param chars     the character content
     * @param locationId   the location of the event
     * @param properties  Bit fields holding properties of the text
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        checkNoCharactersWhenNil(locationId);
        if (mixed) {
            // In mixed content, text is passed through; it is not part of the element content
            // model, so it does not affect the emptiable check.
            nextReceiver.characters(chars, locationId, properties);
        } else {
            if (Whitespace.isWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationFailure ve = new ValidationFailure(
                        "The content model for the type " + type.getDescription() + " does not allow character content");
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                ve.setSchemaType(type);
                reportValidationError(ve, true, locationId);
            }
        }
    }

    /**
     * Notify the end of the element.
     */

    @Override
    public void endElement() throws XPathException {

        // Empty content is valid when every particle is optional; otherwise, or when children are
        // present, the minima are checked.
        if (!empty || !emptiable) {
            if (!isNil()) {
                // now check that all elements were present as required
                List<ElementWildcard> wildcards = allGroup.getWildcards();
                int[] minima = allGroup.getMinima();
                // Element particles start after the wildcard slots, so this loop covers only the
                // particle counters.
                for (int i=wildcards.size(); i<counters.length; i++) {
                    int found = counters[i];
                    // found >= 0 excludes slots already poisoned after an excess report.
                    if (found < minima[i] && found >= 0) {
                        String name = allGroup.getNameCodes()[i].getDisplayName();
                        String container;
                        if (getContainingElement()==null) {
                            if (type.isAnonymousType()) {
                                StructuredQName nc = type.getContainingDeclarationName();
                                container = "element " + nc.getDisplayName();
                            } else {
                                container = "element of type " + type.getDescription();
                            }
                        } else {
                            container = getContainingElementName();
                        }

                        String msg = "In content of " + container
                            + ": element " + Err.wrap(name, Err.ELEMENT) +
                                (found == 0 ? " is not present" :
                                    " has " + found + " occurrence" + (found == 1 ? "" : "s") +
                                    " but minOccurs is " + allGroup.getMinima()[i]);
                        ValidationFailure ve = new ValidationFailure(msg);
                        ve.setConstraintReference(1, "cvc-model-group", "3");
                        ve.setSchemaType(type);
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }

                // Wildcards take slots 0 to size-1, in the same order as in startElement.
                int index = 0;
                for (ElementWildcard wildcard : wildcards) {
                    int found = counters[index++];
                    int min = wildcard.getMinOccurs();
                    if (found < min && found >= 0) {
                        String msg = "In content of " + (getContainingElement() == null ?
                                "element of type " + type.getDescription() :
                                Err.wrap(getContainingElement().getDisplayName(), Err.ELEMENT)) + ": " +
                                (found==0 ? "No" : "Only " + found) +
                                " child element" + (found==1 ? "" : "s") +
                                " found to match element wildcard with minOccurs=" + min;
                        ValidationFailure ve = new ValidationFailure(msg);
                        ve.setConstraintReference(1, "cvc-model-group", "3");
                        ve.setSchemaType(type);
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            }
        }


        nextReceiver.endElement();
    }


}
