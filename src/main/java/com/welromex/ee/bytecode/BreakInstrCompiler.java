package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.type.TypeHierarchy;

/**
 * BreakInstrCompiler
 */
public class BreakInstrCompiler extends ToPushCompiler {

    /**
     * Construct a compiler
     */
    public BreakInstrCompiler() {
    }

    /**
     * Compile the supplied expression to the target form
     *
     *
     * @param compiler The ByteCodeCompiler
     * @param expression Given expression being compiled
     * @throws com.welromex.ee.bytecode.util.CannotCompileException Potentially thrown from nested Generate methods
     */
    /*@NotNull*/
    public void compileToPush(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        BreakInstr instr = (BreakInstr) expression;

        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        // An empty label stack means there is no enclosing xsl:iterate within this generated
        // method to jump to, so compilation is refused.
        if (methodInfo.getXslIterateBreakLabelStack().isEmpty()) {
            throw new CannotCompileException("Nested xsl:break", true);
        }
        visitLineNumber(compiler, ga, expression);
        visitAnnotation(compiler, "BreakInstr-push");
        // The break is compiled as a plain jump to the innermost xsl:iterate's exit label.
        ga.goTo(methodInfo.getXslIterateBreakLabelStack().peek());
    }

}
