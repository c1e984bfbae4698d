/*
 * Compiles a cast from string or untypedAtomic to xs:double into bytecode. compileToPrimitive
 * evaluates the operand as text and parses it with the StringToDouble converter taken from the
 * configuration's conversion rules. The parse runs inside a try range whose NumberFormatException
 * handler raises FORG0001, with the text included in the message. compileToItem boxes the
 * resulting double with DoubleValue.makeDoubleValue, and yields null when an operand that may be
 * empty is in fact empty.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageTemplate;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

/**
 * Compiler for a cast expression, castable expression, or implicit type conversion,
 * for conversions from string or untyped atomic to Double.
 */
public class StringToDoubleCompiler extends ConverterCompiler {

    public StringToDoubleCompiler() {
    }

    @Override
    public void compileToItem(CompilerService compilerService, final Expression expr)
        throws CannotCompileException
    {
        CastExpression cexpr = (CastExpression)expr;
        Expression expr0 = cexpr.getBaseExpression();
        cexpr.getTargetType();
        cexpr.getConverter();
        final Generator generator = compilerService.getCurrentGenerator();
        final GeneratedMethodInfo mi = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        final AtomicType cex0 = (AtomicType)expr0.getItemType();
        boolean mightBeEmpty = Cardinality.allowsZero(cexpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "StringToDoubleConverter-Item");
       
        if (mightBeEmpty) {
            final LabelInfo l0 = mi.newLabel("returnEmpty");
            LabelInfo l1 = mi.newLabel("end");
            // Empty input jumps to returnEmpty, skipping the boxing call, and null is pushed there
            // instead.
            compileToPrimitive(compilerService, expr, double.class, new OnEmpty.UnwindAndJump(l0));
            generator.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class); // box
            generator.goTo(l1);
            mi.placeLabel(l0);
            generator.pushNull();
            mi.placeLabel(l1);            
        } else {
            compileToPrimitive(compilerService, expr, double.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(DoubleValue.class, "makeDoubleValue", double.class); // box
        }

    }

    @Override
    public void compileToPrimitive(CompilerService compilerService, final Expression expr, Class resultClass, OnEmpty onEmptySequence)
        throws CannotCompileException
    {
        CastExpression cexpr = (CastExpression)expr;
        Expression expr0 = cexpr.getBaseExpression();
        cexpr.getTargetType();
        cexpr.getConverter();
        final Generator generator = compilerService.getCurrentGenerator();
        final GeneratedMethodInfo mi = compilerService.getCurrentMethod();
        compilerService.getConfiguration().getTypeHierarchy();
        final AtomicType cex0 = (AtomicType)expr0.getItemType();
        boolean mightBeEmpty = Cardinality.allowsZero(cexpr.getCardinality());
        ExpressionCompiler.visitAnnotation(compilerService, "StringToDoubleConverter-Primitive");

        // Precondition: an operand that may be empty must come with an UnwindAndJump handler, or
        // code generation stops with IllegalArgumentException.
        if (mightBeEmpty && !(onEmptySequence instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        // The converter is fetched at compile time, so the generated code parses with whatever
        // rules this configuration supplies.
        final StringToDouble stringToDouble = compilerService.getConfiguration().getConversionRules().getStringToDoubleConverter();
        compilerService.compileToPrimitive(expr0, CharSequence.class, onEmptySequence);
        // The text is kept in a local variable so that the error handler can still quote it after
        // the parse has thrown.
        int stringValueLocal = generator.newLocal(CharSequence.class);
        generator.storeLocal(stringValueLocal);

        LabelInfo L0 = mi.newLabel("L0_castExpr");
        LabelInfo L1 = mi.newLabel("L1_castExpr");
        LabelInfo L2 = mi.newLabel("L2_castExpr");
        LabelInfo castSuccess = mi.newLabel("doneCast");
        // Registers a NumberFormatException handler at L2, covering the code between L0 and L1.
        generator.visitTryCatchBlock(L0, L1, L2, "java/lang/NumberFormatException");

        mi.placeLabel(L0);
        // Pushes the stored converter instance as the receiver for the stringToNumber call that
        // follows.
        ExpressionCompiler.allocateStatic(compilerService, stringToDouble);
        generator.loadLocal(stringValueLocal);
        generator.invokeInstanceMethod(StringToDouble.class, "stringToNumber", new Class[]{CharSequence.class});
        // L1 closes the protected range right after the parse, so only the parse itself is covered
        // by the handler.
        mi.placeLabel(L1);

        // On success the double is on the stack, and the jump skips over the handler code.
        generator.goTo(castSuccess.label());

        // Reached only when stringToNumber throws NumberFormatException; for example, "abc" gives
        // "Cannot cast string to double: abc" with code FORG0001.
        mi.placeLabel(L2);

        MessageTemplate message = new MessageTemplate(generator, "Cannot cast string to double: {$1}", stringValueLocal);
        compilerService.generateParameterizedDynamicError(message, "FORG0001", cexpr.getLocation(), false);
        mi.placeLabel(castSuccess);
        // The local slot is released only after every path that reads it has been emitted.
        mi.releaseLocal(stringValueLocal);

    }
}
