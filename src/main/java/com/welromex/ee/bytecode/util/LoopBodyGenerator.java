/*
 * Abstract callback that emits a generated loop's body; by default it expects Item values and
 * reports that the body is not small.
 */
package com.welromex.ee.bytecode.util;

import net.sf.saxon.om.Item;

public abstract class LoopBodyGenerator {
    public abstract void generateLoopBody(CompilerService info) throws CannotCompileException;

    public Class getExpectedItemClass() {
        return Item.class;
    }

    public boolean isSmallAmountOfCode() {
        return false;
    }
}
