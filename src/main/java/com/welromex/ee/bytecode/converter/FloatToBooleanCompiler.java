/*
 * Emits bytecode for casting a float-valued expression to a boolean, either as a BooleanValue item
 * or as a primitive boolean. The primitive form compiles the operand as a float and then branches:
 * zero gives false, NaN gives false, and any other value gives true. The item form runs this
 * primitive form and passes the boolean to BooleanValue.get. When the operand may be empty, it
 * sets up a returnEmpty branch that pushes null. A possibly empty operand is accepted by the
 * primitive form only with an UnwindAndJump handler.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;

public class FloatToBooleanCompiler extends ConverterCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "FloatToBooleanConverter-Item");

        // The BooleanValue is obtained with BooleanValue.get rather than a constructor

        if (allowEmpty) {
            LabelInfo returnEmptyLabel = methodInfo.newLabel("returnEmpty");
            LabelInfo endLabel = methodInfo.newLabel("end");
            // compileToPrimitive leaves a primitive boolean on every path, and BooleanValue.get
            // turns that boolean into the item.
            compileToPrimitive(compiler, expression, float.class, new OnEmpty.UnwindAndJump(returnEmptyLabel));
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
            ga.goTo(endLabel);

            methodInfo.placeLabel(returnEmptyLabel);
            // Null stands for the empty sequence at item level.
            ga.pushNull();
            methodInfo.placeLabel(endLabel);

        } else {

            // The operand cannot be empty, so RETURN_NULL is passed and no join point is needed.
            compileToPrimitive(compiler, expression, float.class, OnEmpty.RETURN_NULL);
            ga.invokeStaticMethod(BooleanValue.class, "get", boolean.class);
        }
    }

    @Override
    public  void compileToPrimitive(CompilerService compiler, Expression expression, Class resultClass,
                                    OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter(); // TODO: don't ignore converter (i.e. what if we are handed an untyped atomic into an integer cast?)
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        AtomicType sourceType = (AtomicType)base.getItemType();
        boolean allowEmpty = Cardinality.allowsZero(cast.getCardinality());
        ExpressionCompiler.visitAnnotation(compiler, "FloatToBooleanConverter-Primitive");

        // A possibly empty operand requires a handler that jumps away; any other handler is
        // refused with IllegalArgumentException.
        if (allowEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        // The operand is left as one float; each branch below replaces it with exactly one
        // boolean.
        compiler.compileToPrimitive(base, float.class, onEmpty);

        LabelInfo checkNaNLabel = methodInfo.newLabel("checkForNaN");
        LabelInfo isTrueLabel = methodInfo.newLabel("isTrue_cast");
        LabelInfo endLabel = methodInfo.newLabel("castEnd");

        // Zero gives false; any other value gives true unless it is NaN
        ga.dup();
        ga.push(0.0f);

        // The duplicate is compared with 0.0f and control jumps to checkForNaN when they differ;
        // for 0.0f and -0.0f the jump is not taken, leaving the original float on the stack.
        ga.ifCmp(Type.FLOAT_TYPE, Opcodes.IFNE, checkNaNLabel.label());
        // Drops that remaining float before pushing false, so the zero path ends with a single
        // value like the others.
        ga.pop();
        ga.push(false);
        ga.goTo(endLabel);

        methodInfo.placeLabel(checkNaNLabel);
        // Consumes the remaining float copy, so only the isNaN result stays on the stack.
        ga.invokeStaticMethod(java.lang.Float.class, "isNaN", float.class);

        // For 2.5f isNaN is false, so control jumps to push true; for NaN it falls through and
        // pushes false.
        ga.ifFalse(isTrueLabel);
        ga.push(false);
        ga.goTo(endLabel);

        methodInfo.placeLabel(isTrueLabel);
        ga.push(true);
        // All three paths meet here with one boolean on the stack.
        methodInfo.placeLabel(endLabel);

    }

}
