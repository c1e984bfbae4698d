package com.welromex.functions.extfn;

import com.welromex.config.ProfessionalConfiguration;

import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.functions.registry.VendorFunctionSetHE;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.arrays.ArrayItemType;
import net.sf.saxon.ma.map.MapType;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.type.AnyExternalObjectType;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.FunctionItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.SequenceType;

/**
 * This class defines the Saxon extension functions available in Saxon-PE.
 */
public class VendorFunctionSetPE extends BuiltInFunctionSet {

    /**
     * Held as a field so that init() can ask the configuration for the external object types used
     * as argument and result types of several functions.
     */
    protected ProfessionalConfiguration config;

    /**
     * Constructor
     *
     * @param config the Saxon configuration
     */

    public VendorFunctionSetPE(ProfessionalConfiguration config) {
        // The field must be set before init() runs, because the registrations read config.
        this.config = config;
        init();
    }

    /**
     * Method to respond to a call on this.getNamespace()
     *
     * @return the namespace: always http://saxon.sf.net/
     */

    @Override
    public String getNamespace() {
        // Every function in this set, including those imported from the HE set, is registered
        // under this one namespace.
        return NamespaceConstant.SAXON;
    }

    /**
     * Method to respond to a call on this.getConventionalPrefix()
     *
     * @return the conventional namespace prefix for the functions in this library:
     *         always "saxon"
     */

    @Override
    public String getConventionalPrefix() {
        // Only the conventional prefix; lookup is by namespace, so a stylesheet may bind any
        // prefix to it.
        return "saxon";
    }

    /**
     * Registers all the functions in this set.
     * Cardinalities: ONE = exactly one, OPT = zero or one, STAR = zero or more.
     */

    private void init() {

        // Imported first, so that the HE vendor functions are also available through this PE set
        // and the PE registrations below are added on top of them.
        importFunctionSet(VendorFunctionSetHE.getInstance());

        // A key function takes one item and yields an optional atomic value; it is shared by the
        // two-argument forms of saxon:highest and saxon:lowest.
        SpecificFunctionType keyFunctionType = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.OPTIONAL_ATOMIC);
        // A test function takes one item and yields exactly one boolean; it is shared by
        // saxon:group-starting and the two-argument form of saxon:leading.
        SpecificFunctionType testFunctionType = new SpecificFunctionType(
                new SequenceType[]{SequenceType.SINGLE_ITEM}, SequenceType.SINGLE_BOOLEAN);

        // saxon:array-member(item()*) as external object

        register("array-member", 1, ArrayMember.class, AnyExternalObjectType.THE_INSTANCE, ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, null);

        // saxon:compile-query(xs:string) as external object

        register("compile-query", 1, CompileQuery.class, config.getJavaExternalObjectType(XQueryExpression.class), ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, ONE, null);

        // saxon:compile-stylesheet(document-node()) as external object

        register("compile-stylesheet", 1, CompileStylesheet.class, config.getJavaExternalObjectType(PreparedStylesheet.class), ONE, 0, 0)
                .arg(0, NodeKindTest.DOCUMENT, ONE, null);

        // saxon:deep-equal(item()*, item()*, xs:string?, xs:string) as xs:boolean

        register("deep-equal", 4, DeepEqual.class, BuiltInAtomicType.BOOLEAN, ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, null)
                .arg(1, AnyItemType.getInstance(), STAR, null)
                .arg(2, BuiltInAtomicType.STRING, OPT, null)
                .arg(3, BuiltInAtomicType.STRING, ONE, null);

        // saxon:decimal-divide(xs:decimal?, xs:decimal?, xs:integer) as xs:decimal?

        register("decimal-divide", 3, DecimalDivide.class, BuiltInAtomicType.DECIMAL, OPT, 0, 0)
                .arg(0, BuiltInAtomicType.DECIMAL, OPT, EMPTY)
                .arg(1, BuiltInAtomicType.DECIMAL, OPT, EMPTY)
                .arg(2, BuiltInAtomicType.INTEGER, ONE, null);

        // saxon:eval(PreparedExpression, ...) as item()*

        register("eval", 10, Eval.class, AnyItemType.getInstance(), STAR, 0, 4)
                .arg(0, config.getJavaExternalObjectType(Evaluate.PreparedExpression.class), ONE, null)
                .arg(1, AnyItemType.getInstance(), STAR, null)
                .arg(2, AnyItemType.getInstance(), STAR, null)
                .arg(3, AnyItemType.getInstance(), STAR, null)
                .arg(4, AnyItemType.getInstance(), STAR, null)
                .arg(5, AnyItemType.getInstance(), STAR, null)
                .arg(6, AnyItemType.getInstance(), STAR, null)
                .arg(7, AnyItemType.getInstance(), STAR, null)
                .arg(8, AnyItemType.getInstance(), STAR, null)
                .arg(9, AnyItemType.getInstance(), STAR, null);

