/*
 * Compiles a cast from string or untypedAtomic to xs:float into bytecode. The text is parsed with
 * the configuration's StringToDouble converter and the double is then narrowed to float.
 * compileToPrimitive evaluates the operand as text, keeps it in a local variable, and wraps the
 * parse and narrowing in a NumberFormatException handler that raises FORG0001. compileToItem boxes
 * the float with FloatValue.makeFloatValue, and yields null when an operand that may be empty is
 * in fact empty.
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
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.StringToDouble;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.FloatValue;

/**
 * Compiler for a cast expression, castable expression, or implicit type conversion,
 * for conversions from string or untyped atomic to Float.
 */
public class StringToFloatCompiler extends ConverterCompiler {

    public StringToFloatCompiler() {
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
        ExpressionCompiler.visitAnnotation(compilerService, "StringToFloatConverter-Item");
       
        // An operand that may be empty uses an UnwindAndJump handler whose target pushes null,
        // skipping makeFloatValue.
        if (mightBeEmpty) {
            final LabelInfo l0 = mi.newLabel("returnEmpty");
            LabelInfo l1 = mi.newLabel("end");
            compileToPrimitive(compilerService, expr, CharSequence.class, new OnEmpty.UnwindAndJump(l0));
            
            generator.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class); // box
            generator.goTo(l1);
            mi.placeLabel(l0);
            generator.pushNull();
            mi.placeLabel(l1);            
        } else {
            // When the operand cannot be empty, the RETURN_NULL handler satisfies the precondition
            // in compileToPrimitive; the resultClass argument is not read in that method.
            compileToPrimitive(compilerService, expr, CharSequence.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(FloatValue.class, "makeFloatValue", float.class); // box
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
        ExpressionCompiler.visitAnnotation(compilerService, "StringToFloatConverter-Primitive");

        // Precondition: an operand that may be empty must come with an UnwindAndJump handler, or
        // code generation stops with IllegalArgumentException.
        if (mightBeEmpty && !(onEmptySequence instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compilerService.compileToPrimitive(expr0, CharSequence.class, onEmptySequence);
        // The text is kept in a local variable so that the failure message can quote it after the
        // parse has thrown.
        int stringValue = mi.allocateLocal(CharSequence.class);
        generator.storeLocal(stringValue);
        // The converter receiver and the text argument are pushed before L0, so they sit outside
        // the range guarded by the handler.
        ExpressionCompiler.allocateStatic(compilerService, compilerService.getConfiguration().getConversionRules().getStringToDoubleConverter());
        generator.loadLocal(stringValue);
        LabelInfo L0 = mi.newLabel("L0_castExpr");
        LabelInfo L1 = mi.newLabel("L1_castExpr");
        LabelInfo L2 = mi.newLabel("L2_castExpr");
        LabelInfo castSuccess = mi.newLabel("doneCast");
        // Registers a NumberFormatException handler at L2 for the code between L0 and L1.
        generator.visitTryCatchBlock(L0, L1, L2, "java/lang/NumberFormatException");

        mi.placeLabel(L0);
        generator.invokeInstanceMethod(StringToDouble.class, "stringToNumber", CharSequence.class);
        // Narrows the parsed double to float inside the guarded range; for example, "1.5" parses
        // to 1.5d and becomes 1.5f.
        generator.cast(Type.DOUBLE_TYPE, Type.FLOAT_TYPE);        
        mi.placeLabel(L1);

        // On success the float is on the stack, and the jump skips over the error code.
        generator.goTo(castSuccess.label());

        // Reached when the parse throws; for example, "x1" gives "Cannot cast string to float: x1"
        // with code FORG0001.
        mi.placeLabel(L2);

        MessageTemplate message = new MessageTemplate(generator, "Cannot cast string to float: {$1}", stringValue);
        compilerService.generateParameterizedDynamicError(message, "FORG0001", cexpr.getLocation(), false);
        mi.placeLabel(castSuccess);
        // The local is released after both the success path and the error path have been emitted.
        mi.releaseLocal(stringValue);

    }
}
