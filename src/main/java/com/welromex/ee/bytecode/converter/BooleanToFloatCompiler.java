/*
 * Generates bytecode that casts a boolean to a float, giving 0.0f for false and 1.0f for true.
 * compileToPrimitive evaluates the base operand as a JVM boolean and branches to push the float.
 * compileToItem calls it and then boxes the float with FloatValue.makeFloatValue. When the cast
 * allows an empty sequence, compileToItem passes an UnwindAndJump handler aimed at a label that
 * pushes null, so the item result is null for empty input.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;

/**
 * This class supports compilation of conversions from boolean to float.
 * Compilation is fairly straightforward. Note that a cast of an empty
 * sequence is allowed and the result is then an empty sequence.
 */
public class BooleanToFloatCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression)
            throws CannotCompileException {

        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");

            // The result reaching makeFloatValue is a float whatever class is passed here, since
            // compileToPrimitive does not read requiredClass.
            compileToPrimitive(compiler, expression, boolean.class, new OnEmpty.UnwindAndJump(empty));
                                                // float

            ga.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
                                                // Item
            ga.goTo(end);

            // Only the empty path reaches this label, because the non-empty path jumps over it to
            // end. Both paths arrive with one reference on the stack.
            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);

        } else {
            compileToPrimitive(compiler, expression, boolean.class, OnEmpty.RETURN_NULL);
                                                // float

            ga.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class);
        }
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        cast.getTargetType();
        cast.getConverter();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        // A cast that allows empty input needs the UnwindAndJump handler, since a primitive float
        // result has no null form. Any other OnEmpty is rejected with IllegalArgumentException.
        if (allowsEmpty) {
            if (!(onEmpty instanceof OnEmpty.UnwindAndJump)) {
                throw new IllegalArgumentException();
            }
        }

        compileBooleanOperand(compiler, base, onEmpty);                    // bool

        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo makeitem = methodInfo.newLabel("makeitem");
        LabelInfo end = methodInfo.newLabel("castEnd");

        // For example, a true operand jumps to isTrue and pushes 1.0f, while a false one falls
        // through and pushes 0.0f. Both paths meet at end with one float on the stack.
        ga.ifTrue(isTrue);
        ga.push(0.0f);                                         // float
        ga.goTo(end);                                       // float
        methodInfo.placeLabel(isTrue);
        ga.push(1.0f);                                         // float
        ga.goTo(end);
        methodInfo.placeLabel(end);
    }


}
