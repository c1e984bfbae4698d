/*
 * Collects identity-constraint rows for unique, key and keyref checking and reports violations
 * while a document is validated. When a node matched by the constraint's selector starts,
 * startSelectedParentNode allocates a row with one slot per field and registers one FieldWatch per
 * field with the constraint checker; addFieldValue fills one slot of a given row. When the node
 * ends, checkRow tests the row for completeness and records it in a hash table keyed by ValueEntry
 * objects, whose equality uses schema-comparable values. Nested selected nodes are handled with a
 * stack of saved rows. Every error goes through reportValidationError, which throws when the
 * validation context's incrementErrorCount returns true.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Stack;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorListener;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;

/**
 * A watch that enables checking of uniqueness and keyref constraints.
 */

public abstract class SelectorWatch extends PatternWatch {

    /**
     * The constraint whose selector and fields this watch evaluates; its instance type (Unique,
     * Key or KeyRef) decides which checks checkRow and addFieldValue apply.
     */
    IdentityConstraint identityConstraint;
    /**
     * Receives the per-field watches and supplies the validation context used for error codes, the
     * invalidity handler and error counting.
     */
    ConstraintChecker constraintChecker;
    /**
     * Fixed at construction from the field count; every row array has this length and checkRow
     * scans this many slots.
     */
    int numberOfColumns;
    /**
     * Row for the innermost selected node still open, or null between selected nodes; a slot stays
     * null until a field value is stored in it.
     */
    AtomicSequence[] currentRow;
    /**
     * Holds the rows of enclosing selected nodes when selected nodes nest; it is created on the
     * first nesting, so it may stay null for the whole document.
     */
    Stack<AtomicSequence[]> activationStack = null;
    /**
     * Maps each distinct key tuple to packed flags: bit 0 is set once the tuple occurs in a row of
     * this constraint itself, and the bits from 16 upward count how many target rows carried it.
     */
    HashMap<ValueEntry, Integer> table = new HashMap<ValueEntry, Integer>(100);

