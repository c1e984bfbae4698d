package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.ma.arrays.AbstractArrayItem;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.z.IntSet;

/**
 * An array that carries a pedigree. It has the members of an underlying array; any member that is
 * a single map or array is delivered with a pedigree naming this array as its container and the
 * member's zero-based position as its index. The same member always delivers the same wrapped
 * object. Operations that build a new array return a plain array.
 */

public class PedigreeArrayItem extends AbstractArrayItem implements PedigreeValue {

    private final ArrayItem base;
    private final Pedigree pedigree;
    private GroundedValue<?>[] children;

    /**
     * Wrap an array as the root of a tree: the result has a pedigree with no container
     *
     * @param base the array to be wrapped
     */

    public PedigreeArrayItem(ArrayItem base) {
        this(base instanceof PedigreeArrayItem ? ((PedigreeArrayItem) base).base : base, Pedigree.ROOT);
    }

    /**
     * Wrap an array with a given pedigree
     *
     * @param base     the array to be wrapped (not itself a PedigreeArrayItem)
     * @param pedigree its pedigree
     */

    PedigreeArrayItem(ArrayItem base, Pedigree pedigree) {
        this.base = base;
        this.pedigree = pedigree;
    }

    /**
     * Get the pedigree of this array
     *
     * @return the pedigree
     */

    @Override
    public Pedigree getPedigree() {
        return pedigree;
    }

    /**
     * Get the array that this item wraps
     *
     * @return the underlying array, without pedigree
     */

    public ArrayItem getBaseArray() {
        return base;
    }

    /**
     * Get a member; a single map or array is delivered with a pedigree
     *
     * @param index the zero-based position
     * @return the member
     * @throws XPathException if the index is out of range
     */

    @Override
    public GroundedValue<?> get(int index) throws XPathException {
        return child(index, base.get(index));
    }

    private synchronized GroundedValue<?> child(int index, GroundedValue<?> value) {
        if (children == null) {
            children = new GroundedValue<?>[base.arrayLength()];
        }
        if (children[index] == null) {
            children[index] = Pedigree.wrap(value, this, null, index);
        }
        return children[index];
    }

    @Override
    public ArrayItem put(int index, GroundedValue<?> newValue) throws XPathException {
        return base.put(index, newValue);
    }

    @Override
    public int arrayLength() {
        return base.arrayLength();
    }

    @Override
    public boolean isEmpty() {
        return base.isEmpty();
    }

    /**
     * Get the members; those that are single maps or arrays carry a pedigree
     *
     * @return the members in order
     */

    @Override
    public Iterable<GroundedValue<?>> members() {
        List<GroundedValue<?>> list = new ArrayList<>(base.arrayLength());
        int i = 0;
        for (GroundedValue<?> member : base.members()) {
            list.add(child(i++, member));
        }
        return list;
    }

    @Override
    public ArrayItem concat(ArrayItem other) {
        return base.concat(other);
    }

    @Override
    public ArrayItem remove(int index) {
        return base.remove(index);
    }

    @Override
    public ArrayItem removeSeveral(IntSet positions) {
        return base.removeSeveral(positions);
    }

    @Override
    public ArrayItem subArray(int start, int end) {
        return base.subArray(start, end);
    }

    @Override
    public ArrayItem insert(int position, GroundedValue<?> member) {
        return base.insert(position, member);
    }

    @Override
    public SequenceType getMemberType(TypeHierarchy th) {
        return base.getMemberType(th);
    }
}
