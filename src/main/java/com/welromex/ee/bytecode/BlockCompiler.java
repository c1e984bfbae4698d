/*
 * Compiles a block (a sequence of child expressions) to bytecode in either of two forms. Push mode
 * compiles each child to push, in order. Iterator mode returns the empty iterator when there are
 * no children and hands off to the child when there is only one. For two or more children it
 * builds a CompiledBlockIterator subclass whose next() method is a state machine over the
 * children. That class is generated once per expression and cached, then instantiated and given
 * the context at run time. generateBlockIterator assembles the class from makeInitMethod and
 * makeNextMethod, verifies it and loads it.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.iter.CompiledBlockIterator;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.commons.TableSwitchGenerator;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.value.Cardinality;

public class BlockCompiler extends ToIteratorCompiler {

    /**
     * Construct a compiler
     */
    public BlockCompiler() {
    }

    @Override
     public void compileToPush(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        // generated code:
        // for each statement do {
        //     generate push for statement
        // }

        final Block block = (Block) expression;

        // Children are compiled in operand order, so pushed output keeps the block's order; an
        // empty block emits only the annotation.
        Operand[] children = block.getOperanda();
        visitAnnotation(compiler, "BlockCompiler-Push");
        for (Operand o : children) {
            compiler.compileToPush(o.getChildExpression());
        }

    }

    /**
     * <pre>
     *
     *  generated code:  blockIterator = new CompiledBlockIterator();
     *                   blockIterator.setContext(context);
     *
     *                   private CompiledBlockIterator makeBlockIterator() {
     *                      int state = 0;
     *                      private SequenceIterator currentIterator = null;
     *                      Item current = null;
     *                      while(true) {
     *                  	   if (current != null ) {
     *                  	     return current;
     *                  	   }
     *                  	   if (currentIterator != null ) {
     *                          current = currentIterator.next();
     *                          continue;
     *                  	   }
     *                  	   switch(state) {
     *                  	     case 0: {
     *                  	       // Code for first expression in a block
     *                  	       ...
     *                  	       state = 1;
     *                       	   if (cardinality(first expression) allows many) {
     *                  		         currentIterator = first expression.iterator();
     *                     		   } else {
     *                   		         return first expression;
     *                     		   }
     *                         }
     *                         case 1: {
     *                           // Code for second expression in a block
     *                           ...
     *                           state = 2;
     *                           if (cardinality(second expression) allows many) {
     *                  		       currentIterator = second expression.iterator();
     *                   		   } else {
     *                   		       current = second expression
     *                  		       return current;
     *                  		   }
     *                         }
     *                         default: {
     *                  	       return null;
     *                         }
     *  * </pre>
     */
    @Override
    public void compileToIterator(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        Operand[] children = ((Block)expression).getOperanda();
        visitAnnotation(compiler, "BlockCompiler-Itr");

        if (children.length==0) {
            // No children: the empty iterator is left on the operand stack as the result.
            ga.invokeStaticMethod(EmptyIterator.class, "getInstance");
        } else if (children.length==1) {
            // With a single child no state machine is needed; the child's own iterator is the
            // block's result.
            compiler.compileToIterator(children[0].getChildExpression());
        } else {
            // generate instance class: gen_CompiledBlockIterator_nn
            visitLineNumber(compiler, ga, expression);
            // The class is cached per expression, so compiling the same block again reuses the
            // generated class instead of generating another.
            Class blockIterator = compiler.getCompiledClass(expression);
            if (blockIterator == null) {
                blockIterator = generateBlockIterator(compiler, expression);
                compiler.setCompiledClass(expression, blockIterator);
            }
            allocateStatic(compiler, blockIterator);
            // newInstance consumes the Class reference on the stack and yields an Object, hence
            // the checkClass casts that follow.
            ga.invokeInstanceMethod(Class.class, "newInstance");
            // The instance goes into a local because it is needed twice: setContext consumes one
            // reference, and the reload at the end leaves the iterator as this expression's
            // result.
            int compiledBlockVar = methodInfo.allocateLocal(CompiledBlockIterator.class);
            ga.storeLocal(compiledBlockVar);
            ga.loadLocal(compiledBlockVar);
            ga.checkClass(CompiledBlockIterator.class);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(CompiledBlockIterator.class, "setContext", XPathContext.class);
            ga.loadLocal(compiledBlockVar);
            ga.checkClass(CompiledBlockIterator.class);
        }
    }

    /**
     * Generate BlockIterator subclass
     * @param compiler CompilerService
     * @param expression Given expression being compiled
     * @return Class for newly generated class
     * @throws com.welromex.ee.bytecode.util.CannotCompileException Potentially thrown from nested Generate methods
     */
    /*@NotNull*/
    private Class<? extends CompiledBlockIterator> generateBlockIterator(/*@NotNull*/ CompilerService compiler, /*@NotNull*/ Expression expression) throws CannotCompileException {
        // The class-count limit is checked before any bytecode is written.
        compiler.checkMaxClassesLimit();
        org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(compiler.getFlags());
        org.objectweb.asm.ClassVisitor cv = cw;
        // The unique number keeps names of block iterators generated for different blocks from
        // clashing.
        String className = "gen_CompiledBlockIterator_" + CompilerService.getUniqueNumber();
        cv = compiler.makeAnnotatedTraceClassVisitor(cv, className);
        cv.visitSource(expression.getLocation().getSystemId(), null);
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC, className, null,
                "com/welromex/ee/bytecode/iter/CompiledBlockIterator", new String[0]);

        // Registered before makeNextMethod, which compiles the child expressions while this class
        // is being built.
        compiler.pushNewClassInfo(className, CompiledBlockIterator.class, cw);

        makeInitMethod(cv);
        makeNextMethod( compiler, expression, cv );

        // The class is closed and verified before makeClass loads it.
        cv.visitEnd();
        verify(cw, "BlockIterator at line " + expression.getLocation().getLineNumber(),
                compiler.isDebugByteCode());

        @SuppressWarnings("unchecked") Class<CompiledBlockIterator> blockIteratorClass = compiler.makeClass(cw, className);
        return blockIteratorClass;
    }

    /**
     * Builds next(). It first drains currentIterator. When that is exhausted it clears it and
     * switches on the state field. Each case advances state, then either installs a new iterator
     * and loops or computes one item and returns it. State children.length returns null to end the
     * sequence. For 3 children the states are 0, 1, 2 and 3.
     */
    private void makeNextMethod(/*@NotNull*/ final CompilerService compiler, /*@NotNull*/ Expression expression, org.objectweb.asm.ClassVisitor cv) throws CannotCompileException {
        Operand[] children = ((Block)expression).getOperanda();
        // generate method next(). Generate code for when currentIterator is null

        final Method m = Method.getMethod("net.sf.saxon.om.Item next()");

        visitAnnotation(compiler, "BlockCompiler - next");

        final Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, true, cv);

        int contextVar = ga.newLocal(Type.getType(XPathContext.class));
        // currentVar holds the value next() returns; it is set to null before any path can reach
        // the end label.
        int currentVar = ga.newLocal(Item.class);
        compiler.pushNewMethodInfo(ga, false, contextVar);
        visitLineNumber(compiler, ga, expression);

        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        ga.loadThis();
        // The context field value is pushed for initNewMethod to use.
        ga.getField(Type.getType(CompiledBlockIterator.class), "context", Type.getType(XPathContext.class));

        compiler.initNewMethod(ga, true);

        ga.pushNull();
        ga.storeLocal(currentVar);

        final LabelInfo end = methodInfo.newLabel("endBlock");
        final LabelInfo next = methodInfo.newLabel("next");
        final LabelInfo nonNullItem  = methodInfo.newLabel("nonNullItem");
        final LabelInfo nonNullItr   = methodInfo.newLabel("nonNullItr");
        // Cases that install a new iterator jump back here so its first item is read in the same
        // call.
        final LabelInfo loop   = methodInfo.placeNewLabel("loop");

        ga.loadThis();
        ga.getField(Type.getType(CompiledBlockIterator.class), "currentIterator", Type.getType(SequenceIterator.class));

        // The copy lets the null test consume one reference; on the null path the spare is popped
        // before jumping to the switch.
        ga.dup();
        ga.ifNonNull(nonNullItr.label());
        ga.pop();
        ga.goTo(next);

        methodInfo.placeLabel(nonNullItr);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        // One copy of the item is kept in currentVar for the return, the other is tested.
        ga.dup();
        ga.storeLocal(currentVar);
        ga.ifNonNull(nonNullItem.label());
        // Set currentIterator = null
        ga.loadThis();
        ga.pushNull();
        ga.putField(Type.getType(CompiledBlockIterator.class), "currentIterator", Type.getType(SequenceIterator.class));
        ga.goTo(next);

        methodInfo.placeLabel(nonNullItem);
        // currentVar already holds the item, so control goes straight to the return.
        ga.goTo(end);

        // placeLabel(next)
        methodInfo.placeLabel(next);

        // generateCase cannot throw a checked exception, so failures are collected here and the
        // first is rethrown after the switch is built.
        final List<CannotCompileException> errors = new ArrayList<CannotCompileException>();
        TableSwitchGenerator tabSwitch = new TableSwitchGenerator(){
            public void generateCase(int key, Label end) {
                visitAnnotation(compiler, "BlockCompiler - caseStatement");

                // The extra final state yields null. State is not advanced here, so every later
                // call also returns null.
                if (key==children.length) {
                    visitAnnotation(compiler, "BlockCompiler - default");
                    ga.pushNull();
                    ga.storeLocal(currentVar);
                    ga.goTo(end);
                } else {
                    // set state to key+1
                    ga.loadThis();
                    // State is advanced before the child's code runs, so the following call
                    // resumes with the next child. With key 0, state becomes 1.
                    ga.push(key+1);
                    ga.putField(Type.getType(CompiledBlockIterator.class), "state", Type.INT_TYPE);
                    // if statement may return many items, return it as an iterator
                    if (Cardinality.allowsMany(children[key].getChildExpression().getCardinality())) {
                        try {
                            visitAnnotation(compiler, "BlockCompiler - caseStatement" + (key));
                            compiler.compileToIterator(children[key].getChildExpression());
                        } catch (CannotCompileException e) {
                            errors.add(e);
                            return;
                        }
                        ga.loadThis();
                        // swap puts this beneath the iterator, as putField requires. An empty
                        // iterator is cleared after the loop, and the switch moves on.
                        ga.swap();
                        ga.putField(Type.getType(CompiledBlockIterator.class), "currentIterator", Type.getType(SequenceIterator.class));
                        ga.goTo(loop);
                    } else {
                        // Assign to var "current" and generate item and return
                        try {
                            visitAnnotation(compiler, "BlockCompiler - caseStatement-asItem" + (key));
                            compiler.compileToItem(children[key].getChildExpression());
                        } catch (CannotCompileException e) {
                            errors.add(e);
                            return;
                        }
                        // An empty result from a child that allows zero items comes back as null.
                        // State was already advanced, so jumping to next tries the following child
                        // within the same call.
                        if (Cardinality.allowsZero(children[key].getChildExpression().getCardinality())) {
                            //  test if null, if so go back to next
                            ga.dup();
                            ga.storeLocal(currentVar);
                            ga.ifNull(next.label());
                        } else {
                            // A child that always yields one item needs no null test.
                            ga.storeLocal(currentVar);
                        }
                        ga.goTo(end);
                    }
                }
            }

            // An out-of-range state falls through to the end label with currentVar still null, so
            // next() returns null.
            public void generateDefault() {
            }
        };
        // States run from 0 to children.length inclusive; two children give {0, 1, 2}.
        int[] states = new int[children.length+1];
        for (int i=0;i<children.length+1;i++) {
            states[i] = i;
        }
        ga.loadThis();
        ga.getField(Type.getType(CompiledBlockIterator.class), "state", Type.INT_TYPE);
        ga.tableSwitch(states, tabSwitch);
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        methodInfo.placeLabel(end);

        ga.loadLocal(currentVar);
        ga.returnValue();

        try {
            // A failure in endMethod is printed to standard error and not rethrown;
            // popCurrentMethodInfo still runs.
            ga.endMethod();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("*** end method failed");
        }
        compiler.popCurrentMethodInfo();
    }

    /**
     * The generated constructor only calls the no-argument CompiledBlockIterator constructor,
     * which is what Class.newInstance invokes.
     */
    private void makeInitMethod(org.objectweb.asm.ClassVisitor cv) {
        final Method m = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, m, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(CompiledBlockIterator.class), m);
        ga.returnValue();
        ga.endMethod();
    }

}
