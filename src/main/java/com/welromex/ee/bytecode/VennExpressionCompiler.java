/*
 * Generates bytecode that yields an iterator over the union, intersection or difference of two
 * node sequences. Each operand is compiled to an iterator and kept in a fresh local. An operand
 * not statically known to be an ordered node set is wrapped in a DocumentOrderIterator that uses
 * the global order comparer. The operator then picks which enumeration class is built over the two
 * locals with that same comparer, and the one new iterator is left on the operand stack as the
 * result.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.DifferenceEnumeration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.IntersectionEnumeration;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.UnionEnumeration;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.GlobalOrderComparer;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.om.SequenceIterator;

/**
 * This class provides bytecode compilation support for the VennExpression. This is
 * union, intersections and difference operators that operate on node sequences.
 */
public class VennExpressionCompiler extends ToIteratorCompiler {

    /**
     * Return an iterator over the sequence of this expression.
     *
     * @param compiler The current compiler service.
     * @param expression The Venn expression
     * @throws CannotCompileException Thrown if the subclass decides that the expression cannot 
     * be compiled.
     */
    @Override
    public void compileToIterator(
            CompilerService compiler,
            Expression expression)
                throws CannotCompileException {
        VennExpression expr = (VennExpression)expression;
        
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();

        Expression operand0 = expr.getLhsExpression();
        Expression operand1 = expr.getRhsExpression();
        int operator = expr.getOperator();

        // The emitted code leaves the left operand's iterator on the stack. Storing it in a local
        // clears the stack for the right operand and lets the constructors below reload it in the
        // order they need.
        compiler.compileToIterator(operand0);
        int iter0Var = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iter0Var);

        // Sorting is skipped when the operand already has ORDERED_NODESET, so both inputs reach
        // the enumeration in document order.
        if (!operand0.hasSpecialProperty(StaticProperty.ORDERED_NODESET)) {
            // (1st parameter is the expected iterator, second is the comparer)
            ga.newInstance(Type.getType(DocumentOrderIterator.class));
            // The JVM construction pattern: new leaves an uninitialised reference, and dup keeps
            // one copy after invokeConstructor uses up the other along with the iterator and
            // comparer arguments.
            ga.dup();
            ga.loadLocal(iter0Var);
            ga.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            ga.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
            // The sorted wrapper replaces the raw iterator in the same local, so later loads see
            // the ordered one.
            ga.storeLocal(iter0Var);
        }

        compiler.compileToIterator(operand1);
        int iter1Var = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iter1Var);

        // TODO: merge the preceding into a function
        if (!operand1.hasSpecialProperty(StaticProperty.ORDERED_NODESET)) {
            ga.newInstance(Type.getType(DocumentOrderIterator.class));
            ga.dup();
            ga.loadLocal(iter1Var);
            ga.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
            ga.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
            ga.storeLocal(iter1Var);
        }

        // Each case follows one shape: new, dup, left iterator, right iterator, comparer,
        // constructor, which leaves exactly one SequenceIterator on the stack. The left operand
        // goes first, and this matters for except, which keeps left nodes that are absent from the
        // right.
        switch (operator) {

            case Token.INTERSECT:
                ga.newInstance(Type.getType(IntersectionEnumeration.class));
                ga.dup();
                ga.loadLocal(iter0Var);
                ga.loadLocal(iter1Var);
                ga.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                ga.invokeConstructor(IntersectionEnumeration.class, 
                        SequenceIterator.class, SequenceIterator.class, ItemOrderComparer.class);
                break;

            case Token.UNION:
                ga.newInstance(Type.getType(UnionEnumeration.class));
                ga.dup();
                ga.loadLocal(iter0Var);
                ga.loadLocal(iter1Var);
                ga.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                ga.invokeConstructor(UnionEnumeration.class, 
                        SequenceIterator.class, SequenceIterator.class, ItemOrderComparer.class);
                break;

            case Token.EXCEPT:
                ga.newInstance(Type.getType(DifferenceEnumeration.class));
                ga.dup();
                ga.loadLocal(iter0Var);
                ga.loadLocal(iter1Var);
                ga.invokeStaticMethod(GlobalOrderComparer.class, "getInstance");
                ga.invokeConstructor(DifferenceEnumeration.class, 
                        SequenceIterator.class, SequenceIterator.class, ItemOrderComparer.class);
                break;

            default:
                // An unrecognised operator compiles to code that throws a preallocated
                // UnsupportedOperationException at run time, rather than failing at compile time.
                allocateStatic(compiler, new UnsupportedOperationException("Unknown operator in Venn Expression"));
                ga.throwException();
                methodInfo.releaseLocal(iter0Var);
                methodInfo.releaseLocal(iter1Var);
                break;
        }
        
    }

    
}
