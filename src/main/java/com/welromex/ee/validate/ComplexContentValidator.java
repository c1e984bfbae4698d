/*
 * Validates the child elements and text of an element whose complex type has element (or mixed)
 * content, by stepping a finite-state automaton from the type's initial state on each child's name
 * fingerprint. startElement looks for an edge for the child, advances the state, picks a child
 * validator and annotation, and passes the start tag on. When no edge fits, the child may still be
 * accepted through the open content wildcard; otherwise an error is reported, the element is
 * marked locally invalid and recover keeps the event stream going. characters checks text against
 * the mixed flag and collects it for fixed or default values, and endElement applies those values
 * and reports content left in a non-final state. setSchemaType must have run, as it supplies the
 * initial state and attribute group.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for elements of complex type with complex content
 */
public class ComplexContentValidator extends AttributeValidator {

    /**
     * The complex type whose content model drives the automaton; also consulted for element
     * particle types and cardinalities when building error messages.
     */
    UserComplexType type;
    /**
     * Taken from the type; when false, only whitespace text is accepted between child elements.
     */
    boolean mixed;
    /**
     * String form of the declaration's fixed value, or null; when set, any child element is an
     * error and the collected text is compared with it at the end.
     */
    String fixedValue = null;
    /**
     * Lexical form of the declaration's default value, or null; it is emitted as text at the end
     * only when the element had no child elements and no collected text.
     */
    String defaultValue = null;
    /**
     * Current automaton state, replaced on every successful transition, or by the shared
     * SuffixState once a child has matched a suffix open content wildcard.
     */
    State state;
    /**
     * Fingerprint of the last child that had a matching edge, or -1 before any; used only to word
     * error messages (first child, repeated child, or after another element).
     */
    int previousElement = -1;
    /**
     * True when the parse options strip whitespace from some elements; whitespace-only text in
     * element-only content is then dropped rather than forwarded.
     */
    boolean ignoreIgnorable;
    /**
     * Created lazily, and only for mixed content with a fixed or default value, to gather the text
     * for the end-of-element checks.
     */
    FastStringBuffer buffer;
    /**
     * Set by any child start tag that gets past the fixed-value check, even one that then fails to
     * match, so such a child still suppresses the default value.
     */
    boolean foundChildren = false;

    /**
     * Construct a complex content validator for a specific elementDecl and complexType in a chain of ContentValidators
     *
     * @param declaration the element declaration
     * @param type        the complex type
     * @param next        the next ContentValidator in the chain
     * @throws MissingComponentException if the declaration refers to another component that is missing
     */

    public ComplexContentValidator(ElementDecl declaration, UserComplexType type, Receiver next)
            throws MissingComponentException {
        // Sets the receiver that validated events are forwarded to.
        super(next);
        // Must come before reading the declaration; it resets the state and installs the attribute
        // group for this type.
        setSchemaType(type);
        // With no declaration, no fixed or default value applies.
        if (declaration != null) {
            defaultValue = declaration.getDefaultValueLexicalForm();
            AtomicSequence fixed = declaration.getFixedValue();
            if (fixed != null) {
                // Only the string form is kept, so the end-of-element check is a plain string
                // comparison.
                fixedValue = fixed.getStringValue();
            }
        }
    }

