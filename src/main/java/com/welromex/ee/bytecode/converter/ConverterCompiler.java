package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.util.function.Consumer;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * This class together with its subclasses enables a specialized scaffolding mechanism for the
 * conversion (cast) expression.  Each implementation supports one underlying compilation: to the
 * type specified in the conversion
 */
public abstract class ConverterCompiler {

    /**
     * Generates code that leaves the cast result as an item reference on the stack, with null
     * standing for the empty sequence.
     */
    public abstract void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException;


    /**
     * Compiles the cast expression so that it leaves a primitive (or CharSequence) value on the stack.
     *
     * @param compiler      the compiler responsible for invoking all logic
     * @param expression    this is the 'to-be-compiled' expression
     * @param requiredClass the class of the value required
     * @param onEmpty       this the action to be taken when the input to the conversion is empty
     * @throws CannotCompileException if the expression cannot be compiled in this way
     */
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        // The default refuses primitive compilation; only subclasses that know their target type
        // override this.
        throw new CannotCompileException();
    }

    /**
     * Generate code that leaves the cast result as an item made from its primitive form: the
     * value that {@link #compileToPrimitive} leaves as primitiveClass, made an item by makeItem.
     * Where the cast may be empty, an empty operand leaves null in place of the item.
     *
     * @param compiler       the compiler service
     * @param expression     the cast expression
     * @param annotation     the annotation that marks the code when byte code is debugged
     * @param primitiveClass the class in which compileToPrimitive is to leave the value
     * @param makeItem       generates the code that replaces that value by the item
     * @throws CannotCompileException if the expression cannot be compiled in this way
     */
    protected void compileItemFromPrimitive(CompilerService compiler, Expression expression, String annotation,
                                            Class primitiveClass, Consumer<Generator> makeItem)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, annotation);
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, primitiveClass, new OnEmpty.UnwindAndJump(empty));
            makeItem.accept(ga);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compiler, expression, primitiveClass, OnEmpty.RETURN_NULL);
            makeItem.accept(ga);
        }
    }

    /**
     * Generate code that leaves the operand of a cast to a string on the stack as an item of
     * valueClass, for an operand that may be empty while onEmpty does not unwind and jump. An
     * empty operand is handled as onEmpty says for a string result: a zero-length string or null
     * is left in place of the string, and the code goes to the returned label.
     *
     * @param compiler   the compiler service
     * @param base       the operand
     * @param onEmpty    what to do if the operand is empty
     * @param valueClass the class of the operand's item
     * @param kind       the operand's type, as in "Integer", naming the labels
     * @return the label, to be placed once the string is on the stack, to which an empty operand
     * goes
     * @throws CannotCompileException if the operand cannot be compiled
     */
    protected static LabelInfo compileNullableStringOperand(CompilerService compiler, Expression base,
                                                            OnEmpty onEmpty, Class valueClass, String kind)
            throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        LabelInfo exit = methodInfo.newLabel("exit" + kind + "ToString");
        LabelInfo notEmpty = methodInfo.newLabel(kind.toLowerCase() + "NotEmpty");
        compiler.compileToItem(base);
        ga.dup();
        ga.ifNonNull(notEmpty.label());
        ExpressionCompiler.handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
        methodInfo.placeLabel(notEmpty);
        ga.checkClass(valueClass);
        return exit;
    }


    /**
     * Generate code that leaves the value of an operand of type xs:boolean on the stack as a Java
     * boolean. An empty operand is not taken as false (its effective boolean value): the
     * generated code then unwinds the stack and jumps as onEmpty says.
     *
     * @param compiler the compiler service
     * @param base     the operand
     * @param onEmpty  what to do if the operand is empty: an UnwindAndJump when it may be empty
     * @throws CannotCompileException if the operand cannot be compiled
     */
    protected static void compileBooleanOperand(CompilerService compiler, Expression base, OnEmpty onEmpty)
            throws CannotCompileException {
        if (!Cardinality.allowsZero(base.getCardinality())) {
            compiler.compileToBoolean(base);
            return;
        }
        compiler.compileOperandToItem(base, onEmpty, BooleanValue.class, "booleanNotEmpty");
        compiler.getCurrentGenerator().invokeInstanceMethod(BooleanValue.class, "getBooleanValue");
    }

    /**
     * This implementation uses the Saxon converter mechanism at runtime to
     * perform the conversion of the supplied Expression.
     */
    public static class GenericConverterCompiler extends ConverterCompiler {

        @Override
        public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
                throws CannotCompileException {
            // The target type is known only at run time here, so no primitive form can be
            // produced.
            throw new CannotCompileException();
        }

        @Override
        public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
            CastExpression cast = (CastExpression)expression;
            Expression base = cast.getBaseExpression();
            AtomicType targetType = cast.getTargetType();
            Converter converter = cast.getConverter();
            Generator ga = compiler.getCurrentGenerator();
            GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

            ExpressionCompiler.visitAnnotation(compiler, "GenericConverterCompiler-Item");
            ExpressionCompiler.visitLineNumber(compiler, ga, expression);

            LabelInfo end = methodInfo.newLabel("endCast");
            LabelInfo notNull = methodInfo.newLabel("notNull");
            compiler.compileToItem(base);
            // The duplicate is tested for null, leaving the original for the non-null path.
            ga.dup();
            ga.ifNonNull(notNull.label());
            // An empty input yields a null result without performing any conversion.
            ga.pop();
            ga.push((String)null);
            ga.goTo(end);
            methodInfo.placeLabel(notNull);
            ga.checkClass(AtomicValue.class);
            // The value is kept in a local because it is needed again for the convert call and for
            // the error message.
            int valueVar = methodInfo.allocateLocal(AtomicValue.class);
            ga.storeLocal(valueVar);
            // Without a precompiled converter, one is looked up at run time from the primitive
            // type of the actual value.
            if (converter == null) {
                LabelInfo weHaveAConverter = methodInfo.newLabel("weHaveAConverter");
                ConversionRules conversionRules = compiler.getConfiguration().getConversionRules();
                ExpressionCompiler.allocateStatic(compiler, conversionRules);
                ga.loadLocal(valueVar);
                ga.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                ExpressionCompiler.allocateStatic(compiler, targetType);
                ga.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
                ga.dup();
                // A null converter means this cast is not allowed, so a dynamic XPTY0004 error is
                // raised naming the value.
                ga.ifNonNull(weHaveAConverter.label());
                ga.pop();
                compiler.generateParameterizedDynamicError(
                        new MessageTemplate(ga, "Casting {$1} to " + targetType + " is not permitted", valueVar),
                        "XPTY0004", base.getLocation(), true);
                methodInfo.placeLabel(weHaveAConverter);
                // A namespace resolver is attached only when the cast carries one.
                if ((((CastExpression)expression).getNamespaceResolver() != null)) {
                    ExpressionCompiler.allocateStatic(compiler, ((CastExpression)expression).getNamespaceResolver());
                    ga.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
                }
            } else {
                ExpressionCompiler.allocateStatic(compiler, converter);
            }
            ga.loadLocal(valueVar);

            // A converter known to always succeed yields an AtomicValue; otherwise unwrap the ConversionResult
            ga.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            if (converter == null || !converter.isAlwaysSuccessful()) {
                ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            } else {
                ga.checkClass(AtomicValue.class);
            }


            methodInfo.placeLabel(end);
            // The local is released only after both paths have rejoined at end.
            methodInfo.releaseLocal(valueVar);
        }
    }
}
