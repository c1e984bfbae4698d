/*
 * Configures the inherited NodePropertyCompiler with the method name getLocalPart.
 */
package com.welromex.ee.bytecode;

public class LocalNameCompiler extends NodePropertyCompiler {

    public LocalNameCompiler() {
        methodName = "getLocalPart";
    }
}
