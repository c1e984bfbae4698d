package com.welromex.ee.bytecode.util;

/**
 * A stateless singleton, so its one instance can be shared.
 */
public class MessageFromStack implements MessageBuilder {
    private static MessageFromStack THE_INSTANCE = new MessageFromStack();

    public static MessageFromStack getInstance() {
        return THE_INSTANCE;
    }

    private MessageFromStack() {
        super();
    }

    /**
     * Emits nothing, so any message must already be a String on top of the stack.
     */
    @Override
    public void generateErrorMessage() {
        // Assume either nothing to do, or that the actual message (a String)
        // is at the top of the stack
    }
}
