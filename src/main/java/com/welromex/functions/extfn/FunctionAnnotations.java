package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.query.Annotation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
 * Implements saxon:function-annotations($function as function(*)) as map(xs:string, item()*)*:
 * returns one map for each annotation of the function, in declaration order, with the entries
 * "name" (the annotation name, as an xs:QName) and "params" (its parameter values, a possibly
 * empty sequence of atomic values).
 */
public class FunctionAnnotations extends SystemFunction {

    /**
     * The item type of the result: a map from string keys to arbitrary values
     */
    public static final ItemType RETURN_TYPE = new MapType(BuiltInAtomicType.STRING, SequenceType.ANY_SEQUENCE);

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the function item
     * @return one map per annotation
     * @throws XPathException not in practice
     */
    @Override
    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        Function function = (Function) arguments[0].head();
        List<MapItem> result = new ArrayList<>();
        for (Annotation annotation : function.getAnnotations()) {
            DictionaryMap map = new DictionaryMap();
            map.initialPut("name", new QNameValue(annotation.getAnnotationQName(), BuiltInAtomicType.QNAME));
            map.initialPut("params", new SequenceExtent(annotation.getAnnotationParameters()));
            result.add(map);
        }
        return new SequenceExtent(result);
    }

}
