/*
 * Generates bytecode for abs, floor, ceiling, round and round-half-to-even, choosing the operation
 * at compile time from the class of the target function. The first argument is evaluated to an
 * item, and an empty (null) value is returned as null. Otherwise the value is cast to NumericValue
 * and kept in a local for the one NumericValue method that computes the result. For the
 * two-argument forms, the precision is evaluated after the value and passed as an int;
 * round-half-to-even first checks its range at run time.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.functions.Abs;
import net.sf.saxon.functions.Ceiling;
import net.sf.saxon.functions.Floor;
import net.sf.saxon.functions.Round;
import net.sf.saxon.functions.RoundHalfToEven;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
 * Compiles the ABS, FLOOR, CEILING, ROUND, and ROUND_HALF_TO_EVEN XPath functions
 * into bytecode. An empty argument yields an empty result.
 */
public class RoundingCompiler extends ToItemCompiler {


    /**
     * Compile the functions ABS, FLOOR, CEILING, ROUND, and ROUND-HALF-TO-EVEN
     *
     * @param compiler the compiler service
     * @throws CannotCompileException if compilation fails
     */
    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {

        SystemFunctionCall call = (SystemFunctionCall)expression;
        SystemFunction rounding = call.getTargetFunction();
        final Generator generator = compiler.getCurrentGenerator();
        final GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        LabelInfo notNull = methodInfo.newLabel("roundNotNull");
        LabelInfo end = methodInfo.newLabel("endRound");

        compiler.compileToItem(call.getArg(0));
        // A checkcast lets null through, so an empty argument still reaches the null test below.
        generator.checkClass(AtomicValue.class);
        // For an empty argument, the null test consumes the dup and the value is swapped for an
        // explicit null, which becomes the result at end.
        generator.dup();
        generator.ifNonNull(notNull.label());
        generator.pop();
        generator.pushNull();
        generator.goTo(end);

        methodInfo.placeLabel(notNull);
        generator.checkClass(NumericValue.class);
        // Holding the value in a local lets the chosen branch reload it beneath the precision
        // argument.
        int valVar = methodInfo.allocateLocal(NumericValue.class);
        generator.storeLocal(valVar);

        if (rounding instanceof Floor) {
            generator.loadLocal(valVar);
            generator.invokeInstanceMethod(NumericValue.class, "floor");
        } else if (rounding instanceof Ceiling) {
            generator.loadLocal(valVar);
            generator.invokeInstanceMethod(NumericValue.class, "ceiling");
        } else if (rounding instanceof Round) {
            generator.loadLocal(valVar);
            if (rounding.getArity() == 2) {
                compiler.compileToItem(call.getArg(1));
                generator.checkClass(NumericValue.class);
                generator.invokeInstanceMethod(NumericValue.class, "longValue");
                generator.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } else {
                // With one argument the precision defaults to 0, which rounds to a whole number.
                generator.push(0);
            }
            generator.invokeInstanceMethod(NumericValue.class, "round", int.class);
        } else if (rounding instanceof RoundHalfToEven) {
            generator.loadLocal(valVar);
            LabelInfo doRounding = null;
            if (rounding.getArity() == 2) {
                compiler.compileToItem(call.getArg(1));
                generator.checkClass(NumericValue.class);
                IntegerValue[] bounds = call.getArg(1).getIntegerBounds();
                // Three cases depending on range of possible values
                if (bounds == null || bounds[0].compareTo(Integer.MAX_VALUE) > 0) {
                    // in this case the int value might exceed MAX_INT
                    LabelInfo notTooBig = methodInfo.newLabel("notTooBig");
                    // The stack holds value and precision. If the precision exceeds
                    // Integer.MAX_VALUE at run time, it is popped and the value goes straight to
                    // end unrounded. For example, with precision 10000000000 the result is the
                    // input value.
                    generator.dup();
                    generator.push((long) Integer.MAX_VALUE);
                    generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                    generator.ifZCmp(Opcodes.IFLE, notTooBig.label());
                    generator.pop();
                    generator.goTo(end);  // rounding to a power of 10 this large leaves the value unchanged
                    methodInfo.placeLabel(notTooBig);
                }
                if (bounds == null || bounds[0].compareTo(Integer.MIN_VALUE) < 0) {
                    // in this case the int value might be less than MIN_INT
                    LabelInfo notTooSmall = methodInfo.newLabel("notTooBig");
                    doRounding = methodInfo.newLabel("doRounding");
                    // A precision below Integer.MIN_VALUE is replaced by Integer.MIN_VALUE, and
                    // control jumps past the long-to-int conversion. For example, precision
                    // -5000000000 reaches the method as -2147483648.
                    generator.dup();
                    generator.push((long) Integer.MIN_VALUE);
                    generator.invokeInstanceMethod(NumericValue.class, "compareTo", long.class);
                    generator.ifZCmp(Opcodes.IFGE, notTooSmall.label());
                    generator.pop();
                    generator.push(Integer.MIN_VALUE);
                    generator.goTo(doRounding);
                    methodInfo.placeLabel(notTooSmall);
                }
                generator.invokeInstanceMethod(NumericValue.class, "longValue");
                generator.cast(Type.LONG_TYPE, Type.INT_TYPE);
            } else {
                generator.push(0);
            }
            // doRounding exists only when the low-range check was emitted. It sits after the
            // conversion so that the clamped int is used as it stands.
            if (doRounding != null) {
                methodInfo.placeLabel(doRounding);
            }
            generator.invokeInstanceMethod(NumericValue.class, "roundHalfToEven", int.class);
        } else if (rounding instanceof Abs) {
            generator.loadLocal(valVar);
            generator.invokeInstanceMethod(NumericValue.class, "abs");
        } else {
            // Thrown while generating code, so an unrecognised function fails compilation rather
            // than failing in the generated method.
            throw new UnsupportedOperationException("Unknown rounding function");

        }

        // All paths, including the empty case and the oversized-precision case, meet here with one
        // result or null on the stack. Only then is the local released.
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(valVar);
    }
}
