package com.welromex.serialize;

import java.io.IOException;
import java.io.Writer;

import net.sf.saxon.serialize.CharacterReferenceGenerator;

/**
* A <code>CharacterReferenceGenerator</code> that handles output as numeric (decimal) character
* references using a pattern such as &amp;#163; for the pound sign.
*/

public class DecimalCharacterReferenceGenerator implements CharacterReferenceGenerator {

    /**
     * Singleton instance of this class
     */

    public static final DecimalCharacterReferenceGenerator THE_INSTANCE = new DecimalCharacterReferenceGenerator();

    /**
     * Private constructor: the instance is a singleton
     */

    private DecimalCharacterReferenceGenerator() {
    }

    /**
     * This method is used to output characters that cannot be represented in the chosen encoding
     * @param charval The unicode value of the character to be expanded
     * @param writer  The writer to which the output should be directed
     */

    public void outputCharacterReference(int charval, Writer writer) throws IOException {
        // Writes the character as "&#", the decimal code point, then ";". For example 163 gives
        // "&#163;". The value is a full code point, so a supplementary character comes out as one
        // reference, not as a surrogate pair.
        writer.write("&#");
        writer.write(Integer.toString(charval));
        writer.write(';');
    }
}
