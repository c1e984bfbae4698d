/*
 * Generates bytecode that puts a sorter's operand into document order by constructing a
 * DocumentOrderIterator around the operand's compiled iterator, with the sorter's comparer
 * supplied as a static constant.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;
import org.objectweb.asm.Type;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.sort.DocumentOrderIterator;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.ItemOrderComparer;
import net.sf.saxon.om.SequenceIterator;

public class DocumentSorterCompiler extends ToIteratorCompiler {
    public DocumentSorterCompiler() {
    }
    public void compileToIterator(final CompilerService compiler, final Expression expression) throws CannotCompileException {
        Generator ga = compiler.getCurrentGenerator();
        visitAnnotation(compiler, "DocumentSorterCompiler");
        DocumentSorter docSorterExpr = (DocumentSorter)expression;

        ItemOrderComparer comparer = docSorterExpr.getComparer();
        Expression operand = docSorterExpr.getBaseExpression();
        // newInstance and dup leave two references; the operand iterator and the comparer are
        // pushed as arguments, and the constructor consumes one reference, leaving the initialised
        // DocumentOrderIterator as the result.
        ga.newInstance(Type.getType(DocumentOrderIterator.class));
        ga.dup();
        compiler.compileToIterator(operand);
        allocateStatic(compiler, comparer);
        ga.invokeConstructor(DocumentOrderIterator.class, SequenceIterator.class, ItemOrderComparer.class);
    }
}
