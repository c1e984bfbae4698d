package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntToIntMap;

/**
 * This class compiles a SystemFunctionCall to the translate() function
 */
public class TranslateCompiler extends ToStringCompiler {
    public TranslateCompiler() {
    }

    /**
     * Compile code that matches the declared return type. The translate function takes three string-valued
     * arguments and returns a string-valued result.
     *
     * @param compiler         service routines on the compiler
     * @param expr             the expression being compiled
     * @param requiredJavaType the required return type
     * @param onEmpty handling of empty-sequence
     */
    @Override
    public void compileToPrimitive(CompilerService compiler, Expression expr, Class requiredJavaType, OnEmpty onEmpty) throws CannotCompileException {
        SystemFunctionCall sfc = (SystemFunctionCall) expr;
        Translate fn = (Translate) sfc.getTargetFunction();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "Translate-str");
        LabelInfo translateReturn = methodInfo.newLabel("translateReturn");

        // The first argument is evaluated before either branch, so when it is empty the result is
        // a zero-length string and the other arguments are never evaluated.
        compiler.compileToItem(sfc.getArg(0));
        returnZeroLengthStringIfNull(sfc.getArg(0), generator, methodInfo, translateReturn, 0);
        generator.checkClass(StringValue.class);
        // A non-null static map means the second and third arguments were known at compile time;
        // the map replaces them and they are not evaluated at run time.
        IntToIntMap staticMap = fn.getStaticMap();
        if (staticMap != null) {
            allocateStatic(compiler, staticMap);
            generator.invokeStaticMethod(Translate.class, "translateUsingMap",
                    StringValue.class, IntToIntMap.class);
        } else {
            compiler.compileToItem(sfc.getArg(1));
            generator.checkClass(StringValue.class);
            compiler.compileToItem(sfc.getArg(2));
            generator.checkClass(StringValue.class);
            generator.invokeStaticMethod(Translate.class, "translate",
                    StringValue.class, StringValue.class, StringValue.class);
        }

        // Translate returns a StringValue-like CharSequence, so it is converted only when the
        // caller needs a java.lang.String.
        if (requiredJavaType == String.class) {
            generator.invokeInstanceMethod(CharSequence.class, "toString");
        }

        // The empty-first-argument path jumps here after pushing a zero-length string; both paths
        // meet with one value on the stack.
        methodInfo.placeLabel(translateReturn);
    }
}
