package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Calculator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.FloatValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Generates the code of one arithmetic operator for one combination of operand types, in place
 * of a call on the host's {@link Calculator} of that combination. The nested classes are the
 * calculators that {@link ArithmeticCompiler} maps to. Where Java arithmetic gives the same
 * result as the calculator (integer +, -, *, div, mod and idiv through IntegerValue; double and
 * float +, -, *, div and mod), the operation is generated inline; the others call the host's
 * calculator, so that their results and errors are exactly those of the interpreter.
 */
public abstract class CalculatorCompiler {

    private CompilerService compiler;
    private Expression lhs;
    private Expression rhs;

    /**
     * Set the compiler service in which the code is generated.
     *
     * @param compiler the compiler service
     */
    public void setCompilerService(CompilerService compiler) {
        this.compiler = compiler;
    }

    /**
     * Set the operands of the arithmetic expression.
     *
     * @param lhs the first operand
     * @param rhs the second operand
     */
    public void setExpressions(Expression lhs, Expression rhs) {
        this.lhs = lhs;
        this.rhs = rhs;
    }

    /**
     * Generate code that replaces the two operand values on top of the stack (AtomicValues, the
     * first operand below the second) by the result of the operation, an AtomicValue.
     *
     * @param ga       the generator
     * @param location the location of the arithmetic expression, for error messages
     */
    public abstract void compute(Generator ga, Location location);

    /**
     * Generate a call on the host's calculator.
     *
     * @param ga         the generator
     * @param calculator the calculator
     */
    protected void callCalculator(Generator ga, Calculator calculator) {
        ExpressionCompiler.allocateStatic(compiler, calculator);
        ga.dupX2();
        ga.pop();
        compiler.generateGetContext();
        ga.invokeInstanceMethod(Calculator.class, "compute", AtomicValue.class, AtomicValue.class, XPathContext.class);
    }

    /**
     * Generate a call of an operation of IntegerValue.
     *
     * @param ga       the generator
     * @param method   the name of the method: plus, minus or times (which take the other operand),
     *                 or div, mod or idiv (which also take the location)
     * @param location the location, passed to div, mod and idiv
     */
    protected void integerOperation(Generator ga, String method, Location location) {
        ga.checkClass(IntegerValue.class);
        ga.swap();
        ga.checkClass(IntegerValue.class);
        ga.swap();
        if (method.equals("plus") || method.equals("minus") || method.equals("times")) {
            ga.invokeInstanceMethod(IntegerValue.class, method, IntegerValue.class);
        } else {
            ExpressionCompiler.allocateStatic(compiler, location);
            ga.invokeInstanceMethod(IntegerValue.class, method, IntegerValue.class, Location.class);
        }
    }

    /**
     * Generate a double operation with Java arithmetic, and a new DoubleValue for the result.
     *
     * @param ga     the generator
     * @param opcode the int form of the operation: IADD, ISUB, IMUL, IDIV or IREM
     */
    protected void doubleOperation(Generator ga, int opcode) {
        ga.swap();
        ga.checkClass(NumericValue.class);
        ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
        ga.dup2X1();
        ga.pop2();
        ga.checkClass(NumericValue.class);
        ga.invokeInstanceMethod(NumericValue.class, "getDoubleValue");
        ga.math(opcode, Type.DOUBLE_TYPE);
        ga.constructFromTop(DoubleValue.class, double.class);
    }

    /**
     * Generate a float operation with Java arithmetic, and a new FloatValue for the result.
     *
     * @param ga     the generator
     * @param opcode the int form of the operation: IADD, ISUB, IMUL, IDIV or IREM
     */
    protected void floatOperation(Generator ga, int opcode) {
        ga.swap();
        ga.checkClass(NumericValue.class);
        ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
        ga.swap();
        ga.checkClass(NumericValue.class);
        ga.invokeInstanceMethod(NumericValue.class, "getFloatValue");
        ga.math(opcode, Type.FLOAT_TYPE);
        ga.constructFromTop(FloatValue.class, float.class);
    }

