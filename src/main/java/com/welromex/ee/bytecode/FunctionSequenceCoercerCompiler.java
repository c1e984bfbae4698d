/*
 * Compiles the coercion of function items to a required function type, wrapping each item so that
 * calls on it follow that type. In iterator mode, the operand's iterator goes into an
 * ItemMappingIterator driven by a generated class whose mapItem calls CoercedFunction.coerce. In
 * item mode, the wrapping is emitted inline. The generated class is cached against the expression,
 * so it is built once and instantiated afresh at each evaluation.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.map.CompiledItemMappingFunction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.MessageFromStack;
import com.welromex.functions.hof.CoercedFunction;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.UType;

public class FunctionSequenceCoercerCompiler extends ToIteratorCompiler {

    @Override
    public void compileToIterator(
                    CompilerService compiler,
                    Expression expression
                    ) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();

        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer) expression;

        Expression operand = functionCoercer.getBaseExpression();

        // Generate the ItemMappingFunction

        Class itemMappingFunction = compiler.getCompiledClass(expression);

        // The class is generated at most once per expression, and later compilations of the same
        // expression reuse it.
        if (itemMappingFunction == null) {
            itemMappingFunction = generateMappingFunction(compiler, functionCoercer);
            compiler.setCompiledClass(expression, itemMappingFunction);
        }

        ga.newInstance(ItemMappingIterator.class);
        ga.dup();
        compiler.compileToIterator(operand);

        // The class constant is instantiated reflectively at each evaluation, which relies on the
        // public no-argument constructor emitted in generateMappingFunction.
        allocateStatic(compiler, itemMappingFunction);
        ga.invokeInstanceMethod(Class.class, "newInstance");
        ga.checkCast(Type.getType(CompiledItemMappingFunction.class));

        // In Saxon's ItemMappingIterator, this boolean declares the mapping one-to-one, which
        // coercion keeps because each input item yields exactly one function.
        ga.push(true);
        ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);

    }


    @Override
    public void compileToItem(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();
        // Every path reaches this label with one value on the stack: null for an empty operand, or
        // the coerced function.
        LabelInfo end = mi.newLabel("endCoercer");

        FunctionSequenceCoercer functionCoercer = (FunctionSequenceCoercer) expression;

        Expression operand = functionCoercer.getBaseExpression();

        compiler.compileToItem(operand);
        ga.dup();
        // Null means the operand was empty, and the remaining copy of null is left as the result.
        ga.ifNull(end.label());
        ga.dup();
        LabelInfo isFunctionLab = mi.newLabel("isFunctionLab");
        ga.ifInstance(Function.class, isFunctionLab);

        // this is an "impossible" case - generate code to throw a type error if it arises

        allocateStatic(compiler, functionCoercer.getRole());
        // Trace for a non-function item X: role, X; after the next swap, role, type, X. getUType
        // turns X into its UType, and composeErrorMessage called on role leaves one message
        // string. MessageFromStack then takes that string as the text of the XPTY0004 error.
        ga.swap();
        allocateStatic(compiler, functionCoercer.getItemType());
        ga.swap();
        ga.invokeStaticMethod(UType.class, "getUType", Item.class);
        ga.invokeInstanceMethod(RoleDiagnostic.class, "composeErrorMessage", ItemType.class, UType.class);
        compiler.generateParameterizedDynamicError(MessageFromStack.getInstance(), "XPTY0004",
                                                                expression.getLocation(), true);
        ga.goTo(end);

        mi.placeLabel(isFunctionLab);

        ga.checkClass(Function.class);
        // Trace with function F and new instance C: C, F; dupX1 gives C, F, C; swap gives C, C, F;
        // the pushed type gives C, C, F, T. The constructor consumes all but the first C, which
        // becomes the result.
        ga.newInstance(CoercedFunction.class);
        ga.dupX1();
        ga.swap();
        allocateStatic(compiler, functionCoercer.getItemType());
        ga.invokeConstructor(CoercedFunction.class, Function.class, SpecificFunctionType.class);

        mi.placeLabel(end);
    }

    /**
     * Emits a subclass of CompiledItemMappingFunction with a public no-argument constructor and a
     * mapItem method. The name carries only a unique number, so repeated generations do not clash.
     */
    private Class<? extends CompiledItemMappingFunction> generateMappingFunction(
            CompilerService compiler,
            Expression expression) throws CannotCompileException
    {
        compiler.checkMaxClassesLimit();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;

        String className = "gen_CompiledItemMappingFunction_" + CompilerService.getUniqueNumber();

        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);

        // Set the source to the query/stylesheet/schema for debugging
        cv.visitSource(expression.getLocation().getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/map/CompiledItemMappingFunction",
            new String[0]);

        compiler.pushNewClassInfo(className, CompiledItemMappingFunction.class, cw);

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(CompiledItemMappingFunction.class), m);
        ga.returnValue();
        ga.endMethod();

        // public Item mapItem(Item)

        m = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);

        FunctionSequenceCoercer expr = (FunctionSequenceCoercer) expression;

        visitLineNumber(compiler, ga, expr);

        ga.loadArg(0);
        ga.checkCast(Type.getType(Function.class));
        // The statics are pushed in the order coerce takes them: required type after the function,
        // then the role.
        allocateStatic(compiler, expr.getItemType());
        allocateStatic(compiler, expr.getRole());
        ga.invokeStaticMethod(CoercedFunction.class, "coerce", Function.class, SpecificFunctionType.class,
                RoleDiagnostic.class);
        ga.returnValue();
        ga.endMethod();

        compiler.popCurrentMethodInfo();
        cv.visitEnd();

        verify(cw, "FunctionSequenceCoercer " + expr.getLocation().getLineNumber(), compiler.isDebugByteCode());

        // This unchecked cast holds because the emitted class declares CompiledItemMappingFunction
        // as its superclass.
        return (Class<? extends CompiledItemMappingFunction>) compiler.makeClass(cw, className);

    }


}
