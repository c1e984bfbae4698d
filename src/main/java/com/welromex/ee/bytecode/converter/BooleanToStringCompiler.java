/*
 * Compiles a cast from xs:boolean to xs:string. compileToPrimitive evaluates the operand as a Java
 * boolean and branches to push the literal "true" or "false". compileToItem wraps that string in a
 * StringValue through makeStringValue(CharSequence). When the cast may be empty, compileToItem
 * passes an UnwindAndJump to a label that pushes null, so both paths end with one reference on the
 * stack.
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
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.StringValue;

public class BooleanToStringCompiler extends ConverterCompiler {
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());
        
        ExpressionCompiler.visitAnnotation(compiler, "BooleanToStringConverter-Item");
        if (allowsEmpty) {
            LabelInfo empty = methodInfo.newLabel("returnEmpty");
            LabelInfo end = methodInfo.newLabel("end");
        
            // Whatever class is requested, compileToPrimitive below leaves a String, which is the
            // CharSequence that makeStringValue takes. The UnwindAndJump carries only the label,
            // because nothing sits below the operand that would need popping.
            compileToPrimitive(compiler, expression, boolean.class, new OnEmpty.UnwindAndJump(empty));
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            ga.goTo(end);
            methodInfo.placeLabel(empty);
            // Only an empty operand lands here, and null takes the place of the item.
            ga.pushNull();
            methodInfo.placeLabel(end);
        } else {
            // When the cast cannot be empty, RETURN_NULL satisfies the check in
            // compileToPrimitive.
            compileToPrimitive(compiler, expression, boolean.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
        }
        
    }

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression)expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowsEmpty = Cardinality.allowsZero(cast.getCardinality());

        ExpressionCompiler.visitAnnotation(compiler, "BooleanToStringConverter-Primitive");
        // An operand that may be empty needs an UnwindAndJump, so the jump skips the branch below;
        // any other OnEmpty is rejected with IllegalArgumentException.
        if (allowsEmpty && (!(onEmpty instanceof OnEmpty.UnwindAndJump))) {
            throw new IllegalArgumentException();
        }
        // If the operand is non-empty, this leaves an int 0 or 1; if it is empty, control leaves
        // through onEmpty before the branch runs.
        compileBooleanOperand(compiler, base, onEmpty);
        LabelInfo isTrue = methodInfo.newLabel("isTrue");
        LabelInfo makeitem = methodInfo.newLabel("makeitem");
        LabelInfo end = methodInfo.newLabel("castEnd");
        // Pops the int and jumps when it is non-zero: true is 1, which jumps to isTrue and pushes
        // "true"; false is 0, which falls through to "false".
        ga.ifTrue(isTrue);
        ga.push("false");
        // Skips the "true" push so exactly one string is on the stack at castEnd.
        ga.goTo(end);
        methodInfo.placeLabel(isTrue);
        ga.push("true");
        methodInfo.placeLabel(end);
        
    }
    
}