    /**
     * xs:integer + xs:integer.
     */
    public static class IntegerPlusInteger extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            integerOperation(ga, "plus", location);
        }
    }

    /**
     * xs:integer - xs:integer.
     */
    public static class IntegerMinusInteger extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            integerOperation(ga, "minus", location);
        }
    }

    /**
     * xs:integer * xs:integer.
     */
    public static class IntegerTimesInteger extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            integerOperation(ga, "times", location);
        }
    }

    /**
     * xs:integer div xs:integer, giving a decimal (FOAR0001 on division by zero).
     */
    public static class IntegerDivInteger extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            integerOperation(ga, "div", location);
        }
    }

    /**
     * xs:integer mod xs:integer (FOAR0001 on division by zero).
     */
    public static class IntegerModInteger extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            integerOperation(ga, "mod", location);
        }
    }

    /**
     * xs:integer idiv xs:integer (FOAR0001 on division by zero).
     */
    public static class IntegerIdivInteger extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            integerOperation(ga, "idiv", location);
        }
    }

    /**
     * xs:double + xs:double.
     */
    public static class DoublePlusDouble extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            doubleOperation(ga, Opcodes.IADD);
        }
    }

    /**
     * xs:double - xs:double.
     */
    public static class DoubleMinusDouble extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            doubleOperation(ga, Opcodes.ISUB);
        }
    }

    /**
     * xs:double * xs:double.
     */
    public static class DoubleTimesDouble extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            doubleOperation(ga, Opcodes.IMUL);
        }
    }

    /**
     * xs:double div xs:double: IEEE division, so division by zero gives an infinity or NaN.
     */
    public static class DoubleDivDouble extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            doubleOperation(ga, Opcodes.IDIV);
        }
    }

    /**
     * xs:double mod xs:double: the remainder takes the sign of the dividend, as Java's does.
     */
    public static class DoubleModDouble extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            doubleOperation(ga, Opcodes.IREM);
        }
    }

    /**
     * xs:float + xs:float.
     */
    public static class FloatPlusFloat extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            floatOperation(ga, Opcodes.IADD);
        }
    }

    /**
     * xs:float - xs:float.
     */
    public static class FloatMinusFloat extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            floatOperation(ga, Opcodes.ISUB);
        }
    }

    /**
     * xs:float * xs:float.
     */
    public static class FloatTimesFloat extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            floatOperation(ga, Opcodes.IMUL);
        }
    }

    /**
     * xs:float div xs:float: IEEE division.
     */
    public static class FloatDivFloat extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            floatOperation(ga, Opcodes.IDIV);
        }
    }

    /**
     * xs:float mod xs:float: the remainder takes the sign of the dividend.
     */
    public static class FloatModFloat extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            floatOperation(ga, Opcodes.IREM);
        }
    }

    /**
     * xs:float idiv xs:float, with its integer result and errors (FOAR0001, FOAR0002).
     */
    public static class FloatIdivFloat extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.FloatIdivFloat());
        }
    }

    /**
     * xs:decimal + xs:decimal.
     */
    public static class DecimalPlusDecimal extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.DecimalPlusDecimal());
        }
    }

    /**
     * xs:decimal - xs:decimal.
     */
    public static class DecimalMinusDecimal extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.DecimalMinusDecimal());
        }
    }

    /**
     * xs:decimal * xs:decimal.
     */
    public static class DecimalTimesDecimal extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.DecimalTimesDecimal());
        }
    }

    /**
     * xs:decimal div xs:decimal, with the precision of the host's decimal division.
     */
    public static class DecimalDivDecimal extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.DecimalDivDecimal());
        }
    }

    /**
     * xs:decimal mod xs:decimal.
     */
    public static class DecimalModDecimal extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.DecimalModDecimal());
        }
    }

    /**
     * xs:decimal idiv xs:decimal.
     */
    public static class DecimalIdivDecimal extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.DecimalIdivDecimal());
        }
    }

    /**
     * + on operands whose types are known only at run time.
     */
    public static class AnyPlusAny extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.AnyPlusAny());
        }
    }

    /**
     * - on operands whose types are known only at run time.
     */
    public static class AnyMinusAny extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.AnyMinusAny());
        }
    }

    /**
     * * on operands whose types are known only at run time.
     */
    public static class AnyTimesAny extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.AnyTimesAny());
        }
    }

    /**
     * div on operands whose types are known only at run time.
     */
    public static class AnyDivAny extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.AnyDivAny());
        }
    }

    /**
     * mod on operands whose types are known only at run time.
     */
    public static class AnyModAny extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.AnyModAny());
        }
    }

    /**
     * idiv on operands whose types are known only at run time.
     */
    public static class AnyIdivAny extends CalculatorCompiler {
        @Override
        public void compute(Generator ga, Location location) {
            callCalculator(ga, new Calculator.AnyIdivAny());
        }
    }
}