        // Makes eval callable with 1 to 9 arguments as well as 10, so a caller supplies only as
        // many trailing item()* arguments as it needs.
        registerReducedArityVariants("eval#10", 1, 9);

        // saxon:evaluate(xs:string, ...) as item()*

        register("evaluate", 10, Evaluate.class, AnyItemType.getInstance(), STAR, 0, 4)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, AnyItemType.getInstance(), STAR, null)
                .arg(2, AnyItemType.getInstance(), STAR, null)
                .arg(3, AnyItemType.getInstance(), STAR, null)
                .arg(4, AnyItemType.getInstance(), STAR, null)
                .arg(5, AnyItemType.getInstance(), STAR, null)
                .arg(6, AnyItemType.getInstance(), STAR, null)
                .arg(7, AnyItemType.getInstance(), STAR, null)
                .arg(8, AnyItemType.getInstance(), STAR, null)
                .arg(9, AnyItemType.getInstance(), STAR, null);

        // The same reduced-arity registration as for eval, covering evaluate with 1 to 9
        // arguments.
        registerReducedArityVariants("evaluate#10", 1, 9);

        // saxon:evaluate-node(node()?) as item()*

        register("evaluate-node", 1, EvaluateNode.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), OPT, EMPTY);

        // saxon:expression(xs:string) as external object
        // saxon:expression(xs:string, element()) as external object

        register("expression", 1, ExpressionFn.class, config.getJavaExternalObjectType(Evaluate.PreparedExpression.class), ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, ONE, null);

        // A second arity of the same name, adding an element argument; both arities map to
        // ExpressionFn and return the same external object type.
        register("expression", 2, ExpressionFn.class, config.getJavaExternalObjectType(Evaluate.PreparedExpression.class), ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, NodeKindTest.ELEMENT, ONE, null);

        // saxon:function-annotations(function(*))

        register("function-annotations", 1, FunctionAnnotations.class, FunctionAnnotations.RETURN_TYPE, STAR, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), ONE, null);

        // saxon:group-starting(item()*, function(item()) as xs:boolean) as array(*)*

        register("group-starting", 2, GroupStarting.class, ArrayItemType.ANY_ARRAY_TYPE, STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, testFunctionType, ONE, EMPTY);

        // saxon:key-map(xs:string, node(), xs:string?, xs:string?) as map(xs:string, node()*)

        register("key-map", 4, KeyMap.class,
                new MapType(BuiltInAtomicType.STRING, SequenceType.NODE_SEQUENCE),
                ONE, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, ONE, null)
                .arg(1, AnyNodeTest.getInstance(), ONE, null)
                .arg(2, BuiltInAtomicType.STRING, OPT, null)
                .arg(3, BuiltInAtomicType.STRING, OPT, null);

        // saxon:highest(item()*) as item()*

        register("highest", 1, HighestOrLowest.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY);

        // saxon:highest(item()*, key-function) as item()*

        register("highest", 2, HighestOrLowest.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, keyFunctionType, ONE, null);

        // saxon:index(item()*, item()) as map(*)

        register("index", 2, Index.class, MapType.getInstance(), ONE, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, AnyItemType.getInstance(), ONE, EMPTY);

        // saxon:last-modified(xs:string?) as xs:dateTime?

        register("last-modified", 1, LastModified.class, BuiltInAtomicType.DATE_TIME, OPT, 0, 8)
                .arg(0, BuiltInAtomicType.STRING, OPT, EMPTY);

        // saxon:leading(item()*) as item()*

        register("leading", 1, Leading.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY);

        // saxon:leading(item()*, predicate) as item()*

        register("leading", 2, Leading.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, testFunctionType, ONE, null);

        // saxon:lowest(item()*) as item()*

        register("lowest", 1, HighestOrLowest.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY);

        // saxon:lowest(item()*, key-function) as item()*

        register("lowest", 2, HighestOrLowest.class, AnyItemType.getInstance(), STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), STAR, EMPTY)
                .arg(1, keyFunctionType, ONE, null);

        // saxon:map-search(item()*, xs:anyAtomicType) as map(*)*
        // saxon:map-search(item()*, xs:anyAtomicType, function(item()*) as xs:boolean) as map(*)*

        FunctionItemType predicateType = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.SINGLE_BOOLEAN);

        // The cardinality values here are larger than the plain ONE, OPT and STAR used
        // elsewhere; each is one of those plus higher bits, so the extra bits carry flags beyond
        // the occurrence range and must be kept if these registrations are edited.
        register("map-search", 2, MapSearch.class, MapType.ANY_MAP_TYPE, STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), 16834560, null)
                .arg(1, BuiltInAtomicType.ANY_ATOMIC, 33570816, null);
        // The three-argument form adds a predicate taking any sequence and returning a boolean,
        // unlike testFunctionType, which takes exactly one item.
        register("map-search", 3, MapSearch.class, MapType.ANY_MAP_TYPE, STAR, 0, 0)
                .arg(0, AnyItemType.getInstance(), 16834560, null)
                .arg(1, BuiltInAtomicType.ANY_ATOMIC, 33570816, null)
                .arg(2, predicateType, 16793600, null);

        // saxon:message-count(xs:QName?) as xs:integer

        register("message-count", 1, MessageCount.class, BuiltInAtomicType.INTEGER, ONE, 0, 8704)
                .arg(0, BuiltInAtomicType.QNAME, OPT, null);

        // saxon:object-map($object as external object) as map(xs:string, item()*)

        register("object-map", 1, ObjectMap.class, new MapType(BuiltInAtomicType.STRING, SequenceType.ANY_SEQUENCE), ONE, 0, 0)
                .arg(0, AnyExternalObjectType.THE_INSTANCE, ONE, null);

        // saxon:parse($arg as xs:string?) as document-node()

        register("parse", 1, Parse.class, NodeKindTest.DOCUMENT, ONE, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, OPT, EMPTY);

        // saxon:parse-html($arg as xs:string?) as document-node()

        register("parse-html", 1, ParseHtml.class, NodeKindTest.DOCUMENT, ONE, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, OPT, EMPTY);

        // saxon:parse-XPath(xs:string, xs:string?, item()?) as document-node()

        register("parse-XPath", 3, ParseXPath.class, NodeKindTest.DOCUMENT, ONE, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, OPT, null)
                .arg(2, AnyItemType.getInstance(), OPT, null);

        // saxon:pedigree(f as function(*)) as map(*)?

        register("pedigree", 1, PedigreeFn.class, MapType.getInstance(), OPT, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), ONE, null);

        // saxon:query($query as compiled query?) as item()*
        // saxon:query($query as compiled query?, $context as item()) as item()*
        // saxon:query($query as compiled query?, $context as item(), $params as node()*) as item()*

        register("query", 1, QueryFn.class, AnyItemType.getInstance(), STAR, 0, 516)
                .arg(0, config.getJavaExternalObjectType(XQueryExpression.class), OPT, EMPTY);

        // The one-argument form uses 516 and the forms with an explicit context item use 512; the
        // extra bit appears only where no context argument is supplied.
        register("query", 2, QueryFn.class, AnyItemType.getInstance(), STAR, 0, 512)
                .arg(0, config.getJavaExternalObjectType(XQueryExpression.class), OPT, EMPTY)
                .arg(1, AnyItemType.getInstance(), ONE, null);

        // The third argument accepts zero or more nodes, so the params may be empty.
        register("query", 3, QueryFn.class, AnyItemType.getInstance(), STAR, 0, 512)
                .arg(0, config.getJavaExternalObjectType(XQueryExpression.class), OPT, EMPTY)
                .arg(1, AnyItemType.getInstance(), ONE, null)
                .arg(2, AnyNodeTest.getInstance(), STAR, null);

        // saxon:send-mail($emailConfig as map(*), $subject as xs:string, $content as item()) as xs:boolean
        register("send-mail", 3, SendMail.class, BuiltInAtomicType.BOOLEAN, ONE, 0, 0)
                .arg(0, MapType.getInstance(), ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, AnyItemType.getInstance(), ONE, null);

        // saxon:send-mail($emailConfig as map(*), $subject as xs:string, $content as item(), $attachments as item()*) as xs:boolean
        register("send-mail", 4, SendMail.class, BuiltInAtomicType.BOOLEAN, ONE, 0, 0)
                .arg(0, MapType.getInstance(), ONE, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, ONE, null)
                .arg(2, AnyItemType.getInstance(), ONE, null)
                .arg(3, AnyItemType.getInstance(), STAR, null);

        // saxon:serialize($node as node(), $parameters as item()) as xs:string

        register("serialize", 2, Serialize.class, BuiltInAtomicType.STRING, ONE, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), ONE, null)
                .arg(1, AnyItemType.getInstance(), ONE, null);

        // saxon:timestamp() as xs:dateTimeStamp

        register("timestamp", 0, TimestampFn.class, BuiltInAtomicType.DATE_TIME_STAMP, ONE, 0, 8704);

        // saxon:transform($sheet as compiled stylesheet, $input as node()) as document-node()

        register("transform", 2, TransformFn.class, NodeKindTest.DOCUMENT, ONE, 0, 0)
                .arg(0, config.getJavaExternalObjectType(PreparedStylesheet.class), ONE, null)
                .arg(1, AnyNodeTest.getInstance(), ONE, null);

        // saxon:transform($sheet as compiled stylesheet, $input as node(), $params as item()*) as document-node()

        register("transform", 3, TransformFn.class, NodeKindTest.DOCUMENT, ONE, 0, 0)
                .arg(0, config.getJavaExternalObjectType(PreparedStylesheet.class), ONE, null)
                .arg(1, AnyNodeTest.getInstance(), ONE, null)
                .arg(2, AnyItemType.getInstance(), STAR, null);

        // saxon:with-pedigree(f as function(*)) as function(*)

        register("with-pedigree", 1, WithPedigree.class, AnyFunctionType.getInstance(), ONE, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), ONE, null);
    }

}
