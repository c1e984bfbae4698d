package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.PedigreeArrayItem;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;
import com.welromex.xsltextn.pedigree.PedigreeValue;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * saxon:map-search(item, key, test?) searches a nested structure including arrays and maps for
 * entries in a map whose key matches a given value. An entry matches if the key is equal,
 * and the associated value is accepted by the test function. The result is a sequence of
 * dictionaries (maps) containing "key", "value", and "map" entries. The "map" entry is the
 * containing map whose key matches the given key and whose value matches the given test.
 */

public class MapSearch extends SystemFunction {

    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        List<Item> result = new ArrayList<>();
        AtomicValue key = (AtomicValue)arguments[1].head();
        Function tester = arguments.length > 2 ? (Function)arguments[2].head() : null;

        // The input is materialized before the search descends through it.
        processSequence(arguments[0].materialize(), key, tester, context, result);


        return SequenceExtent.makeSequenceExtent(result);
    }

    private void processSequence(GroundedValue<?> seq, AtomicValue key, Function tester, XPathContext context, List<Item> result) throws XPathException {
        GroundedValue in = seq.materialize();
        SequenceIterator iter = in.iterate();
        int i = 0;
        Item item;
        while ((item = iter.next()) != null) {
            if (item instanceof ArrayItem) {
                ArrayItem array = (ArrayItem) item;
                // Arrays and maps without pedigree are wrapped before their contents are searched.
                if (!(array instanceof PedigreeValue)) {
                    array = new PedigreeArrayItem(array);
                }
                int j = 0;
                for (GroundedValue<?> member : array.members()) {
                    processSequence(member, key, tester, context, result);
                }
            } else if (item instanceof MapItem) {
                MapItem map = (MapItem) item;
                if (!(map instanceof PedigreeValue)){
                    map = new PedigreeMapItem(map);
                }
                GroundedValue<?> value = map.get(key);
                if (value != null) {
                    // With no test function, every entry with an equal key matches. Otherwise the
                    // first item of the test result must be a boolean.
                    Sequence<?> test = tester == null ? BooleanValue.TRUE : tester.call(context, new Sequence[]{value});
                    if (((BooleanValue) test.head()).getBooleanValue()) {
                        DictionaryMap hit = new DictionaryMap();
                        hit.initialPut("key", key);
                        hit.initialPut("value", value);
                        // The "map" entry holds the wrapped map, not necessarily the item as it
                        // was supplied.
                        hit.initialPut("map", map);
                        result.add(hit);
                    }
                }
                // The search continues into every value, including a value that has just matched,
                // so nested matches are also found. A map's own hit always precedes the hits found
                // inside it.
                for (KeyValuePair entry : map.keyValuePairs()) {
                    processSequence(entry.value, key, tester, context, result);
                }
            }
        }
    }

}