    /**
     * Copies the selector pattern into this watch's selection, so the watch fires on nodes the
     * selector matches, and sizes rows by the number of fields.
     */
    public SelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        this.identityConstraint = uniqueConstraint;
        this.constraintChecker = checker;
        setSelection(uniqueConstraint.getSelector().getSelection());
        numberOfColumns = uniqueConstraint.getFields().size();
    }

    /**
     * Get the identity constraint associated with this selector watch
     * @return the constraint
     */

    public IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    /**
     * Saves any open row before allocating a fresh one, so a selected node nested inside another
     * gets its own row while the outer row waits on the stack. Each field gets a FieldWatch
     * anchored at this node and given the new row array and its column index, the same pair
     * addFieldValue takes.
     */
    public Receiver startSelectedParentNode(FleetingParentNode node,
                                            Location locationId) throws XPathException {
        if (currentRow != null) {
            if (activationStack == null) {
                activationStack = new Stack<AtomicSequence[]>();
            }
            activationStack.push(currentRow);
        }
        currentRow = new AtomicSequence[numberOfColumns];
        int column = 0;
        WatchManager fieldHandler = constraintChecker;
        for (IdentityField field : identityConstraint.getFields()) {
            Pattern fieldSelection = field.getSelection();
            // column++ hands out 0, 1, 2 and so on in field order, matching the slot order that
            // checkRow and identifyField use.
            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            fieldWatch.setAnchorNode(node);
            fieldWatch.setNamespaceResolver(getNamespaceResolver());
            fieldHandler.addWatch(fieldWatch, true);
        }
        return null;
    }

    /**
     * Checks the finished row as one of this constraint's own rows, then restores the enclosing
     * row if one was saved, or clears currentRow otherwise.
     */
    public void endSelectedParentNode(Location locationId) throws XPathException {
        checkRow(currentRow, false, locationId);
        if (activationStack == null || activationStack.isEmpty()) {
            currentRow = null;
        } else {
            currentRow = activationStack.pop();
        }
    }

    public void close() throws XPathException {}

    /**
     * Stores one field value in a row. A slot that already holds a value means the field matched a
     * second node, which is reported; a nillable element used as an xs:key field is also reported.
     * In both cases the new value still overwrites the slot unless reporting throws.
     */
    public void addFieldValue(
            AtomicSequence[] currentRow, int column, AtomicSequence value,
            boolean nillableElement, Location locationId)
            throws XPathException {
        if (currentRow[column] != null) {
            ValidationFailure ve = new ValidationFailure("Identity constraint " + Err.wrap(identityConstraint.getName()) +
                    ": the "
                    + identifyField(column) +
                    " selects more than one node");
            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            reportValidationError(ve, locationId);
        }
        if (nillableElement && identityConstraint instanceof Key) {
            ValidationFailure ve = new ValidationFailure("The element declaration of a field in an xs:key constraint must not be nillable");
            ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            reportValidationError(ve, locationId);
        }
        currentRow[column] = value;
    }

    /**
     * Builds an ordinal phrase for messages. With one field the result is just "field"; otherwise
     * column 0 gives "first field", column 3 gives 4 + "th field" = "4th field" (the integer
     * addition happens before the string concatenation), and column 20 gives "field 21".
     */
    private String identifyField(int column) {
        if (numberOfColumns == 1) {
            return "field";
        } else if (column == 0) {
            return "first field";
        } else if (column == 1) {
            return "second field";
        } else if (column == 2) {
            return "third field";
        } else if (column < 20) {
            return column + 1 + "th field";
        } else {
            return "field " + (column + 1);
        }
    }

    /**
     * isTarget marks a row from the referenced key or unique constraint rather than from this
     * constraint's own selector. Incomplete rows are never stored: for targets, unique and keyref
     * they are skipped silently; for a key the first missing field is reported and the row is
     * skipped.
     */
    protected void checkRow(
            AtomicSequence[] currentRow, boolean isTarget, Location locationId) throws XPathException {
        // See if the row is complete
        for (int i = 0; i < numberOfColumns; i++) {
            // A null slot means the field selected no node.
            if (currentRow[i] == null) {
                if (isTarget) {
                    return;
                }
                if (identityConstraint instanceof Unique) {
                    return;
                }
                if (!(identityConstraint instanceof Key)) {
                    return;
                }
                ValidationFailure ve = new ValidationFailure("The " + identifyField(i) + " in constraint " +
                        Err.wrap(identityConstraint.getName()) + " has no value");
                ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                // If reporting does not throw, the incomplete key row is dropped without entering
                // the table.
                reportValidationError(ve, locationId);
                return;
            }
        }
        // Rows with equal schema-comparable values in every column map to the same table entry.
        ValueEntry entry = ValueEntry.makeValueEntry(currentRow);
        Integer existingInfo = table.get(entry);
        if (existingInfo != null) {
            // Same layout as the table values: the low 16 bits hold marker bits, and the upper
            // bits hold a count of target rows.
            int flags = existingInfo;
            if (isTarget) {
                int count = flags >> 16;
                count++;
                flags = (count << 16) | (flags & 0xffff);
                // An error arises only when a tuple occurs in this constraint's own rows and in
                // more than one target row. Example: an own row first stores 1; a target row makes
                // 65537 (count 1); a second target row makes 131073 (count 2 with bit 0 set),
                // which is reported.
                if (count > 1 && (flags & 1) != 0) {
                    ValidationFailure ve = new ValidationFailure("More than one referenced value found for keyRef " +
                            Err.wrap(identityConstraint.getName()) + "\n    " + entry);
                    ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                    ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                    reportValidationError(ve, locationId);
                }
                table.put(entry, flags);
            } else if (identityConstraint instanceof KeyRef) {
                flags |= 1;
                if (flags >> 16 > 1) {
                    ValidationFailure ve = new ValidationFailure("More than one referenced value found for keyRef " +
                            Err.wrap(identityConstraint.getName()) + "\n    " + entry);
                    ve.setErrorCode(constraintChecker.getValidationContext().getErrorCode());
                    ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                    reportValidationError(ve, locationId);
                }
                table.put(entry, flags);
            } else {
                // For unique and key, a second own row with the same tuple is a duplicate; the
                // table entry is left unchanged.
                ValidationFailure ve = new ValidationFailure("Non-unique value found for constraint " + identityConstraint.getName() + ": " + entry);
                String err = constraintChecker.getValidationContext().getErrorCode();
                ve.setErrorCode(err);
                ve.setConstraintReference(1, "cvc-identity-constraint", identityConstraint instanceof Unique ? "4.1" : "4.2.2");
                reportValidationError(ve, locationId);
            }
        } else {
            // First occurrence: a target row starts the count at one with bit 0 clear, while an
            // own row sets only bit 0 with a count of zero.
            Integer details = isTarget ? REFERENCED_VALUE : PRESENT_VALUE;
            table.put(entry, details);
        }
    }

    // one reference counted in the upper 16 bits
    private static final Integer REFERENCED_VALUE = 65536;

    // the low bit indicates the value is present in the table
    private static final Integer PRESENT_VALUE = 1;

    /**
     * A ValueEntry object represents the combination of values for a node matched by a key or keyref
     */

    abstract static class ValueEntry {

        /**
         * Picks a fixed-arity entry for one to four columns and MultiValueEntry for any other
         * length, including zero.
         */
        public static ValueEntry makeValueEntry(AtomicSequence[] values) {
            switch (values.length) {
                case 1:
                    return new ValueEntry1(values[0]);
                case 2:
                    return new ValueEntry2(values[0], values[1]);
                case 3:
                    return new ValueEntry3(values[0], values[1], values[2]);
                case 4:
                    return new ValueEntry4(values[0], values[1], values[2], values[3]);
                default:
                    return new MultiValueEntry(values);
            }
        }

        /**
         * Compare two atomic sequences for equality. Either may be null
         *
         * @param val0 the first value; may be null
         * @param val1 the second value; may be null
         * @return true if both are null, or both are present and equal
         */

        protected boolean compareValues(AtomicSequence val0, AtomicSequence val1) {
            if (val0 == null) {
                return (val1 == null);
            } else {
                // Equality goes through getSchemaComparable, so values that are equal under schema
                // comparison, not just identical strings, map to the same entry; hash uses the
                // same comparable, so equal entries hash alike.
                return (val1 != null) && val0.getSchemaComparable().equals(val1.getSchemaComparable());
            }
        }

        /**
         * Convert an atomic value to string for diagnostic output
         * @param val the value to be converted; may be null
         * @return the string representation of the value
         */

        protected String displayValue(AtomicSequence val) {
            if (val == null) {
                return "()";
            } else {
                return val.toString();
            }
        }

        /**
         * A null slot hashes to 0, consistent with compareValues treating two nulls as equal.
         */
        protected int hash(AtomicSequence value) {
            return value == null ? 0 : value.getSchemaComparable().hashCode();
        }
    }

    private static class ValueEntry1 extends ValueEntry {
        AtomicSequence value;

        public ValueEntry1(AtomicSequence value) {
            // A StringValue is replaced by a CompactStringValue built from its string content;
            // other values are stored as given. The other entry classes do the same per column.
            if (value instanceof StringValue) {
                this.value = new CompactStringValue(value.getStringValue());
            } else {
                this.value = value;
            }
        }

        public boolean equals(Object obj) {
            return obj instanceof ValueEntry1 && compareValues(value, ((ValueEntry1) obj).value);
        }

        public int hashCode() {
            return 0xa012b876 ^ hash(value);
        }

        public String toString() {
            return displayValue(value);
        }
    }

    private static class ValueEntry2 extends ValueEntry {
        AtomicSequence value0;
        AtomicSequence value1;

        public ValueEntry2(AtomicSequence value0, AtomicSequence value1) {
            if (value0 instanceof StringValue) {
                this.value0 = new CompactStringValue(value0.getStringValue());
            } else {
                this.value0 = value0;
            }
            if (value1 instanceof StringValue) {
                this.value1 = new CompactStringValue(value1.getStringValue());
            } else {
                this.value1 = value1;
            }
        }

        public boolean equals(Object obj) {
            return obj instanceof ValueEntry2 && compareValues(value0, ((ValueEntry2) obj).value0)
                    && compareValues(value1, ((ValueEntry2) obj).value1);
        }

        public int hashCode() {
            // Multiplication binds tighter than ^, so each later column is weighted before mixing,
            // and (a, b) and (b, a) generally hash differently.
            return 0xa012b876 ^ hash(value0) ^ hash(value1) * 31;
        }

        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ')';
        }
    }

    private static class ValueEntry3 extends ValueEntry {
        AtomicSequence value0;
        AtomicSequence value1;
        AtomicSequence value2;

        public ValueEntry3(AtomicSequence value0, AtomicSequence value1, AtomicSequence value2) {
            if (value0 instanceof StringValue) {
                this.value0 = new CompactStringValue(value0.getStringValue());
            } else {
                this.value0 = value0;
            }
            if (value1 instanceof StringValue) {
                this.value1 = new CompactStringValue(value1.getStringValue());
            } else {
                this.value1 = value1;
            }
            if (value2 instanceof StringValue) {
                this.value2 = new CompactStringValue(value2.getStringValue());
            } else {
                this.value2 = value2;
            }
        }

        public boolean equals(Object obj) {
            return obj instanceof ValueEntry3 && compareValues(value0, ((ValueEntry3) obj).value0)
                    && compareValues(value1, ((ValueEntry3) obj).value1)
                    && compareValues(value2, ((ValueEntry3) obj).value2);
        }

        public int hashCode() {
            return 0xa012b876 ^ hash(value0) ^ hash(value1) * 31 ^ hash(value2) * 63;
        }

        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ", " + displayValue(value2) + ')';
        }
    }

    private static class ValueEntry4 extends ValueEntry {
        AtomicSequence value0;
        AtomicSequence value1;
        AtomicSequence value2;
        AtomicSequence value3;

        public ValueEntry4(AtomicSequence value0, AtomicSequence value1, AtomicSequence value2, AtomicSequence value3) {
            if (value0 instanceof StringValue) {
                this.value0 = new CompactStringValue(value0.getStringValue());
            } else {
                this.value0 = value0;
            }
            if (value1 instanceof StringValue) {
                this.value1 = new CompactStringValue(value1.getStringValue());
            } else {
                this.value1 = value1;
            }
            if (value2 instanceof StringValue) {
                this.value2 = new CompactStringValue(value2.getStringValue());
            } else {
                this.value2 = value2;
            }
            if (value3 instanceof StringValue) {
                this.value3 = new CompactStringValue(value3.getStringValue());
            } else {
                this.value3 = value3;
            }
        }

        public boolean equals(Object obj) {
            return obj instanceof ValueEntry4 && compareValues(value0, ((ValueEntry4) obj).value0)
                    && compareValues(value1, ((ValueEntry4) obj).value1)
                    && compareValues(value2, ((ValueEntry4) obj).value2)
                    && compareValues(value3, ((ValueEntry4) obj).value3);
        }

        public int hashCode() {
            return 0xa012b876 ^ hash(value0) ^ hash(value1) * 31 ^ hash(value2) * 63 ^ hash(value3) * 127;
        }

        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ", " + displayValue(value2) + ", " + displayValue(value3) + ')';
        }
    }

    private static class MultiValueEntry extends ValueEntry {
        AtomicSequence[] values;

        /**
         * Unlike the fixed-arity entries, this keeps the caller's array and converts its
         * StringValues in place, so the row passed in is altered and then shared with the table
         * entry.
         */
        public MultiValueEntry(AtomicSequence[] values) {
            this.values = values;
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof StringValue) {
                    values[i] = new CompactStringValue(values[i].getStringValue());
                }
            }
            
        }

        public boolean equals(Object obj) {
            // Entries of different lengths never compare equal.
            if (obj instanceof MultiValueEntry && ((MultiValueEntry) obj).values.length == values.length) {
                for (int i = 0; i < values.length; i++) {
                    if (!compareValues(values[i], ((MultiValueEntry) obj).values[i])) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Columns are combined with xor and no weights, so rows holding the same values in a
         * different order hash alike; equals still tells them apart.
         */
        public int hashCode() {
            int h = 0xa012b876;
            for (AtomicSequence value : values) {
                h ^= hash(value);
            }
            return h;
        }

        public String toString() {
            FastStringBuffer sb = new FastStringBuffer(100);
            sb.append('(');
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(displayValue(values[i]));
            }
            sb.append(')');
            return sb.toString();
        }

    }

    /**
     * Attaches the location and passes the failure to the context's invalidity handler, or to a
     * handler wrapping the pipeline's error listener when none is set, then marks the failure as
     * reported.
     */
    protected void reportValidationError(ValidationFailure err, Location locator)
            throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        ValidationContext vc = constraintChecker.getValidationContext();
        InvalidityHandler handler = vc.getInvalidityHandler();
        if (handler == null) {
            handler = new InvalidityHandlerWrappingErrorListener(pipe.getErrorListener());
        }
        err.setSourceLocator(locator);
        handler.reportInvalidity(err);
        err.setHasBeenReported(true);
        if (vc.getErrorCount() == 0) {
            // note, we take the error code of the first error found
            vc.setErrorCode(err.getErrorCode());
        }
        // The error-count check above must run before this increment. When the increment returns
        // true, the failure is thrown as an XPathException and the calling check stops there.
        if (vc.incrementErrorCount(err)) {
            throw err.makeException();
        }
    }

}
