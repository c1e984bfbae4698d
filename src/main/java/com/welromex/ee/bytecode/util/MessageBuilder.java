/*
 * Contract for objects that emit bytecode producing an error message.
 */
package com.welromex.ee.bytecode.util;

public interface MessageBuilder {

    void generateErrorMessage();
}
