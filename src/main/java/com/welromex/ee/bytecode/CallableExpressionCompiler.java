package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.Type;

import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Sequence;

/**
 * Code generation shared by the compilers of expressions that are evaluated by calling a
 * {@link net.sf.saxon.expr.Callable} with their evaluated arguments.
 */
public class CallableExpressionCompiler {

    private CallableExpressionCompiler() {
    }

    /**
     * Generate code that evaluates the arguments of a call, in order, into a new Sequence array
     * held in a local variable.
     *
     * @param compiler   the compiler service
     * @param ga         the generator of the current method
     * @param methodInfo the current method
     * @param arguments  the argument expressions
     * @return the local variable holding the array
     * @throws CannotCompileException if an argument cannot be compiled
     */
    public static int buildArgumentArray(CompilerService compiler, Generator ga, GeneratedMethodInfo methodInfo,
                                         List<Expression> arguments) throws CannotCompileException {
        Type sequenceType = Type.getType(Sequence.class);
        ga.push(arguments.size());
        ga.newArray(sequenceType);
        int arrayVar = methodInfo.allocateLocal(Sequence[].class);
        ga.storeLocal(arrayVar);
        for (int i = 0; i < arguments.size(); i++) {
            ga.loadLocal(arrayVar);
            ga.push(i);
            compiler.compileToSequence(arguments.get(i));
            ga.arrayStore(sequenceType);
        }
        return arrayVar;
    }
}
