/*
 * Emits bytecode for casting a float-valued expression to a double, either as a DoubleValue item
 * or as a primitive double. The primitive form compiles the operand as a float and widens it with
 * a float-to-double cast. The item form allocates a DoubleValue first, runs the primitive form and
 * then calls the double constructor. When the operand may be empty, an unwind description of the
 * two pending references goes with the jump, so a returnEmpty branch can push null instead. A
 * possibly empty operand is accepted by the primitive form only with an UnwindAndJump handler.
 */
package com.welromex.ee.bytecode.converter;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Stack;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.DoubleValue;

public class FloatToDoubleCompiler extends ConverterCompiler {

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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToDoubleConverter-Item");

        // DoubleValue is created with new + its double constructor
        ga.newInstance(DoubleValue.class);
        // After dup there are two uninitialized references: the constructor call consumes one, and
        // the other remains as the result.
        ga.dup();

        if (allowEmpty) {
            LabelInfo returnEmptyLabel = methodInfo.newLabel("returnEmpty");
            // The two entries describe the DoubleValue references below the operand, so the
            // empty-operand jump can unwind them before returnEmpty pushes null.
            Stack<Class> classStack = new Stack<Class>();
            classStack.push(DoubleValue.class);
            classStack.push(DoubleValue.class);
            OnEmpty.UnwindAndJump onEmptyJump = new OnEmpty.UnwindAndJump(classStack, returnEmptyLabel);
            LabelInfo endLabel = methodInfo.newLabel("end");
            // The primitive path ends with the float already widened, so a double is on the stack,
            // matching the DoubleValue(double) constructor.
            compileToPrimitive(compiler, expression, float.class, onEmptyJump);
            ga.invokeConstructor(DoubleValue.class, double.class);
            // With the constructor done, those references are no longer pending, so both entries
            // are removed from the description.
            onEmptyJump.getUnwindStack().pop();
            onEmptyJump.getUnwindStack().pop();
            ga.goTo(endLabel);

            methodInfo.placeLabel(returnEmptyLabel);
            // Null stands for the empty sequence at item level.
            ga.pushNull();
            methodInfo.placeLabel(endLabel);

        } else {

            // The operand cannot be empty, so RETURN_NULL is passed and no unwind description is
            // needed.
            compileToPrimitive(compiler, expression, float.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(DoubleValue.class, double.class);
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
        ExpressionCompiler.visitAnnotation(compiler, "FloatToDoubleConverter-Primitive");

        // A possibly empty operand requires a handler that jumps away; any other handler is
        // refused with IllegalArgumentException.
        if (allowEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            throw new IllegalArgumentException();
        }

        compiler.compileToPrimitive(base, float.class, onEmpty);
        // Widening keeps the float's binary value exactly, so 0.1f becomes 0.10000000149011612
        // rather than 0.1.
        ga.cast(Type.FLOAT_TYPE, Type.DOUBLE_TYPE);
    }

}
