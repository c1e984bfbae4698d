/*
 * Strategies for the bytecode emitted when a value is empty: push an empty string, push null, or
 * pop pending stack values and jump to a label. The two constants are shared instances of the
 * first two strategies. Each generate call writes into the Generator it is given.
 */
package com.welromex.ee.bytecode.util;

import java.util.Stack;

public abstract class OnEmpty {

    public static final OnEmpty RETURN_EMPTY_STRING = new ReturnEmptyString();
    public static final OnEmpty RETURN_NULL = new ReturnNull();

    public abstract void generate(Generator ga);

    public static class ReturnEmptyString extends OnEmpty {
        @Override
        public void generate(Generator ga){
            ga.push("");
        }
    }

    public static class ReturnNull extends OnEmpty {
        @Override
        public void generate(Generator ga){
            ga.pushNull();
        }
    }

    public static class UnwindAndJump extends OnEmpty {
        LabelInfo label;
        Stack<Class> theUnwindStack;

        public UnwindAndJump(Stack<Class> unwindStack, LabelInfo label) {
            this.label = label;
            this.theUnwindStack = unwindStack;
        }

        public UnwindAndJump(LabelInfo label) {
            this.label = label;
            this.theUnwindStack = null;
        }

        @Override
        public void generate(Generator ga) {
            Stack<Class> u = this.theUnwindStack;
            if (u != null) {
                // Walks the unwind stack from its top entry down, popping each pending value; long
                // and double take two slots, so pop2 is used for them, while a null stack means
                // only the jump is emitted.
                for (int i = u.size()-1; i>=0; i--) {
                    Class c = u.get(i);
                    if (c == double.class || c == long.class){
                        ga.pop2();
                    } else {
                        ga.pop();
                    }
                }
            }
            ga.goTo(label);
        }

        public LabelInfo getLabel() {
            return label;
        }

        public Stack<Class> getUnwindStack() {
            // Creates the stack lazily, so an instance made with the label-only constructor can
            // still have entries added, which generate then pops.
            if (theUnwindStack == null) {
                theUnwindStack = new Stack<Class>();
            }
            return theUnwindStack;
        }

    }

}