    /**
     * Set the pipeline configuration
     */
    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Compared by identity with the singleton rule that strips nothing, so any other rule
        // turns on dropping of ignorable whitespace.
        ignoreIgnorable = (getConfiguration().getParseOptions().getSpaceStrippingRule() != NoElementsSpaceStrippingRule.getInstance());

    }

    /**
     * Set type (may also be an anonymous complexType)
     *
     * @param type the complex type
     * @throws MissingComponentException if the schema is incomplete
     */
    public void setSchemaType(UserComplexType type) throws MissingComponentException {
        this.type = type;
        mixed = type.isMixedContent();
        // Each call restarts validation from the initial state of the new type's automaton.
        state = type.getInitialState();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    /**
     * Get the SchemaType associated with this ContentValidator
     *
     * @return the associated SchemaType
     */
    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Start of an element
     *
     * @param elemName   the element name id
     * @param typeCode   gives the actual type annotation of the validated element
     * @param locationId identifies the location of the element for diagnostics
     * @param properties properties of the element node
     * @throws XPathException for example if the content model does not allow an element of this name here
     */

    @Override
    public void startElement(NodeName elemName, SchemaType typeCode, Location locationId, int properties) throws XPathException {

        // After the first content error, later children skip the content model and go straight to
        // recovery, so each element reports at most one such error.
        if (locallyInvalid) {
            // we've already reported one failure; don't spam
            recover(elemName, locationId, properties);
            return;
        }
        // A fixed value makes the element's content text only, so any child element is rejected
        // here.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " + getContainingElementName() +
                    " element has fixed content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, locationId, properties);
            return;
        }
        // Set before matching so that even a rejected child counts as content when deciding
        // whether to emit the default value.
        foundChildren = true;
        // The name-pool fingerprint is the key used to look up transitions in the automaton.
        int fingerprint = elemName.obtainFingerprint(getNamePool());
        // A null edge means no particle in the current state accepts this name.
        Edge edge = state.getTransition(fingerprint, type);
        if (edge == null) {
            // try matching the open content wildcard

            FiniteStateMachine machine = type.getFiniteStateMachine();
            // If there is no open content wildcard, or it does not match, or it is neither
            // interleaved nor reached in a final state, control falls through to the error report
            // below.
            Wildcard openContentWildcard = machine.getOpenContentWildcard();

            if (openContentWildcard != null) {
                if (openContentWildcard.matches(elemName, true, getConfiguration(), type)) {
                    // Interleaved open content accepts the child anywhere and leaves the state
                    // unchanged, so later children are still matched against the content model.
                    if (machine.isOpenContentInterleaved()) {
                        childValidator = new LaxValidator(getNextReceiver());
                        // Process wildcard to obtain the type
                        SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, locationId);

                        super.startElement(elemName, annotation, locationId, properties);
                        return;
                    } else if (state.isFinalState()) {
                        // Advance the state to SUFFIXSTATE, which bypasses the matching step

                        state = SuffixState.getInstance();

                        // Suffix open content is accepted only once the content model is complete;
                        // the child itself is then validated laxly.
                        childValidator = new LaxValidator(getNextReceiver());
                        // Process wildcard to obtain the type
                        SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, locationId);

                        super.startElement(elemName, annotation, locationId, properties);
                        return;
                    }
                }
            }

            // Failed to match any wildcards, so report the failure.

            String message = supplyReasonForNonMatch(elemName);
            // The message comes from the current state's outgoing edges, so it must be built
            // before state changes or recovery.
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, locationId, properties);
            return;
        }
        // previousElement is recorded before the transition, so a failure inside makeTransition
        // still leaves this child as the previous element.
        try {
            previousElement = fingerprint;
            state = edge.makeTransition(state);
        } catch (ValidationException e) {
            String message = e.getMessage();
            if (getContainingElement() != null) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            // The failure carried by the exception is reported with this type attached, then the
            // element is marked invalid and recovery continues the stream.
            ValidationFailure ve = e.getValidationFailure();
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, locationId, properties);
            return;
        }

        // An edge's term is either an element declaration or a wildcard; the cast in the else
        // branch relies on that.
        Term term = edge.getTerm();
        SchemaType annotation;
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl) term;
            // The next line dereferences childValidator, so this call must leave one set for the
            // child.
            makeChildValidator(decl, elemName.getStructuredQName(), locationId, 0);

            childValidator.setContainingElement(decl.getComponentName(), locationId);
            // give preference to the annotation on the child validator
            annotation = childValidator.getAnnotation();
        } else {
            // For a wildcard match the annotation comes from processing the wildcard, and a
            // LaxValidator is used only if no child validator is set at this point.
            Wildcard card = (Wildcard) term;
            annotation = processWildcardTerm(card, elemName, locationId);
            if (childValidator == null) {
                childValidator = new LaxValidator(getNextReceiver());
            }
        }
        // The inherited handling receives the start tag together with the annotation chosen above.
        super.startElement(elemName, annotation, locationId, properties);
    }


    /**
     * Builds the diagnostic for a child that no edge accepts, or for end of content when nodeName
     * is null; each stage that gives a specific reason sets explained, which stops the later, more
     * general stages.
     */
    private String supplyReasonForNonMatch(NodeName nodeName) {
        // With no name there is no fingerprint to compare; -1 never equals a real previous
        // element.
        int fingerprint = nodeName == null ? -1 : nodeName.obtainFingerprint(getNamePool());
        FastStringBuffer fsb = new FastStringBuffer(64);
        if (getContainingElement() != null) {
            fsb.append("In content of " + getContainingElementName() + ": ");
        }
        boolean explained = false;
        // A null name means the element ended in a non-final state: with no earlier child the
        // content was empty, otherwise incomplete.
        if (nodeName == null) {
            if (previousElement == -1) {
                fsb.append("Empty content is not allowed. ");
            } else {
                fsb.append("The content is incomplete. ");
            }
        } else if (state instanceof SuffixState) {
            fsb.append("The content model does not allow element " +
                    Err.wrap(nodeName.getStructuredQName().getEQName(), Err.ELEMENT) +
                    " to appear after an element that matches the suffix open content wildcard. ");
            explained = true;

        } else {
            fsb.append("The content model does not allow element ");
            fsb.append(Err.wrap(nodeName.getStructuredQName().getEQName(), Err.ELEMENT));
            // Picks the wording from previousElement: first child, the same element repeated, or
            // following a different element.
            if (previousElement == -1) {
                fsb.append(" to appear as the first child. ");
            } else if (previousElement == fingerprint) {
                try {
                    // The particle's cardinality decides the wording; for example maxOccurs 3
                    // gives "this many times", while maxOccurs 1 gives "more than once".
                    if (Cardinality.allowsMany(type.getElementParticleCardinality(fingerprint, false))) {
                        fsb.append(" to appear this many times. ");
                    } else {
                        fsb.append(" to appear more than once. ");
                    }
                } catch (MissingComponentException e) {
                    fsb.append(" to appear more than once. ");
                }
                explained = true;
            } else {
                fsb.append(" to appear immediately after element ");
                fsb.append(Err.wrap(getNamePool().getClarkName(previousElement), Err.ELEMENT));
                fsb.append(". ");
            }
            try {
                // Only tried when the element occurs somewhere in this content model, so
                // suggesting a missing predecessor makes sense.
                if (!explained && type.getElementParticleType(fingerprint, false) != null) {
                    // if it's valid at all in this content model, look for elements whose omission would explain the error
                    StructuredQName omission = null;
                    HashSet<StructuredQName> possibleOmissions = new HashSet<StructuredQName>();
                    StructuredQName firstOmission = null;
                    // For each element edge from the current state, follow it one step and test
                    // whether the rejected child would then be accepted; for a sequence (a, b, c)
                    // with a seen and c arriving, edge b leads to a state accepting c, so b is
                    // suggested.
                    Iterator<Edge> edges = state.getEdges();
                    while (edges.hasNext()) {
                        Edge e = edges.next();
                        if (e.getParticle() instanceof ElementParticle) {
                            omission = e.getParticle().getTargetComponentName();
                            int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                            // Not null-checked: the name comes from an edge of this same state, so
                            // a transition for it is expected to exist.
                            AutomatonState s = state.getTransition(omittedfp, type).getTargetState();
                            if (s.getTransition(fingerprint, type) != null) {
                                possibleOmissions.add(omission);
                                if (firstOmission == null) {
                                    firstOmission = omission;
                                }
                            }
                        }
                    }
                    if (!possibleOmissions.isEmpty()) {
                        // One candidate is named, more than five yields one example, and two to
                        // five are listed in set order.
                        if (possibleOmissions.size() == 1) {
                            fsb.append("It must be preceded by " + Err.wrap(firstOmission.getEQName(), Err.ELEMENT)
                                    + ". ");
                        } else if (possibleOmissions.size() > 5) {
                            fsb.append("It must be preceded by another element, for example "
                                    + Err.wrap(firstOmission.getEQName(), Err.ELEMENT) + ". ");
                        } else {
                            fsb.append("It must be preceded by one of: ");
                            boolean first = true;
                            for (StructuredQName poss : possibleOmissions) {
                                if (!first) {
                                    fsb.append(", ");
                                }
                                // Candidates in the child's own namespace are shown by local name
                                // only, to keep the list short.
                                if (poss.getURI().equals(nodeName.getURI())) {
                                    fsb.append(Err.wrap(poss.getLocalPart(), Err.ELEMENT));
                                } else {
                                    fsb.append(Err.wrap(poss.getEQName(), Err.ELEMENT));
                                }
                                first = false;
                            }
                            fsb.append(". ");
                        }
                        explained = true;
                    }
                }
            } catch (MissingComponentException e) {
                // no further explanation
            }
            // If an element edge has the same local name as the child, the mismatch is reported as
            // a namespace problem; only the first such edge is reported.
            if (!explained) {
                // try finding transitions that fail to match on namespace only
                Iterator<Edge> edges = state.getEdges();
                while (edges.hasNext()) {
                    String foundLocal = nodeName.getLocalPart();
                    String foundURI = nodeName.getURI();
                    Edge e = edges.next();
                    if (e.getParticle() instanceof ElementParticle) {
                        String local = ((ElementParticle) e.getParticle()).getName();
                        if (local.equals(foundLocal)) {
                            String uri = ((ElementParticle) e.getParticle()).getNamespaceURI();
                            fsb.append("The element is in "
                                    + ("".equals(foundURI) ? "no namespace" : ("namespace " + foundURI))
                                    + " but it should be in " + ("".equals(uri) ? "no namespace" : ("namespace " + uri))
                                    + ". ");
                            explained = true;
                            break;
                        }
                    }
                }
            }
            // As a last specific reason, the open content wildcard's own explanation is appended
            // if it gives one.
            if (!explained) {
                Wildcard openContentWildcard = type.getOpenContentWildcard();
                if (openContentWildcard != null) {
                    String s = openContentWildcard.reasonForNonMatch(nodeName, true, getConfiguration(), type);
                    if (s != null) {
                        fsb.append("It does not match the open content wildcard: ");
                        fsb.append(s);
                    }
                }
            }
        }
        // General fallback, also used for end of content: lists what the current state would
        // accept.
        if (!explained) {
            // Display names are gathered in a set to remove duplicates; expected and namespace
            // hold the last element edge's values, which are only used when all edges agree (one
            // name, or one namespace).
            Set<String> specificTransitions = new HashSet<String>();
            StructuredQName expected = null;
            Set<String> specificURIs = new HashSet<String>();
            String namespace = null;
            Iterator<Edge> ii = state.getEdges();
            while (ii.hasNext()) {
                Edge e = ii.next();
                if (e.getParticle() instanceof ElementParticle) {
                    expected = e.getParticle().getTargetComponentName();
                    specificTransitions.add(((ElementParticle) e.getParticle()).getDisplayName());
                    namespace = ((ElementParticle) e.getParticle()).getNamespaceURI();
                    specificURIs.add(namespace);
                }
            }
            Set<Wildcard> wildcards = new HashSet<Wildcard>();
            Iterator<Edge> ii2 = state.getEdges();
            while (ii2.hasNext()) {
                Edge e = ii2.next();
                if (e.getParticle() instanceof ElementWildcard) {
                    wildcards.add(((ElementWildcard) e.getParticle()).getWildcard());
                }
            }
            // A state with no outgoing edges: at the start this means the type has no valid
            // instances, later that nothing more may follow.
            if (specificTransitions.isEmpty() && wildcards.isEmpty()) {
                if (previousElement == -1) {
                    fsb.append("In fact, nothing is allowed: the type has no valid instances. ");
                } else {
                    fsb.append("No further elements are allowed at this point. ");
                }
            } else {
                if (!specificTransitions.isEmpty()) {
                    if (specificTransitions.size() == 1) {
                        fsb.append("Expected " + Err.wrap(expected.getEQName(), Err.ELEMENT));
                        // A final state can also end here, so "or nothing" is added.
                        if (state.isFinalState()) {
                            fsb.append(" or nothing");
                        }
                        fsb.append(". ");
                    } else {
                        // When every listed element shares one namespace, it is stated once and
                        // each name's prefix is stripped after its colon.
                        boolean uniform = specificURIs.size() == 1;
                        fsb.append("The following elements would be valid here");
                        if (uniform) {
                            fsb.append(", all in ");
                            fsb.append("".equals(namespace) ? "no namespace" : ("namespace " + namespace));
                        }
                        fsb.append(": ");
                        int i = 0;
                        for (String s : specificTransitions) {
                            // The list is capped at ten names; for example 13 candidates print ten
                            // and then ", and 3 others".
                            if (i >= 10) {
                                fsb.append(", and " + (specificTransitions.size() - 10) + " others");
                                break;
                            }
                            if (i++ > 0) {
                                fsb.append(", ");
                            }
                            if (uniform) {
                                int c = s.indexOf(':');
                                if (c < 0) {
                                    fsb.append(s);
                                } else {
                                    fsb.append(s.substring(c + 1));
                                }
                            } else {
                                fsb.append(s);
                            }
                        }
                        if (state.isFinalState()) {
                            fsb.append(" (or nothing)");
                        }
                        fsb.append(". ");
                    }
                }
                // At end of content wildcards are only mentioned; for an actual child, a single
                // wildcard explains why it did not match and several give a summary.
                if (nodeName == null) {
                    if (!wildcards.isEmpty()) {
                        if (!specificTransitions.isEmpty()) {
                            fsb.append("Alternatively, an element that matches ");
                        } else {
                            fsb.append("Expected an element that matches ");
                        }
                        if (wildcards.size() == 1) {
                            fsb.append("the");
                        } else {
                            fsb.append("an");
                        }
                        fsb.append(" <xs:any> wildcard. ");
                    }
                } else {
                    if (wildcards.size() == 1) {
                        for (Wildcard w : wildcards) {
                            fsb.append("There is an <xs:any> wildcard, but it does not match: ");
                            fsb.append(w.reasonForNonMatch(nodeName, true, getConfiguration(), type));
                        }
                    } else if (wildcards.size() > 1) {
                        fsb.append("There are several <xs:any> wildcards, but none of them match. ");
                    }
                }
            }
        }
        return fsb.toString();
    }

    /**
     * Keeps events flowing after a content error: it validates the child against the type the
     * context determines for that name if one is known and usable, or accepts it as anything
     * otherwise.
     */
    private void recover(NodeName elemName, Location locationId, int properties) throws XPathException {
        childValidator = null;
        SchemaType childType = type.getContextDeterminedTypeForElement(elemName.getStructuredQName());
        // Used for simple types and for complex types that are not abstract; an abstract complex
        // type cannot validate an instance directly.
        if (childType != null && (!childType.isComplexType() || !((ComplexType) childType).isAbstract())) {
            // we know the child's type, but we don't know its element position, so we haven't got an element declaration
            List<ValidationFailure> failures = new ArrayList<ValidationFailure>(1);
            // No element declaration is passed, because the child's position in the content model
            // is unknown.
            childValidator = makeValidator(
                    null, elemName.getStructuredQName(), locationId,
                    getValidationContext(),
                    childType, 8, getPipelineConfiguration(), nextReceiver, failures);
            // Problems found while building the validator are reported here, each at this
            // element's location.
            for (ValidationFailure failure : failures) {
                reportValidationError(failure, false, locationId);
            }
        }
        if (childValidator == null) {
            childType = AnyType.getInstance();
            // Falls back to validating the child as xs:anyType when no specific validator could be
            // made.
            childValidator = new AnyTypeValidator(nextReceiver);
        }
        // The start tag goes straight to the next receiver, with the type the recovery validator
        // uses.
        nextReceiver.startElement(elemName, childType, locationId, properties);
    }

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Character data
     *
     * @param chars      the characters
     * @param locationId identifies the location of the characters for diagnostics
     * @param properties properties of the element node
     * @throws XPathException XPathException in the case of a validation error
     */
    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        // A nilled element may not contain text, so this check runs before any content-model
        // handling.
        checkNoCharactersWhenNil(locationId);
        if (mixed) {
            // Text is only buffered when a fixed or default value needs checking at the end; mixed
            // text is always forwarded.
            if (fixedValue != null || defaultValue != null) {
                if (buffer == null) {
                    buffer = new FastStringBuffer(chars.length());
                }
                buffer.append(chars);
            }
            nextReceiver.characters(chars, locationId, properties);
        } else if (Whitespace.isWhite(chars)) {
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
        } else {
            // Non-white text in element-only content is reported but not forwarded; this does not
            // set locallyInvalid, so later children are still checked.
            String message = "The content model for " + getContainingElementName() +
                    " does not allow character content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setSchemaType(type);
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Notification of end of element
     */
    @Override
    public void endElement() throws XPathException {
        if (fixedValue != null) {
            // A fixed value forbids nil; after reporting, the element is closed and the remaining
            // end checks are skipped.
            if (isNil()) {
                String message = "The " + getContainingElementName() +
                        " has a fixed value so it must not be nil";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }
            // With no collected text the fixed value is supplied through characters, so it is
            // handled exactly like parsed text; for mixed content it also fills the buffer, which
            // then stops the default value below from being added too.
            if (buffer == null || buffer.isEmpty()) {
                this.characters(fixedValue, ExplicitLocation.UNKNOWN_LOCATION, 0);
            } else {
                // An exact string comparison without whitespace normalisation; for example fixed
                // "10" with content " 10" is reported as different.
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " +
                            getContainingElementName() + " differs from the fixed value defined in the schema. Fixed value is " +
                            Err.wrap(fixedValue, Err.VALUE) + ", actual value is " + Err.wrap(buffer, Err.VALUE);
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setSchemaType(type);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // The default is added only when there were no child elements and no collected text.
        if (defaultValue != null && !foundChildren &&
                (buffer == null || buffer.isEmpty())) {
            this.characters(defaultValue, ExplicitLocation.UNKNOWN_LOCATION, 0);
        }

        // Ending in a non-final state means required content is missing; this is not reported for
        // a nilled element or one already reported invalid.
        if (!state.isFinalState()) {
            if (!isNil()) {
                if (!locallyInvalid) {
                    // A null name asks for the end-of-content form of the message.
                    String message = supplyReasonForNonMatch(null);
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setSchemaType(type);
                    ve.setConstraintReference(1, "cvc-complex-type", "2.4");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // The end tag is forwarded in every case so the downstream event stream stays balanced.
        nextReceiver.endElement();
    }

}
