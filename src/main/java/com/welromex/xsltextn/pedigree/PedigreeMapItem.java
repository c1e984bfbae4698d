package com.welromex.xsltextn.pedigree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.tree.iter.AtomicIterator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;

/**
 * A map that carries a pedigree. It has the entries of an underlying map; any value of an entry
 * that is a single map or array is delivered with a pedigree naming this map as its container and
 * the entry's key as its key. The same entry always delivers the same wrapped object, so that
 * values reached twice by different routes can be recognized as the same node of the tree.
 * Operations that build a new map (adding or removing entries) return a plain map.
 */

public class PedigreeMapItem implements MapItem, PedigreeValue {

    private final MapItem base;
    private final Pedigree pedigree;
    private Map<AtomicMatchKey, GroundedValue<?>> children;

    /**
     * Wrap a map as the root of a tree: the result has a pedigree with no container
     *
     * @param base the map to be wrapped
     */

    public PedigreeMapItem(MapItem base) {
        this(base instanceof PedigreeMapItem ? ((PedigreeMapItem) base).base : base, Pedigree.ROOT);
    }

    /**
     * Wrap a map with a given pedigree
     *
     * @param base     the map to be wrapped (not itself a PedigreeMapItem)
     * @param pedigree its pedigree
     */

    PedigreeMapItem(MapItem base, Pedigree pedigree) {
        this.base = base;
        this.pedigree = pedigree;
    }

    /**
     * Get the pedigree of this map
     *
     * @return the pedigree
     */

    @Override
    public Pedigree getPedigree() {
        return pedigree;
    }

    /**
     * Get the map that this item wraps
     *
     * @return the underlying map, without pedigree
     */

    public MapItem getBaseMap() {
        return base;
    }

    /**
     * Get the value of an entry; a single map or array is delivered with a pedigree
     *
     * @param key the key
     * @return the value, or null if there is no entry with this key
     */

    @Override
    public GroundedValue<?> get(AtomicValue key) {
        GroundedValue<?> value = base.get(key);
        return value == null ? null : child(key, value);
    }

    private synchronized GroundedValue<?> child(AtomicValue key, GroundedValue<?> value) {
        if (children == null) {
            children = new HashMap<>();
        }
        AtomicMatchKey k = key.asMapKey();
        GroundedValue<?> wrapped = children.get(k);
        if (wrapped == null) {
            wrapped = Pedigree.wrap(value, this, key, -1);
            children.put(k, wrapped);
        }
        return wrapped;
    }

    @Override
    public int size() {
        return base.size();
    }

    @Override
    public boolean isEmpty() {
        return base.isEmpty();
    }

    @Override
    public AtomicIterator keys() {
        return base.keys();
    }

    /**
     * Get the entries of the map; values that are single maps or arrays carry a pedigree
     *
     * @return the key-value pairs
     */

    @Override
    public Iterable<KeyValuePair> keyValuePairs() {
        List<KeyValuePair> pairs = new ArrayList<>(base.size());
        for (KeyValuePair pair : base.keyValuePairs()) {
            pairs.add(new KeyValuePair(pair.key, child(pair.key, pair.value)));
        }
        return pairs;
    }

    @Override
    public MapItem addEntry(AtomicValue key, GroundedValue<?> value) {
        return base.addEntry(key, value);
    }

    @Override
    public MapItem remove(AtomicValue key) {
        return base.remove(key);
    }

    @Override
    public boolean conforms(AtomicType keyType, SequenceType valueType, TypeHierarchy th) {
        return base.conforms(keyType, valueType, th);
    }

    @Override
    public ItemType getItemType(TypeHierarchy th) {
        return base.getItemType(th);
    }

    @Override
    public UType getKeyUType() {
        return base.getKeyUType();
    }

    @Override
    public String toString() {
        return MapItem.mapToString(this);
    }
}
