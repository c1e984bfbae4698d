package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.Pedigree;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.ZeroOrOne;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Int64Value;

/**
 * An extension function returning the pedigree of a value as a map,
 * or an empty sequence if the value has no pedigree.
 */

public class PedigreeFn extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @return a map with up to three entries: container, index (1-based) and key.
     */

    /*@NotNull*/
    @Override
    public ZeroOrOne<MapItem> call(/*@NotNull*/ XPathContext context, Sequence[] args) throws XPathException {

        Item in = args[0].head();
        if (in instanceof PedigreeValue) {
            DictionaryMap result = new DictionaryMap();
            Pedigree pedigree = ((PedigreeValue)in).getPedigree();
            // Each entry is only added when its part of the pedigree is present, so the map may
            // have fewer than three entries, or none.
            if (pedigree.getContainer() != null) {
                result.initialPut("container", (Item)pedigree.getContainer());
            }
            if (pedigree.getIndex() != -1) {
                // The stored index is 0-based with -1 meaning absent; 0 is reported as index 1.
                result.initialPut("index", Int64Value.makeIntegerValue(pedigree.getIndex() + 1));
            }
            if (pedigree.getKey() != null) {
                result.initialPut("key", pedigree.getKey());
            }
            return new ZeroOrOne<>(result);
        } else {
            // Any value that is not a PedigreeValue, including an empty argument, gives the empty
            // sequence.
            return ZeroOrOne.empty();
        }
    }

}
