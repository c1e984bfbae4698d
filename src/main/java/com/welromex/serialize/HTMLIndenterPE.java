package com.welromex.serialize;

import java.util.Properties;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.serialize.HTMLIndenter;
import net.sf.saxon.value.Whitespace;

/**
 * HTMLIndenterPE indents HTML and XHTML output as the host's indenter does, with the amount of
 * indentation taken from the serialization property {@code saxon:indent-spaces} and the line
 * length from {@code saxon:line-length}, beside {@link XMLIndenterPE} for XML output.
 */

public class HTMLIndenterPE extends HTMLIndenter {

    private int indentSpaces = -1;
    private int lineLength = -1;

    /**
     * Create an HTML indenter
     *
     * @param next   the next receiver in the pipeline
     * @param method the output method: "html", "xhtml" or "xhtml5"
     */

    public HTMLIndenterPE(Receiver next, String method) {
        super(next, method);
    }

    /**
     * Read the serialization properties, including {@code saxon:indent-spaces} and
     * {@code saxon:line-length}; where either is absent or not a number, the host's default is
     * kept.
     *
     * @param props the serialization properties
     */

    @Override
    public void setOutputProperties(Properties props) {
        super.setOutputProperties(props);
        indentSpaces = readInteger(props, SaxonOutputKeys.INDENT_SPACES);
        lineLength = readInteger(props, SaxonOutputKeys.LINE_LENGTH);
    }

    private static int readInteger(Properties props, String key) {
        String s = props.getProperty(key);
        if (s != null) {
            try {
                return Integer.parseInt(Whitespace.trim(s));
            } catch (NumberFormatException err) {
                // keep the default
            }
        }
        return -1;
    }

    /**
     * Get the amount of indentation.
     * @return the number of spaces required at each indentation level
     */

    @Override
    protected int getIndentation() {
        return indentSpaces >= 0 ? indentSpaces : super.getIndentation();
    }

    /**
     * Get the preferred line length.
     * @return the line length beyond which attributes are not kept on one line
     */

    @Override
    protected int getLineLength() {
        return lineLength >= 0 ? lineLength : super.getLineLength();
    }
}
