package com.welromex.ee.bytecode.util;

import org.objectweb.asm.Label;

/**
 * An ASM label that carries a name, so that a trace of the generated code shows where each
 * jump goes.
 */
public class NamedLabel extends Label {

    private String name;

    /**
     * Set the name shown for this label.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the name shown for this label.
     *
     * @return the name, or null if none was set
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }
}
