package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * Casts xs:float to xs:untypedAtomic, whose value is the canonical lexical form of the float.
 */
public class FloatToUntypedAtomicCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        compileItemFromPrimitive(compiler, expression, "FloatToUntypedAtomicConverter-Item", CharSequence.class,
                                 ga -> ga.constructFromTop(UntypedAtomicValue.class, CharSequence.class));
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
