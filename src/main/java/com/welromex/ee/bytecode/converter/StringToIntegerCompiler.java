/*
 * Compiles a cast from string or untypedAtomic to xs:integer into bytecode when an item result is
 * required. The operand is evaluated as text and handed to IntegerValue.stringToInteger. The
 * ConversionResult it returns is turned into an atomic value and then cast to IntegerValue.
 * Primitive compilation is not overridden here and comes from GenericConverterCompiler.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * Compiler for a cast expression, castable expression, or implicit type conversion,
 * for conversions from string or untyped atomic to Integer.
 */
public class StringToIntegerCompiler extends ConverterCompiler.GenericConverterCompiler {

    public StringToIntegerCompiler() {
    }

    @Override
    public void compileToItem(CompilerService compilerService, final Expression expr)
        throws CannotCompileException
    {
        CastExpression cexpr = (CastExpression)expr;
        Expression expr0 = cexpr.getBaseExpression();
        final Generator generator = compilerService.getCurrentGenerator();
        final GeneratedMethodInfo mi = compilerService.getCurrentMethod();
        boolean mightBeEmpty = Cardinality.allowsZero(cexpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "StringToIntegerConverter-Item");
       
        // An operand that may be empty jumps to returnEmpty, which pushes null, so the conversion
        // calls are skipped for it.
        if (mightBeEmpty) {
            final LabelInfo l0 = mi.newLabel("returnEmpty");
            LabelInfo l1 = mi.newLabel("end");
            // The operand is compiled directly through compilerService; this class does not go
            // through its own compileToPrimitive.
            compilerService.compileToPrimitive(expr0, CharSequence.class, new OnEmpty.UnwindAndJump(l0));
            generator.invokeStaticMethod(IntegerValue.class, "stringToInteger", CharSequence.class);
            // asAtomic turns the ConversionResult into an atomic value, which the next line then
            // casts.
            generator.invokeInstanceMethod(ConversionResult.class, "asAtomic"); // cast
            // The class check lets later code treat the value as IntegerValue; for example, " 12 "
            // yields the integer 12.
            generator.checkClass(IntegerValue.class);
            generator.goTo(l1);
            mi.placeLabel(l0);
            generator.pushNull();
            mi.placeLabel(l1);            
        } else {
            compilerService.compileToPrimitive(expr0, CharSequence.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(IntegerValue.class, "stringToInteger", CharSequence.class);
            generator.invokeInstanceMethod(ConversionResult.class, "asAtomic"); // cast
            generator.checkClass(IntegerValue.class);
        }

    }

}
