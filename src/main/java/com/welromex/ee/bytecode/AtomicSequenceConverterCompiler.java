/*
 * Generates bytecode for a Saxon AtomicSequenceConverter, which converts each atomic item that its
 * operand yields. compileToItem handles an operand of at most one item: an empty operand, seen as
 * null, stays null, a to-string converter takes the item's string value, and any other converter
 * is held as a static of the generated class and called through convert and asAtomic.
 * compileToPrimitive handles only String and CharSequence targets, using primitive paths for
 * integer, double and float operands. Each of those paths is wrapped by prepareForEmptiness and
 * postpareForEmptiness, in that order, so that an empty operand reaches one shared label that
 * pushes "" or null. compileToIterator wraps the operand's iterator in an ItemMappingIterator that
 * applies a mapping function to each item.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.StringValue;

/**
 * Expression Compiler to generate byte code to handle an AtomicSequenceConverter
 */
public class AtomicSequenceConverterCompiler extends ToIteratorCompiler {

    /**
     * Compile the expression to generate bytecode that returns the result of (effectively) calling
     * expression.evaluateItem()).
     *
     * @param compiler CompilerService managing the compilation process
     * @param expression The expression to be computed
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression operand = ((AtomicSequenceConverter) expression).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter) expression).getConverter();
        // If the expression has no converter yet, one is allocated from the configuration, so the
        // generated code has an object to call.
        if (converter == null) {
            converter = ((AtomicSequenceConverter) expression).allocateConverter(compiler.getConfiguration(), false);
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");
        visitLineNumber(compiler, ga, expression);

        // Both the empty path and the conversion path finish here, each leaving one reference (an
        // item or null) on the stack.
        LabelInfo end = methodInfo.newLabel("endASC");

        compiler.compileToItem(operand);

        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");

        // Only an operand whose static cardinality allows zero needs this test. dup keeps a copy
        // for ifNonNull to consume; on null the original is popped and null pushed, so the stack
        // depth matches the other path at end.
        if (Cardinality.allowsZero(operand.getCardinality())) {
            LabelInfo notNull = methodInfo.newLabel("notNullASC");
            ga.dup();
            ga.ifNonNull(notNull.label());
            ga.pop();
            ga.pushNull();
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
        }

        // A string conversion needs no converter at run time: the item's string value is wrapped
        // directly by StringValue.makeStringValue.
        if (converter instanceof Converter.ToStringConverter) {
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        } else {
            // allocateStatic pushes the converter, and swap moves it below the operand, so the
            // stack holds receiver then argument, as the convert call needs. asAtomic then turns
            // the ConversionResult into the atomic value left as the result.
            allocateStatic(compiler, converter);
            ga.swap();
            ga.checkClass(AtomicValue.class);      // the operand may legally evaluate to a sequence, but if so it will throw an exception
            ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }

        methodInfo.placeLabel(end);
    }


    /**
     * Compile the expression to generate bytecode that returns the result of evaluating the expression
     * as a String or CharSequence; other required types are handled by the superclass.
     *
     * @param compiler CompilerService managing the compilation process
     * @param expression The expression to be computed
     * @param requiredClass the required result type
     * @param onEmpty what to do in the case where the expression evaluates to an empty sequence
     */

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        // Only string-typed results are handled here; every other required class goes to the
        // superclass at the end.
        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            compiler.getConfiguration().getTypeHierarchy();
            Expression operand = ((AtomicSequenceConverter) expression).getBaseExpression();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item");
            visitLineNumber(compiler, ga, expression);

            // The operand's primitive type picks the path below, which decides which primitive
            // form it is compiled to before formatting.
            int operandType = operand.getItemType().getPrimitiveType();

            OnEmpty oe2 = onEmpty;
            // A local handler is needed only when the operand may be empty and the caller has not
            // already asked to unwind and jump; a caller's UnwindAndJump is passed on unchanged,
            // so an empty operand jumps to the caller's own target.
            boolean needToHandleEmpty = Cardinality.allowsZero(operand.getCardinality()) && !(oe2 instanceof OnEmpty.UnwindAndJump);
            LabelInfo handleEmpty = (needToHandleEmpty ? methodInfo.newLabel("handleEmpty") : null);

