package com.welromex.serialize;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.serialize.XMLIndenter;
import net.sf.saxon.value.Whitespace;

/**
* XMLIndenterPE is a filter that converts an event-based XML stream
* to one which has additional whitespace inserted to correctly indent
* the XML, with configurable indentation, line length and double-spaced elements.
*
*/

public class XMLIndenterPE extends XMLIndenter {


    /**
     * Three spaces by default. A missing or unparsable value resets it to 3.
     */
    private int indentSpaces = 3;
    /**
     * An unparsable line length falls back to 80. If the property is absent, the current value is
     * kept.
     */
    private int lineLength = 80;
    private Set<NodeName> doubleSpacedElements = null;


    /**
     * Create an XMLIndenter
     *
     * @param next the following receiver in the pipeline
     */

    public XMLIndenterPE(XMLEmitter next) {
        super(next);
    }


    public void setOutputProperties(Properties props) {
        super.setOutputProperties(props);
        String s = props.getProperty(SaxonOutputKeys.INDENT_SPACES);
        if (s == null) {
            indentSpaces = 3;
        } else {
            try {
                // Negative numbers are not rejected at this point. checkOutputProperty rejects
                // them when the property passes through it.
                indentSpaces = Integer.parseInt(Whitespace.trim(s));
            } catch (NumberFormatException err) {
                indentSpaces = 3;
            }
        }
        s = props.getProperty(SaxonOutputKeys.LINE_LENGTH);
        if (s != null) {
            try {
                lineLength = Integer.parseInt(Whitespace.trim(s));
            } catch (NumberFormatException err) {
                lineLength = 80;
            }
        }
        s = props.getProperty(SaxonOutputKeys.DOUBLE_SPACE);
        if (s != null) {
            // Names are given in Clark notation and matched by NodeName equality. A null set means
            // no element is double-spaced.
            doubleSpacedElements = new HashSet<NodeName>(8);
            StringTokenizer st = new StringTokenizer(s, " \t\r\n");
            while (st.hasMoreTokens()) {
                String clarkName = st.nextToken();
                doubleSpacedElements.add(FingerprintedQName.fromClarkName(clarkName));
            }
        }
    }

    protected boolean isDoubleSpaced(NodeName name) {
        return doubleSpacedElements != null && doubleSpacedElements.contains(name);
    }

    /**
     * Get the amount of indentation.
     * @return the number of spaces required at the current indentation level
     */

    protected int getIndentation() {
        return indentSpaces;
    }

    protected int getLineLength() {
        return lineLength;
    }

}
