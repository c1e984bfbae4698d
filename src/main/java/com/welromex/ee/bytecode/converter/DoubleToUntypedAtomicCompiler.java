/*
 * Emits bytecode for casting a double-valued expression to an untyped atomic value. The item form
 * allocates an UntypedAtomicValue before compiling the operand and then calls its CharSequence
 * constructor with the text produced by this class's primitive form. When the operand may be
 * empty, an unwind description of the two references already on the stack goes with the jump, so
 * the returnEmpty branch can push null in their place. The primitive form formats the double with
 * DoubleValue.doubleToString and rejects a possibly empty operand unless the handler is an
 * UnwindAndJump.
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
import net.sf.saxon.value.UntypedAtomicValue;

public class DoubleToUntypedAtomicCompiler extends ConverterCompiler {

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
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToUntypedAtomicConverter-Item");

        // UntypedAtomicValue is created with new + its CharSequence constructor
        ga.newInstance(Type.getType(UntypedAtomicValue.class));
        // After dup there are two uninitialized references: the constructor call consumes one, and
        // the other remains as the result.
        ga.dup();

        if (allowEmpty) {
            LabelInfo returnEmptyLabel = methodInfo.newLabel("returnEmpty");
            // The two entries describe the two UntypedAtomicValue references sitting under the
            // operand, so the empty-operand jump can unwind them before returnEmpty pushes null.
            Stack<Class> classStack = new Stack<Class>();
            classStack.push(UntypedAtomicValue.class);
            classStack.push(UntypedAtomicValue.class);
            OnEmpty.UnwindAndJump onEmptyJump = new OnEmpty.UnwindAndJump(classStack, returnEmptyLabel);
            LabelInfo endLabel = methodInfo.newLabel("end");
            // The UnwindAndJump handler satisfies the emptiness check in compileToPrimitive, which
            // then emits the double-to-text code.
            compileToPrimitive(compiler, expression, CharSequence.class, onEmptyJump);
            ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
            // Once the constructor has run, the recorded references are no longer on the stack, so
            // both entries are removed from the description.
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
            compileToPrimitive(compiler, expression, CharSequence.class, OnEmpty.RETURN_NULL);
            ga.invokeConstructor(UntypedAtomicValue.class, CharSequence.class);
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
        ExpressionCompiler.visitAnnotation(compiler, "DoubleToUntypedAtomicConverter-Primitive");

        // A possibly empty operand requires a jump handler; any other handler is refused with
        // IllegalArgumentException.
        if (allowEmpty && !(onEmpty instanceof OnEmpty.UnwindAndJump)) {
            // Case for when the parent expression will need to know whether the result was empty
            throw new IllegalArgumentException();
        } else {
            compiler.compileToPrimitive(base, double.class, onEmpty);
            // This uses the same formatting as the double-to-string cast, so the untyped value
            // carries the same text a string cast would give.
            ga.invokeStaticMethod(DoubleValue.class, "doubleToString", double.class);
            // Only an explicit String request adds toString; otherwise the CharSequence is left as
            // it is.
            if (resultClass == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
        }
    }

}
