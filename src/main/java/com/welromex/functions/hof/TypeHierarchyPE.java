package com.welromex.functions.hof;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * The type hierarchy of a configuration that supports higher-order functions: function items
 * have their own generic type <code>function(*)</code>, maps and arrays are related to the
 * function types whose signature they have, and function items are coerced to a required
 * function type when the function conversion rules are applied.
 */
public class TypeHierarchyPE extends TypeHierarchy {

    /**
     * Create the type hierarchy cache for a configuration
     *
     * @param config the configuration
     */
    public TypeHierarchyPE(Configuration config) {
        super(config);
    }

    /**
     * Get the generic function item type
     *
     * @return <code>function(*)</code>
     */
    @Override
    public ItemType getGenericFunctionItemType() {
        return AnyFunctionType.getInstance();
    }

    /**
     * Get the relationship of two item types. A map type is a subtype of
     * <code>function(xs:anyAtomicType) as V</code> and an array type of
     * <code>function(xs:integer) as M</code>, so each relates to other function types through
     * that signature.
     */
    @Override
    public int relationship(ItemType t1, ItemType t2) {
        if (t1 instanceof FunctionItemType && t2 instanceof FunctionItemType && !t1.equals(t2)) {
            FunctionItemType f1 = (FunctionItemType) t1;
            FunctionItemType f2 = (FunctionItemType) t2;
            boolean c1 = f1.isMapType() || f1.isArrayType();
            boolean c2 = f2.isMapType() || f2.isArrayType();
            if (c1 && !c2 && t2 instanceof SpecificFunctionType) {
                return containerRelationship(f1, (SpecificFunctionType) t2);
            } else if (c2 && !c1 && t1 instanceof SpecificFunctionType) {
                return inverseRelationship(containerRelationship(f2, (SpecificFunctionType) t1));
            }
        }
        return super.relationship(t1, t2);
    }

    private int containerRelationship(FunctionItemType container, SpecificFunctionType function) {
        SpecificFunctionType signature =
                new SpecificFunctionType(container.getArgumentTypes(), container.getResultType());
        int rel = signature.relationship(function, this);
        if (rel == SAME_TYPE || rel == SUBSUMED_BY) {
            return SUBSUMED_BY;
        } else if (rel == DISJOINT) {
            return DISJOINT;
        } else {
            return OVERLAPS;
        }
    }

    /**
     * Apply function coercion to the function items of a sequence whose required item type is a
     * specific function type
     */
    @Override
    protected SequenceIterator<?> applyFunctionCoercion(SequenceIterator<?> iterator, ItemType suppliedItemType,
                                                        ItemType requiredItemType, Location locator) {
        if (!(requiredItemType instanceof SpecificFunctionType)) {
            return iterator;
        }
        SpecificFunctionType required = (SpecificFunctionType) requiredItemType;
        RoleDiagnostic role = new RoleDiagnostic(RoleDiagnostic.FUNCTION, "coercion", 0);
        return new ItemMappingIterator<>(iterator,
                item -> item instanceof Function ? CoercedFunction.coerce((Function) item, required, role) : item, true);
    }
}
