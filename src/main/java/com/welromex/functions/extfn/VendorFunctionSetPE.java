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
     * Cardinalities: 16384 = exactly one, 24576 = zero or one, 57344 = zero or more.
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

        register("array-member", 1, ArrayMember.class, AnyExternalObjectType.THE_INSTANCE, 16384, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, null);

        // saxon:compile-query(xs:string) as external object

        register("compile-query", 1, CompileQuery.class, config.getJavaExternalObjectType(XQueryExpression.class), 16384, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, 16384, null);

        // saxon:compile-stylesheet(document-node()) as external object

        register("compile-stylesheet", 1, CompileStylesheet.class, config.getJavaExternalObjectType(PreparedStylesheet.class), 16384, 0, 0)
                .arg(0, NodeKindTest.DOCUMENT, 16384, null);

        // saxon:deep-equal(item()*, item()*, xs:string?, xs:string) as xs:boolean

        register("deep-equal", 4, DeepEqual.class, BuiltInAtomicType.BOOLEAN, 16384, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, null)
                .arg(1, AnyItemType.getInstance(), 57344, null)
                .arg(2, BuiltInAtomicType.STRING, 24576, null)
                .arg(3, BuiltInAtomicType.STRING, 16384, null);

        // saxon:decimal-divide(xs:decimal?, xs:decimal?, xs:integer) as xs:decimal?

        register("decimal-divide", 3, DecimalDivide.class, BuiltInAtomicType.DECIMAL, 24576, 0, 0)
                .arg(0, BuiltInAtomicType.DECIMAL, 24576, EMPTY)
                .arg(1, BuiltInAtomicType.DECIMAL, 24576, EMPTY)
                .arg(2, BuiltInAtomicType.INTEGER, 16384, null);

        // saxon:eval(PreparedExpression, ...) as item()*

        register("eval", 10, Eval.class, AnyItemType.getInstance(), 57344, 0, 4)
                .arg(0, config.getJavaExternalObjectType(Evaluate.PreparedExpression.class), 16384, null)
                .arg(1, AnyItemType.getInstance(), 57344, null)
                .arg(2, AnyItemType.getInstance(), 57344, null)
                .arg(3, AnyItemType.getInstance(), 57344, null)
                .arg(4, AnyItemType.getInstance(), 57344, null)
                .arg(5, AnyItemType.getInstance(), 57344, null)
                .arg(6, AnyItemType.getInstance(), 57344, null)
                .arg(7, AnyItemType.getInstance(), 57344, null)
                .arg(8, AnyItemType.getInstance(), 57344, null)
                .arg(9, AnyItemType.getInstance(), 57344, null);

        // Makes eval callable with 1 to 9 arguments as well as 10, so a caller supplies only as
        // many trailing item()* arguments as it needs.
        registerReducedArityVariants("eval#10", 1, 9);

        // saxon:evaluate(xs:string, ...) as item()*

        register("evaluate", 10, Evaluate.class, AnyItemType.getInstance(), 57344, 0, 4)
                .arg(0, BuiltInAtomicType.STRING, 16384, null)
                .arg(1, AnyItemType.getInstance(), 57344, null)
                .arg(2, AnyItemType.getInstance(), 57344, null)
                .arg(3, AnyItemType.getInstance(), 57344, null)
                .arg(4, AnyItemType.getInstance(), 57344, null)
                .arg(5, AnyItemType.getInstance(), 57344, null)
                .arg(6, AnyItemType.getInstance(), 57344, null)
                .arg(7, AnyItemType.getInstance(), 57344, null)
                .arg(8, AnyItemType.getInstance(), 57344, null)
                .arg(9, AnyItemType.getInstance(), 57344, null);

        // The same reduced-arity registration as for eval, covering evaluate with 1 to 9
        // arguments.
        registerReducedArityVariants("evaluate#10", 1, 9);

        // saxon:evaluate-node(node()?) as item()*

        register("evaluate-node", 1, EvaluateNode.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), 24576, EMPTY);

        // saxon:expression(xs:string) as external object
        // saxon:expression(xs:string, element()) as external object

        register("expression", 1, ExpressionFn.class, config.getJavaExternalObjectType(Evaluate.PreparedExpression.class), 16384, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, 16384, null);

        // A second arity of the same name, adding an element argument; both arities map to
        // ExpressionFn and return the same external object type.
        register("expression", 2, ExpressionFn.class, config.getJavaExternalObjectType(Evaluate.PreparedExpression.class), 16384, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, 16384, null)
                .arg(1, NodeKindTest.ELEMENT, 16384, null);

        // saxon:function-annotations(function(*))

        register("function-annotations", 1, FunctionAnnotations.class, FunctionAnnotations.RETURN_TYPE, 57344, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), 16384, null);

        // saxon:group-starting(item()*, function(item()) as xs:boolean) as array(*)*

        register("group-starting", 2, GroupStarting.class, ArrayItemType.ANY_ARRAY_TYPE, 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY)
                .arg(1, testFunctionType, 16384, EMPTY);

        // saxon:key-map(xs:string, node(), xs:string?, xs:string?) as map(xs:string, node()*)

        register("key-map", 4, KeyMap.class,
                new MapType(BuiltInAtomicType.STRING, SequenceType.NODE_SEQUENCE),
                16384, 0, 0)
                .arg(0, BuiltInAtomicType.STRING, 16384, null)
                .arg(1, AnyNodeTest.getInstance(), 16384, null)
                .arg(2, BuiltInAtomicType.STRING, 24576, null)
                .arg(3, BuiltInAtomicType.STRING, 24576, null);

        // saxon:highest(item()*) as item()*

        register("highest", 1, HighestOrLowest.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY);

        // saxon:highest(item()*, key-function) as item()*

        register("highest", 2, HighestOrLowest.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY)
                .arg(1, keyFunctionType, 16384, null);

        // saxon:index(item()*, item()) as map(*)

        register("index", 2, Index.class, MapType.getInstance(), 16384, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY)
                .arg(1, AnyItemType.getInstance(), 16384, EMPTY);

        // saxon:last-modified(xs:string?) as xs:dateTime?

        register("last-modified", 1, LastModified.class, BuiltInAtomicType.DATE_TIME, 24576, 0, 8)
                .arg(0, BuiltInAtomicType.STRING, 24576, EMPTY);

        // saxon:leading(item()*) as item()*

        register("leading", 1, Leading.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY);

        // saxon:leading(item()*, predicate) as item()*

        register("leading", 2, Leading.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY)
                .arg(1, testFunctionType, 16384, null);

        // saxon:lowest(item()*) as item()*

        register("lowest", 1, HighestOrLowest.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY);

        // saxon:lowest(item()*, key-function) as item()*

        register("lowest", 2, HighestOrLowest.class, AnyItemType.getInstance(), 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 57344, EMPTY)
                .arg(1, keyFunctionType, 16384, null);

        // saxon:map-search(item()*, xs:anyAtomicType) as map(*)*
        // saxon:map-search(item()*, xs:anyAtomicType, function(item()*) as xs:boolean) as map(*)*

        FunctionItemType predicateType = new SpecificFunctionType(
                new SequenceType[]{SequenceType.ANY_SEQUENCE}, SequenceType.SINGLE_BOOLEAN);

        // The cardinality values here are larger than the plain 16384, 24576 and 57344 used
        // elsewhere; each is one of those plus higher bits, so the extra bits carry flags beyond
        // the occurrence range and must be kept if these registrations are edited.
        register("map-search", 2, MapSearch.class, MapType.ANY_MAP_TYPE, 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 16834560, null)
                .arg(1, BuiltInAtomicType.ANY_ATOMIC, 33570816, null);
        // The three-argument form adds a predicate taking any sequence and returning a boolean,
        // unlike testFunctionType, which takes exactly one item.
        register("map-search", 3, MapSearch.class, MapType.ANY_MAP_TYPE, 57344, 0, 0)
                .arg(0, AnyItemType.getInstance(), 16834560, null)
                .arg(1, BuiltInAtomicType.ANY_ATOMIC, 33570816, null)
                .arg(2, predicateType, 16793600, null);

        // saxon:message-count(xs:QName?) as xs:integer

        register("message-count", 1, MessageCount.class, BuiltInAtomicType.INTEGER, 16384, 0, 8704)
                .arg(0, BuiltInAtomicType.QNAME, 24576, null);

        // saxon:object-map($object as external object) as map(xs:string, item()*)

        register("object-map", 1, ObjectMap.class, new MapType(BuiltInAtomicType.STRING, SequenceType.ANY_SEQUENCE), 16384, 0, 0)
                .arg(0, AnyExternalObjectType.THE_INSTANCE, 16384, null);

        // saxon:parse($arg as xs:string?) as document-node()

        register("parse", 1, Parse.class, NodeKindTest.DOCUMENT, 16384, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, 24576, EMPTY);

        // saxon:parse-html($arg as xs:string?) as document-node()

        register("parse-html", 1, ParseHtml.class, NodeKindTest.DOCUMENT, 16384, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, 24576, EMPTY);

        // saxon:parse-XPath(xs:string, xs:string?, item()?) as document-node()

        register("parse-XPath", 3, ParseXPath.class, NodeKindTest.DOCUMENT, 16384, 0, 512)
                .arg(0, BuiltInAtomicType.STRING, 16384, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, 24576, null)
                .arg(2, AnyItemType.getInstance(), 24576, null);

        // saxon:pedigree(f as function(*)) as map(*)?

        register("pedigree", 1, PedigreeFn.class, MapType.getInstance(), 24576, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), 16384, null);

        // saxon:query($query as compiled query?) as item()*
        // saxon:query($query as compiled query?, $context as item()) as item()*
        // saxon:query($query as compiled query?, $context as item(), $params as node()*) as item()*

        register("query", 1, QueryFn.class, AnyItemType.getInstance(), 57344, 0, 516)
                .arg(0, config.getJavaExternalObjectType(XQueryExpression.class), 24576, EMPTY);

        // The one-argument form uses 516 and the forms with an explicit context item use 512; the
        // extra bit appears only where no context argument is supplied.
        register("query", 2, QueryFn.class, AnyItemType.getInstance(), 57344, 0, 512)
                .arg(0, config.getJavaExternalObjectType(XQueryExpression.class), 24576, EMPTY)
                .arg(1, AnyItemType.getInstance(), 16384, null);

        // The third argument accepts zero or more nodes, so the params may be empty.
        register("query", 3, QueryFn.class, AnyItemType.getInstance(), 57344, 0, 512)
                .arg(0, config.getJavaExternalObjectType(XQueryExpression.class), 24576, EMPTY)
                .arg(1, AnyItemType.getInstance(), 16384, null)
                .arg(2, AnyNodeTest.getInstance(), 57344, null);

        // saxon:send-mail($emailConfig as map(*), $subject as xs:string, $content as item()) as xs:boolean
        register("send-mail", 3, SendMail.class, BuiltInAtomicType.BOOLEAN, 16384, 0, 0)
                .arg(0, MapType.getInstance(), 16384, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, 16384, null)
                .arg(2, AnyItemType.getInstance(), 16384, null);

        // saxon:send-mail($emailConfig as map(*), $subject as xs:string, $content as item(), $attachments as item()*) as xs:boolean
        register("send-mail", 4, SendMail.class, BuiltInAtomicType.BOOLEAN, 16384, 0, 0)
                .arg(0, MapType.getInstance(), 16384, EMPTY)
                .arg(1, BuiltInAtomicType.STRING, 16384, null)
                .arg(2, AnyItemType.getInstance(), 16384, null)
                .arg(3, AnyItemType.getInstance(), 57344, null);

        // saxon:serialize($node as node(), $parameters as item()) as xs:string

        register("serialize", 2, Serialize.class, BuiltInAtomicType.STRING, 16384, 0, 0)
                .arg(0, AnyNodeTest.getInstance(), 16384, null)
                .arg(1, AnyItemType.getInstance(), 16384, null);

        // saxon:timestamp() as xs:dateTimeStamp

        register("timestamp", 0, TimestampFn.class, BuiltInAtomicType.DATE_TIME_STAMP, 16384, 0, 8704);

        // saxon:transform($sheet as compiled stylesheet, $input as node()) as document-node()

        register("transform", 2, TransformFn.class, NodeKindTest.DOCUMENT, 16384, 0, 0)
                .arg(0, config.getJavaExternalObjectType(PreparedStylesheet.class), 16384, null)
                .arg(1, AnyNodeTest.getInstance(), 16384, null);

        // saxon:transform($sheet as compiled stylesheet, $input as node(), $params as item()*) as document-node()

        register("transform", 3, TransformFn.class, NodeKindTest.DOCUMENT, 16384, 0, 0)
                .arg(0, config.getJavaExternalObjectType(PreparedStylesheet.class), 16384, null)
                .arg(1, AnyNodeTest.getInstance(), 16384, null)
                .arg(2, AnyItemType.getInstance(), 57344, null);

        // saxon:with-pedigree(f as function(*)) as function(*)

        register("with-pedigree", 1, WithPedigree.class, AnyFunctionType.getInstance(), 16384, 0, 0)
                .arg(0, AnyFunctionType.getInstance(), 16384, null);
    }

}
