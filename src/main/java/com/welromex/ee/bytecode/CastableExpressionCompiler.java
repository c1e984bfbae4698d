/*
 * Generates bytecode that evaluates a "castable as" test and leaves a boolean on the operand
 * stack. compileToBoolean loops over the operand's iterator, atomizes nodes when the static type
 * allows them, and counts the resulting atomic values. It ends with false as soon as the count
 * passes one or a value fails the test. compileIsCastable emits that per-value test: it reads the
 * current value from the local slot the loop passes in and leaves a 0 or 1 int for the loop to
 * branch on. The static checks on the operand's type decide at compile time which parts of the
 * loop body are generated.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

public class CastableExpressionCompiler extends ToBooleanCompiler {

    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {

        CastableExpression castableExpr = (CastableExpression) expression;
        Expression operand = castableExpr.getBaseExpression();
        Configuration config = compiler.getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();

        ItemType itemType = operand.getItemType();

        // The node branch and the atomic branch of the loop body are generated only when these
        // flags are set. A relationship result of 4 leaves the matching branch out entirely.
        boolean maybeNode = th.relationship(itemType, AnyNodeTest.getInstance()) != 4;
        boolean maybeAtomic = th.relationship(itemType, BuiltInAtomicType.ANY_ATOMIC) != 4;

        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "CastableExpression-boolean");

        // Every path that finishes the test arrives at end with exactly one boolean on the stack.
        // done is reached only when the iterator is exhausted without an early false.
        LabelInfo end = methodInfo.newLabel("endCastable");
        LabelInfo done = methodInfo.newLabel("doneCastable");
        LabelInfo zeroLab = methodInfo.newLabel("zeroLab");
        LabelInfo notNull = methodInfo.newLabel("notNullCastable");
        LabelInfo notInstance = methodInfo.newLabel("notInstanceCastable");
        LabelInfo notGTLab = methodInfo.newLabel("GTLab");
        LabelInfo GTLab2 = methodInfo.newLabel("GTLab2");
        compiler.compileToIterator(operand);
        int itrVar = methodInfo.allocateLocal(SequenceIterator.class);
        generator.storeLocal(itrVar);

        generator.push(0);
        // Counts atomic values rather than items: a node adds every value it atomizes to, so a
        // single node can push the count past one.
        int countVar = generator.newLocal(Type.INT_TYPE);
        generator.storeLocal(countVar);
        // One local holds each value in turn; compileIsCastable reads it through this slot number.
        int atomicVar = methodInfo.allocateLocal(AtomicValue.class);

        LabelInfo loop = methodInfo.placeNewLabel("loop");

        generator.loadLocal(itrVar);
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        generator.dup();
        // A null from next() means the iterator is exhausted. The duplicate is popped so that
        // nothing is left on the stack when control reaches done.
        generator.ifNonNull(notNull.label());
        generator.pop();
        generator.goTo(done);

        methodInfo.placeLabel(notNull);

        // At this point the item is on the stack. A node is atomized and the length of the result
        // is added to the count. For example, a count of 0 followed by a node that atomizes to two
        // values gives 2, and the result is false.
        if (maybeNode) {
            generator.dup();
            generator.instanceOf(Type.getType(NodeInfo.class));
            generator.ifZCmp(Opcodes.IFEQ, notInstance.label());
            generator.checkClass(NodeInfo.class);
            generator.invokeInstanceMethod(NodeInfo.class, "atomize");
            int atomizedValueVar = methodInfo.allocateLocal(AtomicSequence.class);
            generator.storeLocal(atomizedValueVar);

            generator.loadLocal(atomizedValueVar);
            generator.invokeInstanceMethod(AtomicSequence.class, "getLength");
            int lenVar = generator.newLocal(Type.INT_TYPE);
            generator.storeLocal(lenVar);

            generator.loadLocal(countVar);
            generator.loadLocal(lenVar);
            generator.math(Opcodes.IADD, Type.INT_TYPE);
            generator.storeLocal(countVar);

            // if count > 1 return false
            generator.loadLocal(countVar);
            generator.push(1);
            generator.ifICmp(Opcodes.IFLE, notGTLab.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(notGTLab);

            // if len == 0 continue outer loop
            generator.loadLocal(lenVar);
            // A node that atomizes to nothing adds 0 and tests nothing, so the loop moves on to
            // the next item.
            generator.ifZCmp(Opcodes.IFEQ, loop.label());

            generator.loadLocal(atomizedValueVar);
            generator.push(0);
            // Only item 0 is tested, because the check above has already proved that this node
            // yields exactly one value.
            generator.invokeInstanceMethod(AtomicSequence.class, "itemAt", int.class);
            generator.checkClass(AtomicValue.class);
            generator.storeLocal(atomicVar);

            compileIsCastable(compiler, castableExpr, atomicVar);

            // A nonzero result from compileIsCastable goes back for the next item; zero ends the
            // whole test with false.
            generator.ifZCmp(Opcodes.IFNE, loop.label());
            generator.push(false);
            generator.goTo(end);

            // Items that are not nodes jump here with the item still on the stack, so the atomic
            // branch below can take it.
            methodInfo.placeLabel(notInstance);
            methodInfo.releaseLocal(atomizedValueVar);
        }

        // When the static type rules out atomic values, the else branch pops the item and the loop
        // continues without testing it.
        if (maybeAtomic) {
            generator.checkClass(AtomicValue.class);
            generator.storeLocal(atomicVar);

            // if ++count > 1 return false
            generator.loadLocal(countVar);
            generator.push(1);
            generator.math(Opcodes.IADD, Type.INT_TYPE);
            generator.storeLocal(countVar);

            generator.loadLocal(countVar);
            generator.push(1);
            generator.ifICmp(Opcodes.IFLE, GTLab2.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(GTLab2);

            compileIsCastable(compiler, castableExpr, atomicVar);

            generator.ifZCmp(Opcodes.IFNE, loop.label());
            generator.push(false);
            generator.goTo(end);
        } else {
            generator.pop();
        }
        generator.goTo(loop);

        methodInfo.placeLabel(done);

        // allowsEmpty is decided at compile time. If empty input is allowed, an exhausted iterator
        // always gives true, since every value has already passed. If not, the count decides: 0
        // (empty input) gives false and 1 gives true.
        if (castableExpr.allowsEmpty()) {
            generator.push(true);
            methodInfo.placeLabel(end);
            return;
        } else {
            generator.loadLocal(countVar);
            generator.ifZCmp(Opcodes.IFEQ, zeroLab.label());
            generator.push(true);
            generator.goTo(end);
            methodInfo.placeLabel(zeroLab);
            generator.push(false);
            methodInfo.placeLabel(end);
        }

        methodInfo.releaseLocal(itrVar);
        methodInfo.releaseLocal(atomicVar);
    }

    /**
     * Leaves an int of 0 or 1 on the stack for the value stored in atomicVar. A converter known at
     * compile time is stored as a static constant and applied directly. Otherwise the converter is
     * looked up at run time from the configuration's conversion rules, using the value's primitive
     * type and the target type. The value counts as castable when convert returns anything other
     * than a ValidationFailure.
     */
    public void compileIsCastable(CompilerService compiler, CastableExpression castableExpr, int atomicVar) {
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        Generator generator = compiler.getCurrentGenerator();
        Converter converter = castableExpr.getConverter();
        LabelInfo end = methodInfo.newLabel("endCastable");
        LabelInfo notSuccessful = methodInfo.newLabel("notSuccessful");

        if (converter == null) {
            Configuration config = compiler.getConfiguration();
            ConversionRules conversionRules = config.getConversionRules();

            // The stack is built in order as the rules object, the value's primitive type and then
            // the target type, which matches the receiver and two arguments of getConverter.
            ExpressionCompiler.allocateStatic(compiler, conversionRules);
            generator.loadLocal(atomicVar);
            generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");

            allocateStatic(compiler, castableExpr.getTargetType());
            generator.invokeInstanceMethod(ConversionRules.class, "getConverter", AtomicType.class, AtomicType.class);
            int converterVar = methodInfo.allocateLocal(Converter.class);
            generator.storeLocal(converterVar);

            generator.loadLocal(converterVar);
            LabelInfo notNull1 = methodInfo.newLabel("notNull1");
            LabelInfo notLabel = methodInfo.newLabel("notLabel");
            // A null converter for this pair of types pushes false and skips the conversion.
            generator.ifNonNull(notNull1.label());
            generator.push(false);
            generator.goTo(end);
            methodInfo.placeLabel(notNull1);

            generator.loadLocal(converterVar);
            // An always-successful converter pushes true without calling convert on the value.
            generator.invokeInstanceMethod(Converter.class, "isAlwaysSuccessful");
            generator.ifZCmp(Opcodes.IFEQ, notSuccessful.label());
            generator.push(true);
            generator.goTo(end);
            methodInfo.placeLabel(notSuccessful);

            // Whether a namespace resolver is present is checked at compile time. The converter
            // returned by setNamespaceResolver replaces the one held in the local, so the later
            // convert call uses the returned object.
            if (castableExpr.getNamespaceResolver() != null) {
                generator.loadLocal(converterVar);
                allocateStatic(compiler, castableExpr.getNamespaceResolver());
                generator.invokeInstanceMethod(Converter.class, "setNamespaceResolver", NamespaceResolver.class);
                generator.storeLocal(converterVar);
            }

            generator.loadLocal(converterVar);
            // Both branches meet with a converter on the stack, ready for the shared convert call
            // below.
            methodInfo.releaseLocal(converterVar);
        } else {
            ExpressionCompiler.allocateStatic(compiler, converter);
        }

        generator.loadLocal(atomicVar);
        generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);

        // instanceOf gives 1 for a ValidationFailure, and not turns that into 0. So 1 means
        // castable, which matches the true pushed for always-successful converters.
        generator.instanceOf(Type.getType(ValidationFailure.class));
        generator.not();
        // All three outcomes meet here (no converter, always successful, converted), each leaving
        // one int on the stack.
        methodInfo.placeLabel(end);
    }
}
