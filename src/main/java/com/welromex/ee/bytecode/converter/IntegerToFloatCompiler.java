package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.FloatValue;

/**
 * Casts xs:integer to xs:float, giving the float nearest to the integer.
 */
public class IntegerToFloatCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromPrimitive(compiler, expression, "IntegerToFloatConverter-Item", float.class,
                                 ga -> ga.constructFromTop(FloatValue.class, float.class));
    }

    /**
     * Leaves the float on the stack as a Java float, or as its canonical string when a String
     * or CharSequence is required.
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass,
                                   OnEmpty onEmpty) throws CannotCompileException {
        IntegerToDoubleCompiler.compileIntegerToFloatingPoint(compiler, expression, requiredClass, onEmpty,
                                                              float.class, "IntegerToFloatConverter-Primitive");
    }
}
