package com.welromex.ee.bytecode.util;

import org.objectweb.asm.Type;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The state of one method while byte code is generated for it: its generator, the variables
 * that hold the dynamic context and the current receiver, the pool of local variables, its
 * labels, and the labels that tail calls and xsl:break jump to.
 */
public class GeneratedMethodInfo {

    private final Generator generator;
    private final Deque<ContextVariable> contextVariables = new ArrayDeque<>();
    private final Deque<Integer> receiverVariables = new ArrayDeque<>();
    private final Map<Type, Deque<Integer>> freeLocals = new HashMap<>();
    private final Set<Integer> releasedLocals = new HashSet<>();
    private final Stack<LabelInfo> xslIterateBreakLabelStack = new Stack<>();
    private LabelInfo tailCallLabel;
    private final int savedLineNumber;

    /**
     * Create the state of a method.
     *
     * @param generator       the generator that writes the method
     * @param savedLineNumber the line number most recently recorded in the enclosing method, to
     *                        be restored when this method is finished
     */
    GeneratedMethodInfo(Generator generator, int savedLineNumber) {
        this.generator = generator;
        this.savedLineNumber = savedLineNumber;
    }

    Generator getGenerator() {
        return generator;
    }

    int getSavedLineNumber() {
        return savedLineNumber;
    }

    /**
     * Allocate a local variable, reusing one of the same class that has been released.
     *
     * @param theClass the class of the values the variable holds
     * @return the index of the variable, for the generator's loadLocal and storeLocal
     */
    public int allocateLocal(Class theClass) {
        Deque<Integer> free = freeLocals.get(Type.getType(theClass));
        if (free != null && !free.isEmpty()) {
            int local = free.pop();
            releasedLocals.remove(local);
            return local;
        }
        return generator.newLocal(theClass);
    }

    /**
     * Release a local variable, so that a later allocation of the same class may reuse it.
     * Releasing a variable twice has no further effect.
     *
     * @param local the index of the variable
     */
    public void releaseLocal(int local) {
        if (local < 0 || !releasedLocals.add(local)) {
            return;
        }
        freeLocals.computeIfAbsent(generator.getLocalType(local), t -> new ArrayDeque<>()).push(local);
    }

    /**
     * Create a label that is not yet placed.
     *
     * @param name the name of the label, shown when the generated code is traced
     * @return the label
     */
    public LabelInfo newLabel(String name) {
        LabelInfo info = new LabelInfo();
        info.name = name;
        info.theLabel = new NamedLabel();
        info.theLabel.setName(name);
        return info;
    }

    /**
     * Place a label at the current position of the generated code.
     *
     * @param label the label, which must not have been placed before
     */
    public void placeLabel(LabelInfo label) {
        if (label.isMarked) {
            throw new IllegalStateException("Label " + label.name + " is placed twice");
        }
        label.isMarked = true;
        generator.mark(label.theLabel);
    }

    /**
     * Create a label and place it at the current position.
     *
     * @param name the name of the label
     * @return the label
     */
    public LabelInfo placeNewLabel(String name) {
        LabelInfo label = newLabel(name);
        placeLabel(label);
        return label;
    }

    /**
     * Make a variable the one that holds the dynamic context from here on, until it is popped.
     *
     * @param slot       the argument index or local variable that holds the context
     * @param isArgument true if slot is an argument index of the method, false if it is a local
     *                   variable
     */
    public void pushContextVariableInfo(int slot, boolean isArgument) {
        contextVariables.push(new ContextVariable(slot, isArgument));
    }

    /**
     * Go back to the variable that held the dynamic context before the last push.
     */
    public void popContextVariableInfo() {
        contextVariables.pop();
    }

    /**
     * Generate code to load the current dynamic context.
     */
    void loadContext() {
        ContextVariable c = contextVariables.peek();
        if (c == null) {
            throw new IllegalStateException("No dynamic context is available in this method");
        }
        if (c.isArgument) {
            generator.loadArg(c.slot);
        } else {
            generator.loadLocal(c.slot);
        }
    }

    /**
     * Generate code that stores the dynamic context on top of the stack in the current context
     * variable.
     */
    void storeContext() {
        ContextVariable c = contextVariables.peek();
        if (c == null) {
            throw new IllegalStateException("No dynamic context variable in this method");
        }
        if (c.isArgument) {
            generator.storeArg(c.slot);
        } else {
            generator.storeLocal(c.slot);
        }
    }

    /**
     * Ask whether the method has no dynamic context, as in a compiled validator of a type.
     *
     * @return true if no variable holds a dynamic context
     */
    boolean hasNoContext() {
        return contextVariables.isEmpty();
    }

    /**
     * Generate code that stores the value on top of the stack as the current receiver.
     */
    void pushReceiver() {
        int local = generator.newLocal(net.sf.saxon.event.Receiver.class);
        generator.storeLocal(local);
        receiverVariables.push(local);
    }

    /**
     * Go back to the receiver that was current before the last push.
     */
    void popReceiver() {
        receiverVariables.pop();
    }

    /**
     * Ask whether a receiver has been pushed in this method, so that the current receiver is not
     * the receiver of the dynamic context.
     *
     * @return true if a pushed receiver is current
     */
    boolean hasPushedReceiver() {
        return !receiverVariables.isEmpty();
    }

    /**
     * Generate code to load the current receiver.
     *
     * @return false if no receiver was pushed in this method, so that the receiver of the dynamic
     * context is the current one
     */
    boolean loadReceiver() {
        Integer local = receiverVariables.peek();
        if (local == null) {
            return false;
        }
        generator.loadLocal(local);
        return true;
    }

    /**
     * Get the label to which a recursive tail call jumps.
     *
     * @return the label at the start of the function body, or null if the body has none
     */
    public LabelInfo getTailCallLabel() {
        return tailCallLabel;
    }

    /**
     * Set the label to which a recursive tail call jumps.
     *
     * @param label the label at the start of the function body
     */
    public void setTailCallLabel(LabelInfo label) {
        tailCallLabel = label;
    }

    /**
     * Get the labels to which xsl:break jumps, innermost xsl:iterate last.
     *
     * @return the stack of labels; empty when no xsl:iterate is compiled in this method
     */
    public Stack<LabelInfo> getXslIterateBreakLabelStack() {
        return xslIterateBreakLabelStack;
    }

    private static class ContextVariable {
        final int slot;
        final boolean isArgument;

        ContextVariable(int slot, boolean isArgument) {
            this.slot = slot;
            this.isArgument = isArgument;
        }
    }
}
