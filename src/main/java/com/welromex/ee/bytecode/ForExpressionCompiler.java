package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.iter.OneToOneMappingIterator;
import com.welromex.ee.bytecode.map.ForItemMappingAction;
import com.welromex.ee.bytecode.map.ForSequenceMappingAction;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.LoopBodyGenerator;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.ItemMappingFunction;
import net.sf.saxon.expr.ItemMappingIterator;
import net.sf.saxon.expr.MappingFunction;
import net.sf.saxon.expr.MappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

/**
 * Compiler for for expressions. In iterator mode, a generated mapping action class is used
 * with a general purpose mapping iterator, except when the input sequence is known at compile
 * time to contain at most one item.
 */
public class ForExpressionCompiler extends ToIteratorCompiler {
    /**
     * Generates an inline loop: the input iterator is pulled one item at a time, each item is
     * bound to the range variable's slot, and the action is pushed for it before the next item is
     * read.
     */
    @Override
    public void compileToPush(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {

        Expression sequence = ((ForExpression)expression).getSequence();
        Expression action = ((ForExpression)expression).getAction();
        int slotNum = ((ForExpression)expression).getLocalSlotNumber();

        visitAnnotation(compiler, "ForExpression-push");

        compiler.compileToIterator(sequence);
        compiler.generateLoop(new LoopBodyGenerator() {
            @Override
            public void generateLoopBody(CompilerService info) throws CannotCompileException {
                Generator ga = info.getCurrentGenerator();
                info.generateGetContext();
                // The swap pairs turn [item, context] into [context, slot, item], the argument
                // order setLocalVariable(int, Sequence) expects.
                ga.swap();
                ga.push(slotNum);
                ga.swap();
                ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
                info.compileToPush(action);
            }
        });
    }

    @Override
    public void compileToIterator(
            CompilerService compiler,
            Expression expression) throws CannotCompileException {

        Expression sequence = ((ForExpression)expression).getSequence();
        Expression action = ((ForExpression)expression).getAction();

        visitAnnotation(compiler, "Forexpression-itr");

        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        int localSlotNum = ((ForExpression)expression).getLocalSlotNumber();

        // Chooses among three strategies: at most one input item is compiled inline, an action
        // that may return many items uses MappingIterator, and an action returning at most one
        // item uses ItemMappingIterator.
        if (!Cardinality.allowsMany(sequence.getCardinality())) {
            // for $x in A return B ===> A/(let $x := . return B)
            compiler.compileToItem(sequence);

            // The item is kept on the stack after the null test so that it can be bound to the
            // variable; an empty input leaves null, which is popped at nullLabel.
            ga.dup();
            LabelInfo nullLabel = methodInfo.newLabel("nullLabel");
            LabelInfo endLabel = methodInfo.newLabel("endLabel");

            ga.ifNull(nullLabel.label());
            compiler.generateGetContext();
            ga.swap();
            int slotNumber = ((ForExpression)expression).getLocalSlotNumber();
            ga.push(slotNumber);
            ga.swap();
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
            compiler.compileToIterator(action);
            ga.goTo(endLabel);

            methodInfo.placeLabel(nullLabel);
            ga.pop();

            // An empty input yields the shared empty iterator, so both branches leave exactly one
            // SequenceIterator on the stack.
            allocateStatic(compiler, EmptyIterator.emptyIterator());

            methodInfo.placeLabel(endLabel);
        } else if (Cardinality.allowsMany(action.getCardinality())) {

            ga.newInstance(MappingIterator.class);
            ga.dup();
            compiler.compileToIterator(sequence);
            // The mapping class is generated once per expression and cached, so recompiling the
            // same expression reuses the class instead of generating another.
            Class mappingActionClass = compiler.getCompiledClass(expression);
            if (mappingActionClass == null) {
                mappingActionClass = generateSequenceMappingAction(
                        compiler, (ForExpression) expression, action, localSlotNum
                );
                compiler.setCompiledClass(expression, mappingActionClass);
            }
            allocateStatic(compiler, mappingActionClass);
            // A fresh mapping action is created each time the iterator is built, because each
            // instance carries its own dynamic context set just below.
            ga.invokeInstanceMethod(Class.class, "newInstance");
            ga.checkClass(ForSequenceMappingAction.class);
            // The duplicate keeps the action on the stack as the constructor's MappingFunction
            // argument after setContext consumes one reference.
            ga.dup();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(ForSequenceMappingAction.class, "setContext", XPathContext.class);
            ga.invokeConstructor(MappingIterator.class, SequenceIterator.class, MappingFunction.class);
        } else if (!Cardinality.allowsZero(action.getCardinality())) {
            // Exactly one item for each input item: the generated iterator keeps the lookahead
            // and last position of the input
            Class iteratorClass = compiler.getCompiledClass(expression);
            if (iteratorClass == null) {
                iteratorClass = generateOneToOneMappingIterator(compiler, expression, action, localSlotNum);
                compiler.setCompiledClass(expression, iteratorClass);
            }
            allocateStatic(compiler, iteratorClass);
            ga.invokeInstanceMethod(Class.class, "newInstance");
            ga.checkClass(OneToOneMappingIterator.class);
            ga.dup();
            compiler.compileToIterator(sequence);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(OneToOneMappingIterator.class, "setSequence", SequenceIterator.class, XPathContext.class);
        } else {
            ga.newInstance(ItemMappingIterator.class);
            ga.dup();
            compiler.compileToIterator(sequence);
            Class mappingActionClass = compiler.getCompiledClass(expression);
            if (mappingActionClass == null) {
                mappingActionClass = generateItemMappingAction(
                        compiler, (ForExpression) expression, action, localSlotNum
                );
                compiler.setCompiledClass(expression, mappingActionClass);
            }
            allocateStatic(compiler, mappingActionClass);
            ga.invokeInstanceMethod(Class.class, "newInstance");
            ga.checkClass(ForItemMappingAction.class);
            ga.dup();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(ForItemMappingAction.class, "setContext", XPathContext.class);
            // The flag is true only when the action cannot return empty, telling the iterator that
            // a null result from mapItem never needs to be skipped.
            ga.push(!Cardinality.allowsZero(action.getCardinality()));
            ga.invokeConstructor(ItemMappingIterator.class, SequenceIterator.class, ItemMappingFunction.class, boolean.class);
        }
    }

    /**
     * Create a class that implements the action of the "for" expression, and returns an
     * iterator over the result of the action.
     * @param compiler The compiler
     * @param expression the "for" expression being compiled
     * @param action the action ("return") expression
     * @param slotNumber the slot number for the variable bound in the for expression
     * @return a class implementing the action. This class will extend
     * {@link ForSequenceMappingAction}
     * @throws CannotCompileException if one of the subexpressions cannot be compiled
     */

    public static Class generateSequenceMappingAction(CompilerService compiler,
                                                       ForExpression expression,
                                                       Expression action,
                                                       int slotNumber) throws CannotCompileException {
        // Generates a subclass of ForSequenceMappingAction whose map method binds the supplied
        // item to the variable slot, then returns an iterator over the action evaluated in the
        // action's stored context.
        compiler.checkMaxClassesLimit();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;

        // The unique number keeps class names distinct when several for expressions share a line
        // number.
        String className = "gen_ForSequenceMappingAction_line" + expression.getLocation().getLineNumber() +
                "_" + CompilerService.getUniqueNumber();

        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);

        // Set the source to the query/stylesheet/schema for debugging
        cv.visitSource(expression.getLocation().getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/map/ForSequenceMappingAction", 
            new String[0]);

        compiler.pushNewClassInfo(className, ForSequenceMappingAction.class, cw);

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(ForSequenceMappingAction.class), m);
        ga.returnValue();
        ga.endMethod();

