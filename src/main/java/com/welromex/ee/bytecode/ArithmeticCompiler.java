package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;
import org.objectweb.asm.Type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.om.Item;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;

/**
 * Expression CompilerService to generate code for run-time evaluation of an ArithmeticExpression
 */
public class ArithmeticCompiler extends ToItemCompiler {

    /**
     * Compile the expression to generate bytecode that returns the result of evaluating the expression
     * as an item. This implementation is for the case where the static cardinality of each operand
     * is either 0-1 or 1-1. If either operand returns an empty sequence, the calculation is skipped,
     * and () is returned.
     *
     * @param compiler CompilerService managing the compilation process
     * @param expression the arithmetic expression to be compiled
     */

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // Emitted code leaves exactly one reference on the operand stack at the end label: the
        // computed AtomicValue, or null for an empty operand.
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ArithmeticExpression exp = (ArithmeticExpression) expression;
        visitAnnotation(compiler, "ArithmeticCompiler");
        LabelInfo end = methodInfo.newLabel("endArith");

        compiler.compileToItem(exp.getLhsExpression());
        // A cast failure here is how a run-time sequence of more than one item is rejected, since
        // only a singleton is a legal operand.
        ga.checkClass(AtomicValue.class);      // the operand may return a sequence, but only a singleton is legal
        visitAnnotation(compiler, "ArithmeticCompiler-doneArg-0");

        // An empty left operand is null on the stack. Replace it with a single null and jump to
        // the end so the right operand is never evaluated. This keeps the stack depth at end equal
        // to that of the normal path.
        if (Cardinality.allowsZero(exp.getLhsExpression().getCardinality())) {
            LabelInfo notNull0 = methodInfo.newLabel("notNull0");
            ga.dup();
            ga.ifNonNull(notNull0.label());
            ga.pop();
            // The cast only picks the push overload; the value pushed is null.
            ga.push((String) null);
            ga.goTo(end);
            methodInfo.placeLabel(notNull0);
        }

        compiler.compileToItem(exp.getRhsExpression());
        ga.checkClass(AtomicValue.class);
        visitAnnotation(compiler, "ArithmeticCompiler-doneArg-1");

        // The left operand is already on the stack below the right one, so the empty path must
        // remove both values before pushing the null result.
        if (Cardinality.allowsZero(exp.getRhsExpression().getCardinality())) {
            LabelInfo notNull1 = methodInfo.newLabel("notNull1");
            ga.dup();
            ga.ifNonNull(notNull1.label());
            // After ifNonNull consumes the duplicate, the stack holds the left value and the null
            // right value. pop2 discards both single-slot references at once.
            ga.pop2();
            ga.pushNull();
            ga.goTo(end);
            methodInfo.placeLabel(notNull1);
        }

        visitLineNumber(compiler, ga, expression);

