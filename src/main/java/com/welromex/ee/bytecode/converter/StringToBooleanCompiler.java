/*
 * Compiles a cast from string or untypedAtomic to xs:boolean into bytecode. compileToPrimitive
 * evaluates the operand as text and keeps it in a local variable. It then calls
 * Callback.booleanFromString, which returns an int code, and uses the sign of that code to choose
 * between the result and a FORG0001 dynamic error. compileToItem boxes the primitive result with
 * BooleanValue.get, and yields null when an operand that may be empty turns out to be empty.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.Callback;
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
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for a cast expression, castable expression, or implicit type conversion,
 * for conversions from string or untyped atomic to Boolean.
 */
public class StringToBooleanCompiler extends ConverterCompiler {

    public StringToBooleanCompiler() {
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
        ExpressionCompiler.visitAnnotation(compilerService, "StringToBooleanConverter-Item");
       
        // An operand that may be empty gets an UnwindAndJump handler whose target pushes null, so
        // the boxing call is skipped on that path.
        if (mightBeEmpty) {
            final LabelInfo l0 = mi.newLabel("returnEmpty");
            LabelInfo l1 = mi.newLabel("end");
            compileToPrimitive(compilerService, expr, boolean.class, new OnEmpty.UnwindAndJump(l0));
            generator.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            generator.goTo(l1);
            mi.placeLabel(l0);
            generator.pushNull();
            mi.placeLabel(l1);            
        } else {
            // When the operand cannot be empty, the RETURN_NULL handler satisfies the precondition
            // in compileToPrimitive.
            compileToPrimitive(compilerService, expr, int.class, OnEmpty.RETURN_NULL);
            generator.invokeStaticMethod(BooleanValue.class, "get", boolean.class);            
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
        ExpressionCompiler.visitAnnotation(compilerService, "StringToBooleanConverter-Primitive");
        
        // Precondition: an operand that may be empty must come with an UnwindAndJump handler, or
        // code generation stops with IllegalArgumentException.
        if (mightBeEmpty && !(onEmptySequence instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        LabelInfo notEmptyLabel = mi.newLabel("notEmpty_cast");
        LabelInfo castEndLabel = mi.newLabel("castEnd");

        // The operand's text is stored in a local variable because it is needed twice: once as the
        // argument to the parse, and again in the error message if parsing fails.
        compilerService.compileToPrimitive(expr0, CharSequence.class, onEmptySequence);
        int stringValue = generator.newLocal(CharSequence.class);
        generator.storeLocal(stringValue);
        generator.loadLocal(stringValue);
        // The returned int is the result when it is non-negative, and a negative value marks text
        // that is not a valid boolean.
        generator.invokeStaticMethod(Callback.class, "booleanFromString", CharSequence.class);
        // Duplicated because the sign test consumes one copy, and on success the other copy stays
        // on the stack as the boolean result.
        generator.dup();

        // if the result is non-negative (IFGE), it is a valid boolean: go to the end. Otherwise raise the error.
        generator.ifZCmp(156, castEndLabel.label());

        // On failure, the negative code is dropped so that it does not stay on the stack under the
        // error-raising code.
        generator.pop();

        MessageTemplate message = new MessageTemplate(generator, "Cannot cast string to boolean: {$1}", stringValue);
        // The error uses code FORG0001 and a message built from the stored string; for example,
        // casting "maybe" reports "Cannot cast string to boolean: maybe".
        compilerService.generateParameterizedDynamicError(message, "FORG0001", cexpr.getLocation(), false);

        mi.placeLabel(castEndLabel);
        // Both the success path and the fall-through from the error code meet here, and the local
        // slot is returned for reuse.
        mi.releaseLocal(stringValue);

    }
}
