/*
 * Emits bytecode for casting a double-valued expression to an integer, either as an item or as a
 * primitive-style result. The item form compiles the operand as a primitive double, passes it to
 * IntegerValue.makeIntegerValue and unwraps the returned ConversionResult with asAtomic. When the
 * cast's cardinality admits an empty operand, the generated code has a second path that pushes
 * null instead. The primitive form hands the double to Callback.doubleToIntegerOrError and accepts
 * a possibly empty operand only together with an UnwindAndJump handler.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

public class DoubleToIntegerCompiler extends ConverterCompiler {

    public DoubleToIntegerCompiler() {
    }

    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        // Taken from the cast itself: when zero items are allowed, the generated code needs its
        // own path for an empty operand.
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToIntegerConverter-Item");

        if (allowEmpty) {
            LabelInfo returnEmptyLabel = methodInfo.newLabel("returnEmpty");
            LabelInfo endLabel = methodInfo.newLabel("end");
            // If the operand is empty at run time, control unwinds and jumps to returnEmpty, so
            // neither conversion call runs for it.
            compiler.compileToPrimitive(base, double.class, new OnEmpty.UnwindAndJump(returnEmptyLabel));
            ga.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class);
            // makeIntegerValue yields a ConversionResult, and asAtomic turns it into the atomic
            // value that is left as the item.
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            // Skips the null push, so both paths reach endLabel with exactly one reference on the
            // stack.
            ga.goTo(endLabel);

            methodInfo.placeLabel(returnEmptyLabel);
            // Null stands for the empty sequence at item level.
            ga.pushNull();
            methodInfo.placeLabel(endLabel);

        } else {

            // The cardinality rules out an empty operand here, so RETURN_NULL is passed and no
            // local join point is needed.
            compiler.compileToPrimitive(base, double.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(IntegerValue.class, "makeIntegerValue", double.class); // TODO: check how to cast without converter
            ga.invokeInstanceMethod(ConversionResult.class, "asAtomic");
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class resultClass,
                                   OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        Generator ga = compiler.getCurrentGenerator();
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToIntegerConverter-Primitive");

        // An operand that may be empty must come with a handler that jumps away; any other OnEmpty
        // is refused at compile time with IllegalArgumentException.
        if (allowEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(base, double.class, onEmpty);
        ga.invokeStaticMethod(Callback.class, "doubleToIntegerOrError", double.class);
    }

}