            // The int test comes before the long test, so an integer known to fit in an int, such
            // as 42, takes the cheaper int path and Integer.toString gives "42"; wider integers
            // fall through to the long path.
            if (operandType == StandardNames.XS_INTEGER && compiler.isInRangeForInt(operand)) {
                oe2 = prepareForEmptiness(oe2, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, int.class, oe2);
                ga.invokeStaticMethod(Integer.class, "toString", int.class);
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_INTEGER && compiler.isInRangeForLong(operand)) {
                oe2 = prepareForEmptiness(oe2, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, long.class, oe2);
                ga.invokeStaticMethod(Long.class, "toString", long.class);
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_DOUBLE) {
                oe2 = prepareForEmptiness(oe2, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, double.class, oe2);
                ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_FLOAT) {
                oe2 = prepareForEmptiness(oe2, needToHandleEmpty, handleEmpty);
                compiler.compileToPrimitive(operand, float.class, oe2);
                ga.invokeStaticMethod(FloatValue.class, "floatToString", float.class);
                postpareForEmptiness(onEmpty, ga, methodInfo, needToHandleEmpty, handleEmpty);
            } else if (operandType == StandardNames.XS_UNTYPED_ATOMIC || operandType == StandardNames.XS_STRING) {
                // already string-valued: no conversion needed
                compiler.compileToPrimitive(operand, requiredClass, onEmpty);
            } else {
                // Any other operand type is evaluated as an item and its string value taken, with
                // the empty case handed to handleEmptyStringResult using end as the exit label.
                LabelInfo end = methodInfo.newLabel("endASC");
                compiler.compileToItem(operand);
                visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Item-Returned");
                if (Cardinality.allowsZero(operand.getCardinality())) {
                    LabelInfo notNull = methodInfo.newLabel("notNullASC");
                    ga.dup();
                    ga.ifNonNull(notNull.label());
                    handleEmptyStringResult(onEmpty, ga, methodInfo, end);
                    methodInfo.placeLabel(notNull);
                }
                ga.invokeInstanceMethod(Item.class, "getStringValueCS");
                if (requiredClass == String.class) {
                    // The CharSequence from getStringValueCS is turned into a String only when
                    // String itself is required.
                    ga.invokeInstanceMethod(Object.class, "toString");
                }
                methodInfo.placeLabel(end);
            }
        } else {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * When a local handler is needed, the caller's onEmpty is replaced by a jump to handleEmpty,
     * so the operand's primitive code jumps there on empty instead of applying the caller's
     * policy.
     */
    private OnEmpty prepareForEmptiness(OnEmpty onEmpty, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        if (needToHandleEmpty) {
            onEmpty = new OnEmpty.UnwindAndJump(handleEmpty);
        }
        return onEmpty;
    }

    /**
     * Must be emitted right after the conversion call: the normal path jumps over the handler, and
     * the handler pushes "" for ReturnEmptyString or null for ReturnNull, so both paths leave one
     * reference at exit. Any other OnEmpty kind fails here, during compilation.
     */
    private void postpareForEmptiness(OnEmpty onEmpty, Generator ga, GeneratedMethodInfo methodInfo, boolean needToHandleEmpty, LabelInfo handleEmpty) {
        if (needToHandleEmpty) {
            LabelInfo exit = methodInfo.newLabel("exit");
            ga.goTo(exit);
            methodInfo.placeLabel(handleEmpty);
            if (onEmpty instanceof OnEmpty.ReturnEmptyString) {
                ga.push("");
            } else if (onEmpty instanceof OnEmpty.ReturnNull) {
                ga.pushNull();
            } else {
                throw new AssertionError();
            }
            methodInfo.placeLabel(exit);
        }
    }

    /**
     * Compile method to create a CompiledExpression which, when evaluated, will return
     * a SequenceIterator over the result of evaluating the expression.
     *
     * @param compiler CompilerService managing the compilation process
     * @param expression The expression to be computed
     */

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        Expression operand = ((AtomicSequenceConverter) expression).getBaseExpression();
        Converter converter = ((AtomicSequenceConverter) expression).getConverter();
        if (converter == null) {
            converter = ((AtomicSequenceConverter) expression).allocateConverter(compiler.getConfiguration(), false);
        }
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "AtomicSequenceConverterCompiler-Itr");

        // This test compares identity with the shared INSTANCE, whereas compileToItem tests with
        // instanceof, so a ToStringConverter that is not INSTANCE takes the general path here.
        if (converter == Converter.ToStringConverter.INSTANCE) {
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-string");
            // newInstance and dup leave two references to the new iterator: invokeConstructor
            // consumes one, and the other stays as the result. The constructor arguments are then
            // pushed in order: base iterator, mapping function, true.
            ga.newInstance(Type.getType(ItemMappingIterator.class));
            ga.dup();
            compiler.compileToIterator(operand);
            visitLineNumber(compiler, ga, expression);
            ga.getStaticField(AtomicSequenceConverter.class, "TO_STRING_MAPPER", AtomicSequenceConverter.ToStringMappingFunction.class);
            ga.push(true);
            ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);
        } else {
            // the mapping function retains a reference to the converter, which is allocated as a static
            // in the generated code
            visitAnnotation(compiler, "AtomicSequenceConverterCompiler-1");
            visitLineNumber(compiler, ga, expression);
            // The mapping function is built during compilation and given the converter;
            // allocateStatic then makes the generated code load that same object, so the converter
            // is reached through it.
            AtomicSequenceConverter.AtomicSequenceMappingFunction amf =
                    new AtomicSequenceConverter.AtomicSequenceMappingFunction();
            amf.setConverter(converter);
            ga.newInstance(Type.getType(ItemMappingIterator.class));
            ga.dup();
            compiler.compileToIterator(operand);
            allocateStatic(compiler, amf);
            ga.push(true);
            ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);
        }
    }
}
