/*
 * Configures the inherited NodePropertyCompiler with the method name getDisplayName.
 */
package com.welromex.ee.bytecode;

public class NameCompiler extends NodePropertyCompiler {

    public NameCompiler() {
        methodName = "getDisplayName";
    }
}
