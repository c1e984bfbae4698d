package com.welromex.xsltextn.pedigree;

import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.AtomicValue;

/**
 * The pedigree of a map or array: the container (map or array, itself carrying a pedigree) from
 * which it was selected, together with the key (if the container is a map) or the zero-based index
 * (if the container is an array) at which it was found. The pedigree of a root has no container.
 */

public class Pedigree {

    /**
     * The pedigree of a root value: no container, no key, no index
     */

    public static final Pedigree ROOT = new Pedigree(null, null, -1);

    private final PedigreeValue container;
    private final AtomicValue key;
    private final int index;

    /**
     * Create a pedigree
     *
     * @param container the containing map or array, or null for a root
     * @param key       the key within the containing map, or null if the container is not a map
     * @param index     the zero-based index within the containing array, or -1 if the container is
     *                  not an array
     */

    public Pedigree(PedigreeValue container, AtomicValue key, int index) {
        this.container = container;
        this.key = key;
        this.index = index;
    }

    /**
     * Get the containing map or array
     *
     * @return the container, or null if the value is a root
     */

    public PedigreeValue getContainer() {
        return container;
    }

    /**
     * Get the key under which the value appears in its containing map
     *
     * @return the key, or null if the container is not a map
     */

    public AtomicValue getKey() {
        return key;
    }

    /**
     * Get the position of the value in its containing array
     *
     * @return the zero-based index, or -1 if the container is not an array
     */

    public int getIndex() {
        return index;
    }

    /**
     * Wrap a value found in a container so that, if it is a single map or array, it carries its
     * pedigree. Other values are returned unchanged.
     *
     * @param value     the value found in the container
     * @param container the container (which carries a pedigree itself)
     * @param key       the key under which the value was found, or null
     * @param index     the zero-based index at which the value was found, or -1
     * @return the value, with a pedigree if it is a single map or array
     */

    static GroundedValue<?> wrap(GroundedValue<?> value, PedigreeValue container, AtomicValue key, int index) {
        if (value != null && value.getLength() == 1) {
            Item<?> item = value.head();
            if (item instanceof MapItem) {
                return new PedigreeMapItem(baseOf((MapItem) item),
                                           new Pedigree(container, key, index));
            } else if (item instanceof ArrayItem) {
                return new PedigreeArrayItem(baseOf((ArrayItem) item),
                                             new Pedigree(container, key, index));
            }
        }
        return value;
    }

    private static MapItem baseOf(MapItem map) {
        return map instanceof PedigreeMapItem ? ((PedigreeMapItem) map).getBaseMap() : map;
    }

    private static ArrayItem baseOf(ArrayItem array) {
        return array instanceof PedigreeArrayItem ? ((PedigreeArrayItem) array).getBaseArray() : array;
    }
}
