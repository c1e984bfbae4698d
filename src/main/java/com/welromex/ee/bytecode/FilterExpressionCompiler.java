package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.iter.CompiledFilterIterator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Compiles a filter expression E[P] whose predicate is not positional: P is never numeric, so an
 * item of E is kept when the effective boolean value of P, with that item as the context item
 * (and its position and size), is true. The predicate is compiled into the matches() method of
 * a generated {@link CompiledFilterIterator}. Positional filters are not handled here.
 */
public class FilterExpressionCompiler extends ToIteratorCompiler {

    /**
     * Ask whether a filter expression can be compiled by this compiler.
     *
     * @param filter the filter expression
     * @param th     the type hierarchy
     * @return true if the predicate is not positional and its type excludes numeric values
     */
    public static boolean isCompilable(FilterExpression filter, TypeHierarchy th) {
        // relationship value 4: the types are disjoint
        return !filter.isFilterIsPositional() &&
                th.relationship(filter.getFilter().getItemType(), NumericType.getInstance()) == 4;
    }

    @Override
    public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
        FilterExpression filter = (FilterExpression) expression;
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "FilterExpression-Itr");
        visitLineNumber(compiler, ga, expression);
        Class iteratorClass = compiler.getCompiledClass(filter);
        if (iteratorClass == null) {
            iteratorClass = generateFilterIterator(compiler, filter);
            compiler.setCompiledClass(filter, iteratorClass);
        }
        // A new iterator for each evaluation, since it holds the state of the iteration
        allocateStatic(compiler, iteratorClass);
        ga.invokeInstanceMethod(Class.class, "newInstance");
        ga.checkClass(CompiledFilterIterator.class);
        ga.dup();
        compiler.compileToIterator(filter.getSelectExpression());
        compiler.generateGetContext();
        ga.invokeInstanceMethod(CompiledFilterIterator.class, "setSequence", SequenceIterator.class, XPathContext.class);
    }

    private static Class generateFilterIterator(CompilerService compiler, FilterExpression filter)
            throws CannotCompileException {
        compiler.checkMaxClassesLimit();
        String className = "gen_CompiledFilterIterator_line" + Math.max(0, filter.getLocation().getLineNumber()) +
                "_" + CompilerService.getUniqueNumber();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = compiler.startClass(cw, className, CompiledFilterIterator.class,
                                              filter.getLocation().getSystemId());

        Generator ga = new Generator(Opcodes.ACC_PROTECTED, Method.getMethod("boolean matches()"), true, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);
        visitLineNumber(compiler, ga, filter);
        ga.loadThis();
        ga.getField(Type.getType(CompiledFilterIterator.class), "filterContext", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);
        compiler.compileToBoolean(filter.getFilter());
        ga.returnValue();
        ga.endMethod();
        compiler.popCurrentMethodInfo();

        return compiler.finishClass(cv, cw, className, "Filter at line " + filter.getLocation().getLineNumber());
    }
}
