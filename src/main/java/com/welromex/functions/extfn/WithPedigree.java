package com.welromex.functions.extfn;

import com.welromex.xsltextn.pedigree.PedigreeArrayItem;
import com.welromex.xsltextn.pedigree.PedigreeMapItem;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 *  Implements the <code>saxon:with-pedigree</code> function.
 * <p>
 * If the supplied argument is a map or an array, the function returns a copy of it
 * that carries a pedigree, which can then be queried using <code>saxon:pedigree</code>.
 * Any other function item is returned unchanged.
 */


public class WithPedigree extends SystemFunction {

    /**
     * Evaluates the function
     */

    @Override
    public Item call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The argument is declared as exactly one function item, so head() gives the whole
        // argument.
        Item in = arguments[0].head();
        Item out = makeRootWithPedigree(in);
        // Any function item that is neither a map nor an array is passed through unchanged rather
        // than treated as an error.
        return out == null ? in : out;
    }

    /**
     * Local method to attach a pedigree to a map or array item
     * @param root the original item, which should be a map or array
     * @return the item with pedigree set, or null if the item supplied was not a map or array
     */

    public static Function makeRootWithPedigree(Item root) {
        // Only maps and arrays are wrapped; for example, a map passed in comes back as a
        // PedigreeMapItem around it.
        if (root instanceof MapItem) {
            return new PedigreeMapItem((MapItem)root);
        } else if (root instanceof ArrayItem) {
            return new PedigreeArrayItem((ArrayItem)root);
        } else {
            // A null return signals "not a map or array", and call() then falls back to the input
            // item.
            return null;
        }
    }
}
