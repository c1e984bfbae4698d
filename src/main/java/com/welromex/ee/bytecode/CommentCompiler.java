/*
 * Supplies the comment-specific steps called from the shared node-constructor code. checkContent
 * converts the computed content on the stack to a string and checks it under XSLT or XQuery rules.
 * pushNode emits the Receiver call that writes the comment, taking the receiver and content
 * already on the stack.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.Generator;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.expr.parser.ExplicitLocation;
import net.sf.saxon.expr.parser.Location;

/**
 * Compile a comment constructor
 */
public class CommentCompiler extends SimpleNodeConstructorCompiler {

    @Override
    public void checkContent(CompilerService compiler, Expression expression) {
        Comment comment = (Comment) expression;
        Generator generator = compiler.getCurrentGenerator();
        // The content value is turned into a String with toString. Which static check follows is
        // fixed at compile time by isXSLT, not decided at run time.
        generator.invokeInstanceMethod(Object.class, "toString");
        if (comment.isXSLT()) {
            generator.invokeStaticMethod(Comment.class, "checkContentXSLT", String.class);
        } else {
            generator.invokeStaticMethod(Comment.class, "checkContentXQuery", String.class);
        }
    }

    @Override
    protected void pushNode(CompilerService compiler, Expression expression) {
        Generator generator = compiler.getCurrentGenerator();
        // The location is pushed as a static constant and the properties as 0. Together with the
        // receiver and content already below them on the stack, these fill the comment(content,
        // location, properties) call.
        allocateStatic(compiler, ExplicitLocation.UNKNOWN_LOCATION);

        // Arguments: content, location, properties
        generator.push(0);
        generator.invokeInstanceMethod(Receiver.class, "comment", CharSequence.class, Location.class, int.class);
    }
}
