package com.welromex.ee.bytecode.util;

/**
 * Run-time trace output of generated code: when byte code is being debugged, the generated code
 * calls these methods to show its progress and the values it works on, on the standard error
 * stream.
 */
public class ByteCodeTrace {

    private ByteCodeTrace() {
    }

    /**
     * Show a message.
     *
     * @param message the message
     */
    public static void showMessage(String message) {
        System.err.println("BYTECODE: " + message);
    }

    /**
     * Show the value of an object variable.
     *
     * @param name  the name of the variable
     * @param value the value, as a string
     */
    public static void showObjectVariable(String name, String value) {
        System.err.println("BYTECODE: " + name + " = " + value);
    }

    /**
     * Show the value of a long variable.
     *
     * @param name  the name of the variable
     * @param value the value
     */
    public static void showLongVariable(String name, long value) {
        System.err.println("BYTECODE: " + name + " = " + value + "L");
    }

    /**
     * Show the value of an int variable.
     *
     * @param name  the name of the variable
     * @param value the value
     */
    public static void showIntVariable(String name, int value) {
        System.err.println("BYTECODE: " + name + " = " + value);
    }
}
