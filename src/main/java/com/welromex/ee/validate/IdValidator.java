package com.welromex.ee.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * Class IDValidator
 * Checks all ID and IDREF values are unique (that is, no element has an xs:ID value matching that of any
 * other element), all IDREF values match the ID of some element in the document.
 */

public class IdValidator extends ValidatingFilter {

    private Stack<Set<String>> stack = new Stack<Set<String>>();
    private int level = 0;
    private HashSet<String> idValues = new HashSet<String>(100);
    private HashSet<String> unresolvedRefs = new HashSet<String>(100);
    private IdValueChecker currentElementChecker = null;
    private FastStringBuffer buffer = new FastStringBuffer(64);
    private Location textLocationId = ExplicitLocation.UNKNOWN_LOCATION;
    private Map<SchemaType, IdValueChecker> checkerMap = new HashMap<SchemaType, IdValueChecker>(10);

    public IdValidator(Receiver next) {
        super(next);
    }

    /**
     * Notify the start of an element node
     *
     *
     * @param nameCode   the name of the element
     * @param typeCode   the type annotation of the element
     * @param location   an object providing information about the module, line, and column where the node occurs
     * @param properties properties of the element node
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode, Location location, int properties)
            throws XPathException
    {
        // The chosen checker applies only to this element's own text. Clearing the NonIdChecker to
        // null stops characters() from buffering text that would never be checked.
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(typeCode);
            checkerMap.put(typeCode, currentElementChecker);
        }
        if (currentElementChecker == SINGLETON_NON_ID_CHECKER) {
            currentElementChecker = null;
        }
        // One set per open element holds the IDs counted against it. processId reads
        // stack.get(level - 1), so the push and the level increment must stay paired.
        stack.push(new HashSet<String>(4));
        level++;
        nextReceiver.startElement(nameCode, typeCode, location, properties);
    }

    /**
     * Handle a character event
     *
     *
     * @param chars      The characters
     * @param locationId The line number and column number of the character data
     * @param properties Additional properties of the text node, if any
     */

    @Override
    public void characters(CharSequence chars, Location locationId, int properties) throws XPathException {
        if (currentElementChecker != null) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // Remembered so that an error in element content points at its last text node rather than
        // the element start.
        textLocationId = locationId;
    }

    /**
     * Notify the end of an element
     * @throws net.sf.saxon.trans.XPathException if validation fails. (May be thrown by subclasses)
     */