        Calculator calc = exp.getCalculator();
        // Lookup is by the calculator's exact run-time class. Any class without an entry falls
        // back to the generic run-time call below.
        Class<? extends CalculatorCompiler> myCalcCompiler = map(calc);
        if (myCalcCompiler != null) {
            CalculatorCompiler myCalc;
            try {
                // Instantiation is reflective, so every mapped CalculatorCompiler needs an
                // accessible no-argument constructor. Failure aborts compilation of this
                // expression rather than generating partial code.
                myCalc = myCalcCompiler.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new CannotCompileException(expression, e.getMessage());
            }
            myCalc.setCompilerService(compiler);
            myCalc.setExpressions(exp.getLhsExpression(), exp.getRhsExpression());
            // The mapped compiler emits inline code that consumes the two operands already on the
            // stack and leaves the result in their place.
            myCalc.compute(ga, expression.getLocation());
        } else {

            // Stack is now lhs, rhs, calc. dupX2 then pop rotates it to calc, lhs, rhs so the
            // calculator becomes the receiver beneath its two arguments. The context is then
            // pushed as the third argument.
            allocateStatic(compiler, calc);
            ga.dupX2();
            ga.pop();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Calculator.class, "compute", AtomicValue.class, AtomicValue.class,
                    XPathContext.class);
        }
        
        methodInfo.placeLabel(end);


    }

    /**
     * Compile the expression to generate bytecode that returns the result of evaluating the expression
     * as a primitive double, float, long or int, or as a String or CharSequence.
     *
     * @param compiler CompilerService managing the compilation process
     * @param expression the arithmetic expression to be compiled
     * @param requiredClass the required result type
     * @param onEmpty what to do in the case where an operand evaluates to an empty sequence
     */

    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expression, Class requiredClass, OnEmpty onEmpty) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        ArithmeticExpression exp = (ArithmeticExpression) expression;
        visitAnnotation(compiler, "ArithmeticCompiler");

        ItemType t0 = exp.getLhsExpression().getItemType();
        ItemType t1 = exp.getRhsExpression().getItemType();
        if (requiredClass == String.class || requiredClass == CharSequence.class) {
            // The result is computed as an item, with the calculator's exact arithmetic, and its
            // string value is taken.
            LabelInfo exit = methodInfo.newLabel("arithStringExit");
            compileToItem(compiler, expression);
            if (Cardinality.allowsZero(expression.getCardinality())) {
                LabelInfo notEmpty = methodInfo.newLabel("arithNotEmpty");
                ga.dup();
                ga.ifNonNull(notEmpty.label());
                handleEmptyStringResult(onEmpty, ga, methodInfo, exit);
                methodInfo.placeLabel(notEmpty);
            }
            ga.invokeInstanceMethod(Item.class, "getStringValueCS");
            if (requiredClass == String.class) {
                ga.invokeInstanceMethod(CharSequence.class, "toString");
            }
            methodInfo.placeLabel(exit);

        } else if (requiredClass == double.class) {
            if (exp.getOperator() == Token.IDIV) {
                compileNumericOperand(compiler, expression, onEmpty, "getDoubleValue");
                return;
            }
            // An operand statically known to be xs:double can be compiled straight to a primitive
            // and honours onEmpty itself. Any other numeric operand is boxed first, tested for
            // emptiness, and then converted.
            if (th.isSubType(t0, BuiltInAtomicType.DOUBLE)) {
                compiler.compileToPrimitive(exp.getLhsExpression(), double.class, onEmpty);
            } else {
                compileNumericOperand(compiler, exp.getLhsExpression(), onEmpty, "getDoubleValue");
            }
            // Record that the left double now occupies the operand stack, so that an empty right
            // operand unwinding to the onEmpty target can discard it. The entry is popped once the
            // operator has consumed both values.
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(double.class);
            }
            if (th.isSubType(t1, BuiltInAtomicType.DOUBLE)) {
                compiler.compileToPrimitive(exp.getRhsExpression(), double.class, onEmpty);
            } else {
                compileNumericOperand(compiler, exp.getRhsExpression(), onEmpty, "getDoubleValue");
            }

            generateDoubleOperator((ArithmeticExpression) expression, ga);
            
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }
        } else if (requiredClass == float.class) {
            if (exp.getOperator() == Token.IDIV) {
                compileNumericOperand(compiler, expression, onEmpty, "getFloatValue");
                return;
            }
            if (th.isSubType(t0, BuiltInAtomicType.FLOAT)) {
                compiler.compileToPrimitive(exp.getLhsExpression(), float.class, onEmpty);
            } else {
                compileNumericOperand(compiler, exp.getLhsExpression(), onEmpty, "getFloatValue");
            }
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(float.class);
            }
            if (th.isSubType(t1, BuiltInAtomicType.FLOAT)) {
                compiler.compileToPrimitive(exp.getRhsExpression(), float.class, onEmpty);
            } else {
                compileNumericOperand(compiler, exp.getRhsExpression(), onEmpty, "getFloatValue");
            }

            // math() takes the int opcode as a template and derives the float form from the type,
            // so IADD becomes FADD. DIV maps to a floating-point divide.
            switch (((ArithmeticExpression) expression).getOperator()) {
                case Token.PLUS:
                    ga.math(org.objectweb.asm.Opcodes.IADD, Type.FLOAT_TYPE);
                    break;
                case Token.MINUS:
                    ga.math(org.objectweb.asm.Opcodes.ISUB, Type.FLOAT_TYPE);
                    break;
                case Token.MULT:
                    ga.math(org.objectweb.asm.Opcodes.IMUL, Type.FLOAT_TYPE);
                    break;
                case Token.DIV:
                    ga.math(org.objectweb.asm.Opcodes.IDIV, Type.FLOAT_TYPE);
                    break;
                case Token.MOD:
                    ga.math(org.objectweb.asm.Opcodes.IREM, Type.FLOAT_TYPE);
                    break;
                case Token.IDIV:
                    ga.math(org.objectweb.asm.Opcodes.IDIV, Type.FLOAT_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }

        } else if (requiredClass == long.class || requiredClass == int.class) {
            // Java long arithmetic gives the XPath result only for +, - and * on integers: other
            // operands, and division (with its errors), go through the calculator, and the
            // integer item it delivers is then unboxed.
            int operator = exp.getOperator();
            if (!th.isSubType(t0, BuiltInAtomicType.INTEGER) || !th.isSubType(t1, BuiltInAtomicType.INTEGER) ||
                    operator == Token.DIV || operator == Token.IDIV || operator == Token.MOD) {
                super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
                return;
            }
            // Integer operands are always computed as long, even when int is required. The
            // narrowing happens only after the operator.
            if (th.isSubType(t0, BuiltInAtomicType.INTEGER)) {
                compiler.compileToPrimitive(exp.getLhsExpression(), long.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getLhsExpression());
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
            }
            // The pushed class must match the stack contents: a long takes two slots, so the
            // unwind target has to drop the right width.
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().push(long.class);
            }
            if (th.isSubType(t1, BuiltInAtomicType.INTEGER)) {
                compiler.compileToPrimitive(exp.getRhsExpression(), long.class, onEmpty);
            } else {
                compiler.compileToItem(exp.getRhsExpression());
                ga.checkClass(NumericValue.class);
                ga.invokeInstanceMethod(NumericValue.class, "longValue");
            }

            switch (((ArithmeticExpression) expression).getOperator()) {
                case Token.PLUS:
                    ga.math(org.objectweb.asm.Opcodes.IADD, Type.LONG_TYPE);
                    break;
                case Token.MINUS:
                    ga.math(org.objectweb.asm.Opcodes.ISUB, Type.LONG_TYPE);
                    break;
                case Token.MULT:
                    ga.math(org.objectweb.asm.Opcodes.IMUL, Type.LONG_TYPE);
                    break;
                case Token.DIV:
                    ga.math(org.objectweb.asm.Opcodes.IDIV, Type.LONG_TYPE);
                    break;
                case Token.MOD:
                    ga.math(org.objectweb.asm.Opcodes.IREM, Type.LONG_TYPE);
                    break;
                case Token.IDIV:
                    ga.math(org.objectweb.asm.Opcodes.IDIV, Type.LONG_TYPE);
                    break;
                default:
                    throw new CannotCompileException();
            }
            if (onEmpty instanceof OnEmpty.UnwindAndJump) {
                ((OnEmpty.UnwindAndJump)onEmpty).getUnwindStack().pop();
            }

            // L2I keeps only the low 32 bits, so a long result of 2147483648 becomes -2147483648.
            if (requiredClass == int.class) {
                ga.cast(Type.LONG_TYPE, Type.INT_TYPE);
            }

        } else {
            // Only String, CharSequence, double, float, long and int results are generated here.
            throw new CannotCompileException();
        }
    }

    /**
     * Emits code that leaves the value of a numeric operand on the stack as the primitive that the
     * NumericValue getter gives. An empty operand unwinds the stack and jumps as onEmpty says.
     */
    private static void compileNumericOperand(CompilerService compiler, Expression operand, OnEmpty onEmpty,
                                              String getter) throws CannotCompileException {
        compiler.compileOperandToItem(operand, onEmpty, NumericValue.class, "operandNotEmpty");
        compiler.getCurrentGenerator().invokeInstanceMethod(NumericValue.class, getter);
    }

    /**
     * Emits the JVM double instruction for the operator, with both double operands already on the
     * stack. MOD maps to DREM, whose result takes the sign of the dividend: -5.5 mod 2 gives -1.5.
     */
    private void generateDoubleOperator(ArithmeticExpression expression, Generator ga) throws CannotCompileException {
        switch (expression.getOperator()) {
            case Token.PLUS:
                ga.math(org.objectweb.asm.Opcodes.IADD, Type.DOUBLE_TYPE);
                break;
            case Token.MINUS:
                ga.math(org.objectweb.asm.Opcodes.ISUB, Type.DOUBLE_TYPE);
                break;
            case Token.MULT:
                ga.math(org.objectweb.asm.Opcodes.IMUL, Type.DOUBLE_TYPE);
                break;
            case Token.DIV:
                ga.math(org.objectweb.asm.Opcodes.IDIV, Type.DOUBLE_TYPE);
                break;
            case Token.MOD:
                ga.math(org.objectweb.asm.Opcodes.IREM, Type.DOUBLE_TYPE);
                break;
            case Token.IDIV:
                ga.math(org.objectweb.asm.Opcodes.IDIV, Type.DOUBLE_TYPE);
                break;
            default:
                throw new CannotCompileException();
        }
    }


    /**
     * Table mapping calculator classes in the Saxon run-time library to CalculatorCompiler
     * classes here
     */

    public static Map<Class<? extends Calculator>, Class<? extends CalculatorCompiler>> map = new ConcurrentHashMap<>(60);

    static {
        // Each def call overwrites any earlier entry for the same calculator class. The double
        // idiv calculator has no entry, so it goes through Calculator.compute at run time.
        synchronized (ArithmeticCompiler.class) {
            def(Calculator.IntegerPlusInteger.class, CalculatorCompiler.IntegerPlusInteger.class);
            def(Calculator.IntegerMinusInteger.class, CalculatorCompiler.IntegerMinusInteger.class);
            def(Calculator.IntegerTimesInteger.class, CalculatorCompiler.IntegerTimesInteger.class);
            def(Calculator.IntegerDivInteger.class, CalculatorCompiler.IntegerDivInteger.class);
            def(Calculator.IntegerModInteger.class, CalculatorCompiler.IntegerModInteger.class);
            def(Calculator.IntegerIdivInteger.class, CalculatorCompiler.IntegerIdivInteger.class);
            def(Calculator.AnyPlusAny.class, CalculatorCompiler.AnyPlusAny.class);
            def(Calculator.AnyMinusAny.class, CalculatorCompiler.AnyMinusAny.class);
            def(Calculator.AnyTimesAny.class, CalculatorCompiler.AnyTimesAny.class);
            def(Calculator.AnyDivAny.class, CalculatorCompiler.AnyDivAny.class);
            def(Calculator.AnyModAny.class, CalculatorCompiler.AnyModAny.class);
            def(Calculator.AnyIdivAny.class, CalculatorCompiler.AnyIdivAny.class);
            def(Calculator.DoublePlusDouble.class, CalculatorCompiler.DoublePlusDouble.class);
            def(Calculator.DoubleMinusDouble.class, CalculatorCompiler.DoubleMinusDouble.class);
            def(Calculator.DoubleTimesDouble.class, CalculatorCompiler.DoubleTimesDouble.class);
            def(Calculator.DoubleModDouble.class, CalculatorCompiler.DoubleModDouble.class);
            def(Calculator.DoubleDivDouble.class, CalculatorCompiler.DoubleDivDouble.class);
            def(Calculator.DecimalPlusDecimal.class, CalculatorCompiler.DecimalPlusDecimal.class);
            def(Calculator.DecimalMinusDecimal.class, CalculatorCompiler.DecimalMinusDecimal.class);
            def(Calculator.DecimalTimesDecimal.class, CalculatorCompiler.DecimalTimesDecimal.class);
            def(Calculator.DecimalDivDecimal.class, CalculatorCompiler.DecimalDivDecimal.class);
            def(Calculator.DecimalModDecimal.class, CalculatorCompiler.DecimalModDecimal.class);
            def(Calculator.DecimalIdivDecimal.class, CalculatorCompiler.DecimalIdivDecimal.class);
            def(Calculator.FloatPlusFloat.class, CalculatorCompiler.FloatPlusFloat.class);
            def(Calculator.FloatMinusFloat.class, CalculatorCompiler.FloatMinusFloat.class);
            def(Calculator.FloatTimesFloat.class, CalculatorCompiler.FloatTimesFloat.class);
            def(Calculator.FloatDivFloat.class, CalculatorCompiler.FloatDivFloat.class);
            def(Calculator.FloatModFloat.class, CalculatorCompiler.FloatModFloat.class);
            def(Calculator.FloatIdivFloat.class, CalculatorCompiler.FloatIdivFloat.class);
        }
    }

    /**
     * Compile method that maps a calculator to the corresponding CalculatorCompiler
     * @param calc the calculator to be mapped
     * @return the Calculator Compiler class, or null if no mapping has been defined
     */

    public static Class<? extends CalculatorCompiler> map(Calculator calc) {
        // Returns null for any calculator class not registered in the static block, including
        // subclasses of registered ones.
        return map.get(calc.getClass());
    }

    private static void def(Class<? extends Calculator> c, Class<? extends CalculatorCompiler> cg) {
        map.put(c, cg);
    }
}
