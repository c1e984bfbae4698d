/*
 * Evaluates the lookup operator over maps, arrays and external Java objects. The right-hand keys
 * are read and atomized first, then each left-hand item is looked up with every key in turn, and
 * the values are appended in container-then-key order. All results are collected eagerly into one
 * list before an iterator is returned. Type checking and optimizing only process the two operands
 * and keep this node, so this lookup logic stays the one that runs.
 */
package com.welromex.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LookupExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * The lookup operator <code>E?K</code> where <code>E</code> may also return external (Java)
 * objects: an external object is looked up as the map of its public instance methods (see
 * {@link net.sf.saxon.Configuration#externalObjectAsMap}), so that <code>$obj?size()</code> calls
 * the method. Maps and arrays are looked up as usual.
 */
public class ObjectLookupExpression extends LookupExpression {

    /**
     * Create the lookup expression
     *
     * @param start the expression returning maps, arrays or external objects
     * @param step the expression returning the keys
     */
    public ObjectLookupExpression(Expression start, Expression step) {
        super(start, step);
    }

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        typeCheckChildren(visitor, contextInfo);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        optimizeChildren(visitor, contextInfo);
        return this;
    }

    /**
     * The result may come from any method, map entry or array member, so the static type claims no
     * more than any item.
     */
    @Override
    public ItemType getItemType() {
        return AnyItemType.getInstance();
    }

    @Override
    public int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    @Override
    public SequenceIterator<?> iterate(XPathContext context) throws XPathException {
        List<AtomicValue> keys = new ArrayList<>();
        // Keys are evaluated once for all containers, and each key item is atomized, so a key
        // sequence gives several lookups; for example $a?(1,2) on [10,20,30] yields 10 then 20.
        getRhsExpression().iterate(context).forEachOrFail(k -> k.atomize().iterate().forEachOrFail(keys::add));
        List<Item> result = new ArrayList<>();
        SequenceIterator<?> containers = getLhsExpression().iterate(context);
        Item container;
        while ((container = containers.next()) != null) {
            MapItem map = null;
            if (container instanceof ObjectValue) {
                for (AtomicValue key : keys) {
                    // The map is built afresh for each key, from that key's string value, and then
                    // read with the key itself.
                    map = context.getConfiguration().externalObjectAsMap((ObjectValue<?>) container, key.getStringValue());
                    // A key with no entry makes get return null, which addAll ignores, so absent
                    // keys add nothing rather than failing.
                    addAll(result, map.get(key));
                }
            } else if (container instanceof MapItem) {
                for (AtomicValue key : keys) {
                    addAll(result, ((MapItem) container).get(key));
                }
            } else if (container instanceof ArrayItem) {
                ArrayItem array = (ArrayItem) container;
                for (AtomicValue key : keys) {
                    if (!(key instanceof IntegerValue)) {
                        throw new XPathException("An array can only be looked up with an integer key", "XPTY0004", getLocation());
                    }
                    long index = ((IntegerValue) key).longValue();
                    // The range is checked on the long value before the int cast, so the cast
                    // cannot overflow; index 3 on a two-member array raises FOAY0001.
                    if (index < 1 || index > array.arrayLength()) {
                        throw new XPathException("Array index " + index + " out of bounds (1 to " + array.arrayLength() + ")",
                                "FOAY0001", getLocation());
                    }
                    // Array positions are 1-based here and 0-based in ArrayItem.get, so index 2
                    // reads member 1.
                    addAll(result, array.get((int) index - 1));
                }
            } else {
                throw new XPathException("The lookup operator requires a map, an array or an external object",
                        "XPTY0004", getLocation());
            }
        }
        // Any lookup error is raised before the caller receives a single item, because everything
        // is collected first.
        return new SequenceExtent(result).iterate();
    }

    private static void addAll(List<Item> result, Sequence<?> value) throws XPathException {
        if (value != null) {
            value.iterate().forEachOrFail(result::add);
        }
    }

    @Override
    public ObjectLookupExpression copy(RebindingMap rebindings) {
        // Both operands are copied with the same rebindings, and the location is carried over so
        // errors from the copy report the original position.
        ObjectLookupExpression exp = new ObjectLookupExpression(
                getLhsExpression().copy(rebindings), getRhsExpression().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }
}
