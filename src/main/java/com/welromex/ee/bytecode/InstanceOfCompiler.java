/*
 * Generates bytecode for an XPath instance-of test, leaving a primitive boolean on the stack.
 * Checks already proven by the static item type or cardinality are left out. A type test for the
 * generic kinds node, atomic and function uses a JVM instanceof; any other required type goes
 * through ItemType.matches with a type-hierarchy constant. An operand that may hold several items
 * is scanned with its iterator, which counts items and closes the iterator when the scan stops
 * early. An operand of at most one item is tested directly, and both paths end at the done label.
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
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.AnyFunctionType;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class InstanceOfCompiler extends ToBooleanCompiler {
    @Override
    public void compileToBoolean(CompilerService compiler, Expression expression) throws CannotCompileException {
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        InstanceOfExpression exp = (InstanceOfExpression) expression;
        Expression arg = exp.getBaseExpression();
        int requiredCardinality = exp.getRequiredCardinality();
        ItemType requiredType = exp.getRequiredItemType();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        visitAnnotation(compiler, "compileToBoolean(instanceOf())");
        boolean anyItem = requiredType == AnyItemType.getInstance();
        boolean anyNode = requiredType == AnyNodeTest.getInstance();
        boolean anyAtomic = requiredType == BuiltInAtomicType.ANY_ATOMIC;
        boolean anyFunction = requiredType == AnyFunctionType.getInstance();
        // specificType means the required type is none of the four singleton types compared above,
        // so a runtime test must call ItemType.matches.
        boolean specificType = !anyItem && !anyNode && !anyAtomic && !anyFunction;
        // When the static item type is a subtype of the required type, no runtime type test is
        // generated. Likewise, when the required cardinality subsumes the static one, no item
        // counting is generated.
        boolean itemTypeOK = th.isSubType(arg.getItemType(), requiredType);
        boolean cardinalityOK = Cardinality.subsumes(requiredCardinality, arg.getCardinality());

        int itemTypeVar = -1;
        int configVar = -1;
        // The required type is stored in a local once, before the operand is evaluated, so the
        // loop can reload it for each item.
        if (specificType && !itemTypeOK) {
            ExpressionCompiler.allocateStatic(compiler, requiredType);
            itemTypeVar =methodInfo.allocateLocal(ItemType.class);
            generator.storeLocal(itemTypeVar);
            compiler.generateGetContext();
            generator.invokeInstanceMethod(XPathContext.class, "getConfiguration");
            configVar = methodInfo.allocateLocal(Configuration.class);
            generator.storeLocal(configVar);
        }
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse"),
                 returnTrue = methodInfo.newLabel("returnTrue"),
                 testEmpty = methodInfo.newLabel("testEmpty"),
                 done = methodInfo.newLabel("doneInstOf");

        // The choice between scanning and the single-item test rests on the operand's static
        // cardinality, not on its runtime value.
        if (Cardinality.allowsMany(arg.getCardinality())) {
            LabelInfo  closeAndReturnFalse = methodInfo.newLabel("closeAndReturnFalse");
            compiler.compileToIterator(arg);

            int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
            generator.storeLocal(iterVar);
            visitLineNumber(compiler, generator, expression);

            int countVar = -1;
            // The counter starts at -1 so it is 0 after the first item. For a two-item sequence
            // tested against exactly-one, the second item makes it 1, which is greater than zero
            // and fails the test; an empty sequence leaves it at -1.
            if (!cardinalityOK) {
                countVar = generator.newLocal(Type.INT_TYPE);
                generator.push(-1);
                generator.storeLocal(countVar);
            }
            LabelInfo loop = methodInfo.placeNewLabel("loop");
            generator.loadLocal(iterVar);
            generator.invokeInstanceMethod(SequenceIterator.class, "next");
            // The item is duplicated so one copy feeds the null test and the other feeds the type
            // test.
            if (!itemTypeOK) {
                generator.dup();
            }
            generator.ifNull(testEmpty.label());
            if (!itemTypeOK) {
                if (anyNode) {
                    generator.instanceOf(Type.getType(NodeInfo.class));
                    generator.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                } else if (anyAtomic) {
                    generator.instanceOf(Type.getType(AtomicValue.class));
                    generator.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                } else if (anyFunction) {
                    generator.instanceOf(Type.getType(net.sf.saxon.om.Function.class));
                    generator.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                } else if (specificType) {
                    generator.loadLocal(itemTypeVar);
                    // swap puts the ItemType beneath the item, so matches is called on the type
                    // with the item as its first argument.
                    generator.swap();
                    allocateStatic(compiler, th);
                    generator.invokeInstanceMethod(net.sf.saxon.type.ItemType.class, "matches", Item.class, TypeHierarchy.class);
                    generator.ifZCmp(Opcodes.IFEQ, closeAndReturnFalse.label());
                }
            }

            if (!cardinalityOK) {
                generator.iinc(countVar, 1);
                // Only cardinalities that forbid more than one item need the early exit; for the
                // others the count still serves the empty test.
                if (!Cardinality.allowsMany(requiredCardinality)) {
                    generator.loadLocal(countVar);
                    generator.ifZCmp(Opcodes.IFGT, closeAndReturnFalse.label());
                }
            }
            generator.goTo(loop);

            methodInfo.placeLabel(testEmpty);

            // Reached when next() returns null; if the item was duplicated, the second null copy
            // is still on the stack.
            if (!itemTypeOK) {
                generator.pop();  // discard spare null value
            }

            // A count still at -1 means no item was seen, which fails only when the required
            // cardinality forbids zero items.
            if (!cardinalityOK && !Cardinality.allowsZero(requiredCardinality)) {
                generator.loadLocal(countVar);
                generator.ifZCmp(Opcodes.IFLT, returnFalse.label());
            }

            // returnTrue:
            methodInfo.placeLabel(returnTrue);
            generator.push(true);

            generator.goTo(done);

            // closeAndReturnFalse:
            methodInfo.placeLabel(closeAndReturnFalse);

            // Iteration stopped before the iterator was exhausted, so it is closed before falling
            // into returnFalse; the normal exhaustion path never reaches this.
            generator.loadLocal(iterVar);
            generator.invokeInstanceMethod(SequenceIterator.class, "close");

            // returnFalse:
            methodInfo.placeLabel(returnFalse);
            generator.push(false);

            // done:
            methodInfo.placeLabel(done);
            methodInfo.releaseLocal(iterVar);
        } else {
            // Here the operand has at most one item, delivered as the item itself, or null when
            // empty.
            compiler.compileToItem(arg);
            visitLineNumber(compiler, generator, expression);

            // empty argument: true only if the required cardinality allows zero
            if (Cardinality.allowsZero(arg.getCardinality())) {
                LabelInfo notNull = methodInfo.newLabel("notNullIO");
                generator.dup();
                generator.ifNonNull(notNull.label());
                generator.pop();
                // The result for an empty operand is fixed at compile time. For example, with
                // required cardinality zero-or-one the null jumps to returnTrue, and with
                // exactly-one it jumps to returnFalse.
                generator.goTo(Cardinality.allowsZero(requiredCardinality) ? returnTrue.label() : returnFalse.label());
                methodInfo.placeLabel(notNull);
            }

            // A statically proven type needs no test, so the item is just discarded.
            if (itemTypeOK) {
                generator.pop();
            } else if (anyNode) {
                generator.instanceOf(Type.getType(NodeInfo.class));
                generator.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            } else if (anyAtomic) {
                generator.instanceOf(Type.getType(AtomicValue.class));
                generator.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            } else if (anyFunction) {
                generator.instanceOf(Type.getType(net.sf.saxon.om.Function.class));
                generator.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            } else if (specificType) {
                generator.loadLocal(itemTypeVar);
                generator.swap();
                allocateStatic(compiler, th);
                generator.invokeInstanceMethod(net.sf.saxon.type.ItemType.class, "matches", Item.class, TypeHierarchy.class);

                generator.ifZCmp(Opcodes.IFEQ, returnFalse.label());
            }

            // returnTrue:
            methodInfo.placeLabel(returnTrue);
            generator.push(true);

            generator.goTo(done);
            // returnFalse:
            methodInfo.placeLabel(returnFalse);
            generator.push(false);

            methodInfo.placeLabel(done);

        }

        methodInfo.releaseLocal(itemTypeVar);
        methodInfo.releaseLocal(configVar);
    }
}