        // public SequenceIterator map(Item)
        m = Method.getMethod("net.sf.saxon.om.SequenceIterator map(net.sf.saxon.om.Item)");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);

        visitLineNumber(compiler, ga, expression);

        ga.loadThis();
        // The context field set by setContext becomes the generated method's context, and the
        // nested compiled action code reads it through contextVar.
        ga.getField(Type.getType(ForSequenceMappingAction.class), "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);

        ga.loadLocal(contextVar);
        ga.push(slotNumber);
        ga.loadArg(0);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        // Generate code for the expression

        compiler.compileToIterator(action);

        ga.returnValue();
        ga.endMethod();

        compiler.popCurrentMethodInfo();

        cv.visitEnd();

        // Bytecode is verified before loading, so that malformed generated code fails with a
        // message naming the source line.
        verify(cw, "For expression at line " + expression.getLocation().getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(cw, className);
    }


    /**
     * Create a class that implements the action of the "for" expression, and returns the
     * single item (or null) resulting from the action.
     *
     * @param compiler      The compiler
     * @param expression    the "for" expression being compiled
     * @param action        the action ("return") expression
     * @param slotNumber    the slot number for the variable bound in the for expression
     * @return a class implementing the action. This class will extend
     *         {@link ForItemMappingAction}
     * @throws CannotCompileException if one of the subexpressions cannot be compiled
     */

    private Class generateItemMappingAction(
            CompilerService compiler,
            ForExpression expression,
            Expression action,
            int slotNumber) throws CannotCompileException {
        // Like the sequence version, but mapItem returns a single item or null, for actions known
        // to produce at most one item.
        compiler.checkMaxClassesLimit();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = cw;

        int lineNumber = expression.getLocation().getLineNumber();
        // Non-positive line numbers are shown as 0 in the class name, so no minus sign appears in
        // it.
        String className = "gen_ForItemMappingAction_line" + (lineNumber > 0 ? lineNumber : 0) +
            "_" + CompilerService.getUniqueNumber();

        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);

        // Set the source to the query/stylesheet/schema for debugging
        cv.visitSource(expression.getLocation().getSystemId(), null);

        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null, "com/welromex/ee/bytecode/map/ForItemMappingAction",
            new String[0]);

        compiler.pushNewClassInfo(className, ForItemMappingAction.class, cw);

        Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(ForItemMappingAction.class), m);
        ga.returnValue();
        ga.endMethod();

        // public Item mapItem(Item)
        m = Method.getMethod("net.sf.saxon.om.Item mapItem(net.sf.saxon.om.Item)");
        ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        visitLineNumber(compiler, ga, expression);

        LabelInfo itemNotNull = methodInfo.newLabel("itemNotNull");
        ga.loadArg(0);
        ga.ifNonNull(itemNotNull.label());
        // This null check and the messages after it are diagnostic output only; a null argument
        // still goes on to be bound to the variable.
        ga.showMessage(compiler, "Item is null");
        methodInfo.placeLabel(itemNotNull);
        ga.showObjectVariable(compiler, "itemArg", 0);

        ga.loadThis();
        ga.getField(Type.getType(ForItemMappingAction.class), "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);

        ga.loadLocal(contextVar);
        ga.push(slotNumber);
        ga.loadArg(0);
        ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);

        // Generate code for the expression

        compiler.compileToItem(action);
        ga.showMessage(compiler, "Returning");

        ga.returnValue();
        ga.endMethod();

        compiler.popCurrentMethodInfo();

        cv.visitEnd();

        verify(cw, "For expression at line " + expression.getLocation().getLineNumber(), compiler.isDebugByteCode());

        return compiler.makeClass(cw, className);
    }

    /**
     * Create a subclass of {@link OneToOneMappingIterator} whose map method binds the item to the
     * variable of a "for" expression, if there is one, and returns the single item of the action,
     * evaluated in the context given to the iterator.
     *
     * @param compiler   the compiler
     * @param expression the expression being compiled
     * @param action     the action expression, whose cardinality is exactly one
     * @param slotNumber the slot number for the variable bound in the for expression, or -1 if
     *                   the action takes the item as the context item of the iterator's context
     * @return the generated class
     * @throws CannotCompileException if the action cannot be compiled
     */
    public static Class generateOneToOneMappingIterator(CompilerService compiler, Expression expression,
                                                        Expression action, int slotNumber)
            throws CannotCompileException {
        compiler.checkMaxClassesLimit();
        int lineNumber = expression.getLocation().getLineNumber();
        String className = "gen_OneToOneMappingIterator_line" + Math.max(0, lineNumber) +
                "_" + CompilerService.getUniqueNumber();
        ClassWriter cw = new ClassWriter(compiler.getFlags());
        ClassVisitor cv = compiler.startClass(cw, className, OneToOneMappingIterator.class,
                                              expression.getLocation().getSystemId());
        Generator ga = new Generator(Opcodes.ACC_PROTECTED,
                                     Method.getMethod("net.sf.saxon.om.Item map(net.sf.saxon.om.Item)"), true, cv);
        int contextVar = ga.newLocal(XPathContext.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);
        visitLineNumber(compiler, ga, expression);
        ga.loadThis();
        ga.getField(Type.getType(OneToOneMappingIterator.class), "context", Type.getType(XPathContext.class));
        compiler.initNewMethod(ga, false);
        if (slotNumber >= 0) {
            ga.loadLocal(contextVar);
            ga.push(slotNumber);
            ga.loadArg(0);
            ga.invokeInstanceMethod(XPathContext.class, "setLocalVariable", int.class, Sequence.class);
        }
        compiler.compileToItem(action);
        ga.returnValue();
        ga.endMethod();
        compiler.popCurrentMethodInfo();
        return compiler.finishClass(cv, cw, className, "Mapping at line " + lineNumber);
    }
}
