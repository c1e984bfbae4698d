package com.welromex.ee.schema;

import com.welromex.ee.validate.CompactStringValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.FastStringBuffer;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * A Facet representing the set of enumerations in a particular simple type
 *
 */

public class EnumerationFacetSet extends Facet {

    private HashMap<Comparable, AtomicSequence> typedValues = new HashMap<>(20);
    private List<String> stringValues = new ArrayList<>(20);

    @Override
    public String getName() {
        return "enumeration";
    }

    /**
     * Get the string values of the enumerated values
     *
     * @return the list of enumerated values in string format
     */

    public List<String> getStringValues() {
        return stringValues;
    }

    /**
     * Add an enumeration value to the existing set of values. Used when processing a schema
     * in which multiple xs:enumeration facets are given for a single simple type.
     * @param val the enumeration value in atomic form
     * @param stringValue the enumeration value in string form
     */

    public void addEnumerationValue(AtomicSequence val, String stringValue) {
        if (val instanceof StringValue) {
            // String values are stored in compact form. Lookups use the schema-comparable key, so
            // the stored form does not affect matching.
            val = new CompactStringValue(val.getStringValue());
        }
        // Values are keyed by their schema-comparable form, so a duplicate enumeration replaces
        // the earlier entry. The string list keeps both copies, so the two collections can differ
        // in size.
        typedValues.put(val.getSchemaComparable(), val);
        stringValues.add(stringValue);
    }

    /**
     * Get the value of the facet as a comma-separated list of the enumerated values.
     */

    @Override
    public String getValue() {
        // Entries are joined with ", " in map iteration order, not the order in which they were
        // declared. Example: two values A and B give "A, B".
        FastStringBuffer sb = new FastStringBuffer(64);
        for (AtomicSequence v : typedValues.values()) {
            sb.append(v.getStringValue());
            sb.append(", ");
        }
        // With no values, this length becomes -2, so this method expects at least one value to
        // have been added.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }



    /**
     * Check restriction of a facet on a final atomic type
     *
     * @param type the derived atomic type
     * @param base the base atomic type
     * @param compiler the schema compiler
     */

    @Override
    public void checkFacetRestriction(UserSimpleType type, SimpleType base, SchemaCompiler compiler) {
        // no-op
    }


    /**
     * Test whether a typed value is a member of the value space of this enumeration type.
     *
     * @param value      the value to be checked
     * @return true if the value matches the constraints of this constraining facet
     */

    @Override
    public boolean testAtomicValue(AtomicValue value) {
        return typedValues.containsKey(value.getSchemaComparable());
    }

    /**
     * Test whether a sequence value is a member of the value space of this enumeration type (the case of
     * enumerations on list types)
     *
     * @param value      the sequence to be checked
     * @return true if the value matches the constraints of this constraining facet
     */

    @Override
    public boolean testListValue(AtomicSequence value) {
        // A list value is looked up by the comparable of the whole sequence, so the whole list
        // must equal one enumerated list.
        return typedValues.containsKey(value.getSchemaComparable());
    }

    /**
     * Returns the stored equal string if there is one, so that equal values can share a single
     * instance. Otherwise it returns the argument itself.
     */
    public String getSharedInstance(String value) {
        for (String s : stringValues) {
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }

    public AtomicSequence getSharedInstance(AtomicSequence value) {
        // Returns null when the value is not one of the enumerated values.
        return typedValues.get(value.getSchemaComparable());
    }

    /**
     * Serialize this component so that its content can be reconstructed by reading the schema document.
     * @param serializer the schema model serializer
     */
    @Override
    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        for (AtomicSequence v : typedValues.values()) {
            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;
            for (AtomicValue av : v) {
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue) av).getPrefix();
                    String uri = ((QualifiedNameValue) av).getNamespaceURI();
                    // The namespace of every QName inside the value is declared before the value
                    // attribute is written, so its prefix can be resolved when the schema is read
                    // back.
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getStringValue());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }
    }

    @Override
    public Function getFacetAsFunctionItem() {
        Callable callable = (context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue(getName());
                case "implementation":
                    return new ObjectValue<>(this);
                case "value": {
                    List<StringValue> list = new ArrayList<>();
                    for (String s : stringValues) {
                        list.add(new StringValue(s));
                    }
                    return SequenceExtent.makeSequenceExtent(list);
                }
                case "typed-value": {
                    // Typed values are returned as array members in map order, which may differ
                    // from the order of the "value" list.
                    List<GroundedValue<?>> members = new ArrayList<>(typedValues.values());
                    return new SimpleArrayItem(members);
                }

                default:
                    // Any key that is not recognized gives an empty sequence rather than an error.
                    return EmptySequence.getInstance();
            }
        };
        return new CallableFunction(1, callable, SerializableSchemaComponent.COMPONENT_FUNCTION_TYPE);
    }

}
