package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledAxisMappingFunction;
import com.welromex.ee.bytecode.map.CompiledContextMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;

/**
 * Compiles a path expression E1/E2. Each item of E1 becomes the context item, with its position
 * and size, for an evaluation of E2, and the results are concatenated, as the interpreter does
 * (document order, where needed, is restored by an enclosing DocumentSorter). E2 is compiled to
 * a generated {@link CompiledContextMappingFunction}; when E2 is an axis step and E1 delivers
 * only nodes, E2 needs no focus but the node, and is compiled to a generated
 * {@link CompiledAxisMappingFunction} instead.
 */
public class SlashExpressionCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        SlashExpression path = (SlashExpression) expression;
        Expression start = path.getStart();
        Expression step = path.getStep();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitAnnotation(compiler, "SlashExpression-Itr");
        visitLineNumber(compiler, ga, expression);

        compiler.compileToIterator(start);
        int startVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(startVar);

        if (step instanceof AxisExpression &&
                compiler.getConfiguration().getTypeHierarchy().isSubType(start.getItemType(), AnyNodeTest.getInstance())) {
            CompiledAxisMappingFunction function = generateAxisMappingFunction(compiler, (AxisExpression) step);
            ga.newInstance(MappingIterator.class);
            ga.dup();
            ga.loadLocal(startVar);
            allocateStatic(compiler, function);
            ga.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
        } else {
            CompiledContextMappingFunction function = generateMappingFunction(compiler, step);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "newMinorContext");
            int contextVar = methodInfo.allocateLocal(XPathContextMinor.class);
            ga.storeLocal(contextVar);
            ga.loadLocal(contextVar);
            ga.loadLocal(startVar);
            ga.invokeInstanceMethod(XPathContext.class, "trackFocus", SequenceIterator.class);
            ga.pop();
            ga.newInstance(ContextMappingIterator.class);
            ga.dup();
            allocateStatic(compiler, function);
            ga.loadLocal(contextVar);
            ga.invokeConstructor(ContextMappingIterator.class, ContextMappingFunction.class, XPathContext.class);
            methodInfo.releaseLocal(contextVar);
        }
        methodInfo.releaseLocal(startVar);
    }

    /**
     * Generate a mapping function that evaluates an expression, as an iterator, with the context
     * it is given: map(context) returns what the expression's iterate(context) returns.
     *
     * @param compiler   the compiler service
     * @param expression the expression
     * @return an instance of the generated class
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public static CompiledContextMappingFunction generateMappingFunction(CompilerService compiler, Expression expression)
            throws CannotCompileException {
        Class c = compiler.getCompiledClass(expression);
        if (c == null) {
            String className = "gen_CompiledContextMappingFunction_line" +
                    Math.max(0, expression.getLocation().getLineNumber()) + "_" + CompilerService.getUniqueNumber();
            compiler.checkMaxClassesLimit();
            ClassWriter cw = new ClassWriter(compiler.getFlags());
            ClassVisitor cv = compiler.startClass(cw, className, CompiledContextMappingFunction.class,
                                                  expression.getLocation().getSystemId());
            Generator ga = new Generator(Opcodes.ACC_PUBLIC,
                                         Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.expr.XPathContext)"),
                                         true, cv);
            compiler.pushNewMethodInfo(ga, true, 0);
            visitLineNumber(compiler, ga, expression);
            compiler.compileToIterator(expression);
            ga.returnValue();
            ga.endMethod();
            compiler.popCurrentMethodInfo();
            c = compiler.finishClass(cv, cw, className,
                                     "Mapping function at line " + expression.getLocation().getLineNumber());
            compiler.setCompiledClass(expression, c);
        }
        return (CompiledContextMappingFunction) newInstance(c, expression);
    }

    /**
     * Generate a mapping function that applies an axis step to the node it is given.
     */
    private static CompiledAxisMappingFunction generateAxisMappingFunction(CompilerService compiler, AxisExpression step)
            throws CannotCompileException {
        Class c = compiler.getCompiledClass(step);
        if (c == null) {
            String className = "gen_CompiledAxisMappingFunction_line" +
                    Math.max(0, step.getLocation().getLineNumber()) + "_" + CompilerService.getUniqueNumber();
            compiler.checkMaxClassesLimit();
            ClassWriter cw = new ClassWriter(compiler.getFlags());
            ClassVisitor cv = compiler.startClass(cw, className, CompiledAxisMappingFunction.class,
                                                  step.getLocation().getSystemId());
            Generator ga = new Generator(Opcodes.ACC_PUBLIC,
                                         Method.getMethod("net.sf.saxon.tree.iter.AxisIterator map(net.sf.saxon.om.NodeInfo)"),
                                         true, cv);
            compiler.pushNewMethodInfo(ga, false, -1);
            visitLineNumber(compiler, ga, step);
            ga.loadArg(0);
            AxisExpressionCompiler.iterate(compiler, step.getAxis(), step.getNodeTest());
            ga.returnValue();
            ga.endMethod();
            compiler.popCurrentMethodInfo();
            c = compiler.finishClass(cv, cw, className,
                                     "Axis mapping function at line " + step.getLocation().getLineNumber());
            compiler.setCompiledClass(step, c);
        }
        return (CompiledAxisMappingFunction) newInstance(c, step);
    }

    private static Object newInstance(Class c, Expression expression) throws CannotCompileException {
        try {
            return c.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CannotCompileException(expression, e.toString());
        }
    }
}
