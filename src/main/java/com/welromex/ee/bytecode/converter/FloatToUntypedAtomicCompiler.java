package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Casts xs:float to xs:untypedAtomic, whose value is the canonical lexical form of the float.
 */
public class FloatToUntypedAtomicCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ExpressionCompiler.visitAnnotation(compiler, "FloatToUntypedAtomicConverter-Item");
        if (Cardinality.allowsZero(expression.getCardinality())) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
            compileToPrimitive(compiler, expression, CharSequence.class, new OnEmpty.UnwindAndJump(empty));
            wrap(ga);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
            wrap(ga);
        }
    }

    /**
     * Replace the string on top of the stack by a new UntypedAtomicValue holding it.
     */
    private static void wrap(Generator ga) {
        ga.newInstance(UntypedAtomicValue.class);
        ga.dupX1();
        ga.swap();
        ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
    }

    /**
     * Leaves the string value of the result on the stack as a String or CharSequence.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        FloatToStringCompiler.compileFloatToString(compiler, expression, requiredClass, onEmpty);
    }
}