    @Override
    public void endElement() throws XPathException {
        // The level is decremented and the stack popped before the element's content is checked.
        // As a result, an ID held in element content is counted against the parent's set, and an
        // outermost element whose content is an ID reaches processId with level 0 and is rejected.
        level--;
        stack.pop();
        if (currentElementChecker != null) {
            // Only an element whose type needs checking reaches here. Its text was buffered in
            // characters(), and the location of its last text node is used for any error.
            currentElementChecker.checkValue(buffer, textLocationId);
        }
        // Resetting here keeps one element's text from leaking into the next element's value.
        buffer.setLength(0);
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    /**
     * Notify an attribute.
     *
     *
     * @param nameCode   the name of the attribute
     * @param typeCode   the type annotation of the attribute
     * @param value      The value of the attribute
     * @param locationId Location identifier
     * @param properties Bit-fields of properties
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    @Override
    public void attribute(NodeName nameCode, SimpleType typeCode, CharSequence value, Location locationId, int properties)
            throws XPathException {
        // Attributes use the same per-type cache as elements. An attribute arrives after its
        // element's startElement, so any ID it holds is counted against that element.
        IdValueChecker checker = checkerMap.get(typeCode);
        if (checker == null) {
            checker = allocateChecker(typeCode);
            checkerMap.put(typeCode, checker);
        }
        checker.checkValue(value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Chooses the checker for a type. The result is cached per type in checkerMap, so this runs
     * once per distinct type. A NonIdChecker result means the values of that type are never
     * inspected.
     */
    private IdValueChecker allocateChecker(SchemaType type) throws MissingComponentException {

        int fp = type.getFingerprint();

        // These fingerprints map straight to a checker without consulting the type hierarchy.
        switch (fp) {
            case StandardNames.XS_ID:
                return new SimpleIdChecker();
            case StandardNames.XS_IDREF:
                return new SimpleIdrefChecker();
            case StandardNames.XS_IDREFS:
                return new IdrefListChecker();
            default:
                if (fp < 1023) {
                    // built-in type, cannot be ID or IDREF based
                    return SINGLETON_NON_ID_CHECKER;
                }
                Configuration config = getConfiguration();
                TypeHierarchy th = config.getTypeHierarchy();
                SimpleType stype;
                // An element-only or mixed complex type can never carry an ID or IDREF value, so
                // it is rejected before any simple type is derived.
                if (type.isComplexType()) {
                    if (!((ComplexType) type).isSimpleContent()) {
                        return SINGLETON_NON_ID_CHECKER;
                    } else {
                        stype = ((ComplexType) type).getSimpleContentType();
                        assert stype != null;
                    }
                } else {
                    stype = (SimpleType) type;
                }
                // This tests the original type, not stype. A complex type with simple content
                // therefore never takes this branch: it goes to the list or union branch, and the
                // UnionChecker reads the IDs from the typed value.
                if (type.isAtomicType()) {
                    if (type.isIdType()) {
                        return new SimpleIdChecker();
                    } else if (type.isIdRefType()) {
                        return new SimpleIdrefChecker();
                    } else {
                        return SINGLETON_NON_ID_CHECKER;
                    }
                } else if (stype.isListType()) {
                    SimpleType componentType = ((ListType) stype).getItemType();
                    // A list whose items derive from ID or IDREF is tokenized directly. Other
                    // lists that still report ID or IDREF content need the typed value, so they
                    // fall to the UnionChecker.
                    if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.ID)) {
                        return new IdListChecker();
                    } else if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.IDREF)) {
                        return new IdrefListChecker();
                    } else if (type.isIdType() || type.isIdRefType()) {
                        return new UnionChecker(stype);
                    } else {
                        return SINGLETON_NON_ID_CHECKER;
                    }
                } else {
                    // we have a union type containing ID or IDREF
                    if (type.isIdType() || type.isIdRefType()) {
                        return new UnionChecker(stype);
                    } else {
                        return SINGLETON_NON_ID_CHECKER;
                    }
                }
        }
    }

    /**
     * Notify the end of the document
     *
     * @throws net.sf.saxon.trans.XPathException
     */

    @Override
    public void endDocument() throws XPathException {
        // The IDREF check is deferred to the end of the document. A reference seen before its ID
        // is recorded as unresolved and removed later by processId, so document order does not
        // matter.
        checkUnresolvedRefs();
        nextReceiver.endDocument();
    }

    /**
     * End of output. The <tt>close</tt> event is notified to all destinations registered with the
     * Emitter, allowing them to close any external resources. After calling this method the
     * Emitter should not be used again, and it is good practice to set any references to
     * it to null.
     */

    @Override
    public void close() throws XPathException {
        nextReceiver.close();
    }

    /**
     * Check for references to ID values that are not satisfied by a corresponding
     * ID value
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if there is an undefined reference
     */

    private void checkUnresolvedRefs() throws XPathException {

        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            if (count == 1) {
                howMany = " is one";
                value = "value";
            } else {
                Numberer_en num = new Numberer_en();
                num.setTensUnitsSeparatorCardinal("-");
                howMany = " are " + num.toWords(count, 1);
                value = "values";
            }
            StringBuilder err = new StringBuilder("There" + howMany + " IDREF " + value + " with no corresponding ID");
            // For example, with 12 unresolved references the message says there are twelve but
            // lists only ten. Set iteration order decides which ten are listed. With 10 or fewer,
            // all are listed.
            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            int i = 0;
            for (String id : unresolvedRefs) {
                err.append("\n    ");
                err.append(id);
                if (++i >= 10) {
                    break;
                }
            }

            ValidationFailure ve = new ValidationFailure(err.toString());
            // Only XSLT and XQuery hosts get an error code. Any other host language leaves the
            // failure without one.
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "1");
            // The failure is reported first and then thrown, so validation stops at the first ID
            // error.
            reportValidationError(ve, ExplicitLocation.UNKNOWN_LOCATION);
            throw ve.makeException();
        }
    }

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }


    /**
     * Report a validation error
     *
     * @param err        Details of the error
     * @param locationId Location of the error in the source document
     * @throws XPathException if the error is to be treated as fatal, or if any error occurs
     * while generating the error report
     */

    protected void reportValidationError(ValidationFailure err, Location locationId) throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        // A code already set by the caller is kept. Otherwise the same host-language mapping used
        // elsewhere in this class applies.
        if (err.getErrorCodeQName() == null) {
            int language = pipe.getHostLanguage();
            if (language == Configuration.XSLT) {
                err.setErrorCode("XTTE1555");
            } else if (language == Configuration.XQUERY) {
                err.setErrorCode("XQDY0027");
            }
        }

        super.reportValidationError(err, false, locationId);
    }

    /**
     * Process an identifier
     *
     * @param id         the string value of the identifier
     * @param locationId the location of the node
     *
     * @throws net.sf.saxon.trans.XPathException
     *          if the id is a duplicate
     */

    private void processId(String id, Location locationId) throws XPathException {
        // Level 0 is reached only by content of the outermost element, because endElement
        // decrements the level before checking.
        if (level == 0) {
            ValidationFailure ve = new ValidationFailure("An element of type xs:ID must have a parent element within the tree being validated");
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "2");
            reportValidationError(ve, locationId);
            throw ve.makeException();
        }

        if (idValues.contains(id)) {
            Set<String> idsForElement = stack.get(level - 1);
            // Under XSD 1.0 every repeat is an error. Under later versions, the same value counted
            // twice against the same element (for example in an attribute and in its content) is
            // allowed; a repeat anywhere else is still rejected.
            if (getConfiguration().getXsdVersion() == Configuration.XSD10 || !idsForElement.contains(id)) {
                ValidationFailure ve = new ValidationFailure("ID value '" + id + "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    ve.setErrorCode("XTTE1555");
                } else if (hostLanguage == Configuration.XQUERY) {
                    ve.setErrorCode("XQDY0027");
                }
                ve.setConstraintReference(1, "cvc-id", "2");
                reportValidationError(ve, locationId);
                throw ve.makeException();
            }
        } else {
            idValues.add(id);
            if (level >= 1) {
                stack.get(level - 1).add(id);
            }
        }
        // Removed even when the ID was already known, so that any IDREF met earlier is resolved.
        unresolvedRefs.remove(id);
    }

    //////////////////////////////////////////////////////////////////////////////

    private interface IdValueChecker {
        public void checkValue(CharSequence value, Location locationId) throws XPathException;
    }

    private class SimpleIdChecker implements IdValueChecker {

        /**
         * Check whether the element's content is valid
         * @param value the String value of the element
         */

        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            // Only leading and trailing whitespace is removed. An empty result still goes to
            // processId.
            String id = Whitespace.trimWhitespace(value).toString();
            processId(id, locationId);
        }
    }

    private class SimpleIdrefChecker implements IdValueChecker {

        /**
         * Check whether the element's content is valid
         * @param value the String value of the element
         */

        public void checkValue(CharSequence value, Location locationId) {
            String id = Whitespace.trimWhitespace(value).toString();
            // An empty reference is ignored rather than recorded as unresolved.
            if (!id.isEmpty()) {
                // A reference to an ID already seen is satisfied at once. An unseen one waits for
                // a later processId.
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    private class IdListChecker implements IdValueChecker {

        /**
         * Check whether the element's content is valid
         * @param value the String value of the element
         */

        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            String ids = value.toString();
            // Splits on the four XML whitespace characters. Whitespace-only or empty content
            // yields no tokens and so no checks.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                processId(id, locationId);
            }
        }
    }

    private class IdrefListChecker implements IdValueChecker {

        /**
         * Check whether the element's content is valid
         * @param value the String value of the element
         */

        public void checkValue(CharSequence value, Location locationId) {
            String ids = value.toString();
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }

    private class UnionChecker implements IdValueChecker {

        private SimpleType type;

        public UnionChecker(SimpleType type) {
            this.type = type;
        }

        /**
         * Check whether the element's content is valid
         *
         * @param value the String value of the element
         */
        public void checkValue(CharSequence value, Location locationId) throws XPathException {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // The value is converted with a dummy namespace resolver and the current conversion
            // rules. Each atomic item is then dispatched on its actual type, so one union can
            // yield both IDs and IDREFs. Items of other types are ignored.
            AtomicSequence typedValue = type.getTypedValue(value, DummyNamespaceResolver.getInstance(),
                    config.getConversionRules());
            for (AtomicValue val : typedValue) {
                AtomicType itemType = val.getItemType();
                if (th.isSubType(itemType, BuiltInAtomicType.ID)) {
                    processId(val.getStringValue(), locationId);
                } else if (th.isSubType(itemType, BuiltInAtomicType.IDREF)) {
                    String idref = val.getStringValue();
                    if (!idValues.contains(idref)) {
                        unresolvedRefs.add(idref);
                    }
                }
            }
        }
    }

    private static class NonIdChecker implements IdValueChecker {
        /**
         * Check whether the element's content is valid
         * @param value the String value of the element
         */
        public void checkValue(CharSequence value, Location locationId) {
            // no-op
        }
    }

    /**
     * Shared, stateless instance. Callers compare against it by identity.
     */
    private static NonIdChecker SINGLETON_NON_ID_CHECKER = new NonIdChecker();

}
