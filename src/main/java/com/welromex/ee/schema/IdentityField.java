package com.welromex.ee.schema;

import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * This class represents a field component in the schema. It holds the XPath expression representing the
 * field, and information about the type of the field.
 */

public class IdentityField extends FieldOrSelector {

    private BuiltInAtomicType builtInBaseType;
    private boolean listValued;

    /**
     * Create a Field object
     * @param xpath the supplied xpath
     */

    public IdentityField(String xpath) {
        // The expression itself is compiled elsewhere; here only the XPath text is recorded.
        setXPath(xpath);
    }

    /**
     * Get the built-in base type of the atomized value of this field, if known
     * @return the built-in base type, or null if not set
     */

    public BuiltInAtomicType getBuiltInBaseType() {
        return builtInBaseType;
    }

    /**
     * Ask whether the field value is list-valued (that is, more than one item is returned, which must
     * be atomic items)
     * @return true if this field value is list-valued
     */

    public boolean isListValued() {
        return listValued;
    }

    /**
     * Set the built-in base type of the atomized value of this field
     * @param builtInBaseType the type annotation
     * @param listValued  true if the atomic type is an atomic type of a list belonging to a list-valued field
     */

    public void setBuiltInBaseType(BuiltInAtomicType builtInBaseType, boolean listValued) {
        this.builtInBaseType = builtInBaseType;
        // Both values are set together, so a list flag is never left over from an earlier base
        // type.
        this.listValued = listValued;
    }


    /**
     * Get the cardinality of the values returned by this identity field
     *
     * @param visitor Expression visitor
     * @param contextItemType the types of the context item
     * @return the cardinality, as described in class {@link net.sf.saxon.value.Cardinality}
     * @throws net.sf.saxon.trans.XPathException In the event of a static error in the expression
     */

    public int getCardinality(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // The stored expression is replaced by its simplified, type-checked and optimized form, so
        // calling this method changes the field.
        selectExpression = selectExpression.simplify().typeCheck(visitor, contextItemType).optimize(visitor, contextItemType);
        // Optimization can narrow the cardinality, for example a path known to select one node,
        // which reduces the warnings given in typeCheck.
        return selectExpression.getCardinality();
    }

}
