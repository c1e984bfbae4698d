/*
 * Converts a sequence type between a map form and a compact string form made of an
 * occurrence-indicator character, a primary code up to the first space, then space-separated
 * properties. Properties n, c and t carry text up to the next space, k, r, v and e carry one
 * nested type in brackets, and a and u carry a comma-separated list of nested types in brackets.
 * marshal parses the string by recursive descent with parseType over a private cursor (input and
 * position), and unmarshal rebuilds the string from the map recursively. main round-trips a set of
 * sample types and prints each stage for comparison.
 */
package com.welromex.ee.extfn;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.expr.HofParserExtension;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.parser.XPathParser;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.map.DictionaryMap;
import net.sf.saxon.ma.map.KeyValuePair;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.serialize.charcode.UTF16CharacterSet;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.Err;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * Bidirectional conversion between the compact string form of a sequence type and a map item
 */

public class ExperimentalSequenceTypeMarshaller {

    /**
     * Convert the map representation of a sequence type to its compact string form
     *
     * @param type the map representing the sequence type
     * @return a StringValue holding the compact string form
     */

    public static StringValue unmarshal(MapItem type) {
        // A missing "o" is written as "1" and a missing "p" as nothing; for example {o:"?", p:"X",
        // n:"abc"} becomes "?X nabc ", with a trailing space after each property.
        StringBuilder out = new StringBuilder();
        StringValue indicator = (StringValue) type.get(new StringValue("o"));
        out.append(indicator == null ? "1" : indicator.getStringValue());
        StringValue alphaCode = (StringValue) type.get(new StringValue("p"));
        out.append(alphaCode == null ? "" : alphaCode.getStringValue());
        out.append(" ");
        // Properties are written in the map's iteration order, so the output order can differ from
        // the string the map was parsed from; an unknown key throws.
        for (KeyValuePair kvp : type.keyValuePairs()) {
            final String key = kvp.key.getStringValue();
            switch (key) {
                case "o":
                    // already processed
                    break;
                case "p":
                    // already processed
                    break;
                case "n":
                case "c":
                case "t": {
                    out.append(key);
                    out.append(((StringValue) kvp.value).getStringValue());
                    out.append(" ");
                    break;
                }
                case "k":
                case "r":
                case "v":
                case "e": {
                    out.append(key);
                    out.append('[');
                    out.append(unmarshal((MapItem) kvp.value).getStringValue());
                    out.append(']');
                    out.append(" ");
                    break;
                }
                case "a":
                case "u": {
                    out.append(key);
                    out.append('[');
                    ArrayItem types = (ArrayItem) kvp.value;
                    boolean first = true;
                    for (GroundedValue<?> t : types.members()) {
                        if (first) {
                            first = false;
                        } else {
                            out.append(",");
                        }
                        out.append(unmarshal((MapItem) t).getStringValue());
                    }
                    out.append(']');
                    out.append(" ");
                    break;
                }
                default:
                    throw new IllegalStateException("Unexpected key '" + key + "'");
            }
        }
        return new StringValue(out.toString());
    }

    /**
     * Create a MapItem giving the structured representation of a sequence type
     *
     * @param type a StringValue giving the serialized form of the sequence type
     * @return the parsed MapItem
     */

    public static MapItem marshal(StringValue type) {
        String input = type.getStringValue();
        return new ExperimentalSequenceTypeMarshaller(input).parseType();
    }

    private String input;
    private int position = 0;

    private ExperimentalSequenceTypeMarshaller(String input) {
        this.input = input;
    }

    /**
     * Returns -1 at the end of the input, which expect then reports as a mismatch.
     */
    private int next() {
        if (position >= input.length()) {
            return -1;
        }
        return input.charAt(position++);
    }

    private void expect(char c) {
        int d = next();
        if (d != c) {
            throw new IllegalStateException("Expected '" + c + "', found '" + d + "'");
        }
    }

    private int nextU() {
        if (position >= input.length()) {
            return -1;
        }
        char c = input.charAt(position++);
        if (UTF16CharacterSet.isHighSurrogate(c)) {
            char d = input.charAt(position++);
            return UTF16CharacterSet.combinePair(c, d);
        } else {
            return c;
        }
    }

    private String readUntil(char delimiter) {
        StringBuilder sb = new StringBuilder();
        while (position < input.length()) {
            char c = input.charAt(position);
            if (c == delimiter) {
                return sb.toString();
            }
            sb.append(c);
            position++;
        }
        return sb.toString();
    }

    /**
     * Parses one type starting at position and leaves position on the ']' or ',' that ends it, or
     * at the end of the input, so that the caller can consume the delimiter.
     */
    private MapItem parseType() {
        DictionaryMap map = new DictionaryMap();
        int indicator = next();          // the occurrence indicator
        map.initialPut("o", new StringValue("" + ((char) indicator)));
        // The primary code runs to the next space, or to the end when there is none; position then
        // skips that space.
        int sp = input.indexOf(' ', position);
        if (sp == -1) {
            sp = input.length();
        }
        map.initialPut("p", new StringValue(input.substring(position, sp)));
        position = sp + 1;
        while (position < input.length()) {
            char c = input.charAt(position);
            switch (c) {
                case ' ':
                    position++;
                    break;
                case ']':
                case ',':
                    return map;
                case 'n':
                case 'c':
                case 't':
                    position++;
                    sp = input.indexOf(' ', position);
                    if (sp == -1) {
                        sp = input.length();
                    }
                    map.initialPut("" + c, new StringValue(input.substring(position, sp)));
                    position = sp + 1;
                    break;
                case 'k':
                case 'r':
                case 'v':
                case 'e': {
                    position++;
                    expect('[');
                    // The nested parse stops at the closing bracket; for example "1X k[?Y ] "
                    // reads "?Y " inside, returns at ']', which expect consumes, and the following
                    // position++ skips the space after it.
                    MapItem nestedType = parseType();
                    expect(']');
                    map.initialPut("" + c, nestedType);
                    position++;
                    break;
                }
                case 'a':
                case 'u': {
                    position++;
                    expect('[');
                    List<GroundedValue<?>> nestedTypes = new ArrayList<GroundedValue<?>>();
                    // An empty list, written "a[]", yields an empty array without calling
                    // parseType.
                    if (input.charAt(position) == ']') {
                        position++;
                        map.initialPut("" + c, new SimpleArrayItem(nestedTypes));
                        break;
                    }
                    while (true) {
                        MapItem nestedType = parseType();
                        nestedTypes.add(nestedType);
                        // After each nested type the cursor is on ',' (another member follows) or
                        // on ']', which expect then consumes; the space after it is skipped by the
                        // ' ' case of the outer loop.
                        if (input.charAt(position) == ',') {
                            position++;
                        } else {
                            break;
                        }
                    }
                    expect(']');
                    map.initialPut("" + c, new SimpleArrayItem(nestedTypes));
                    break;
                }
                default:
                    throw new IllegalStateException("Expected one of n|c|t|k|r|v|a|u, found '" + c + "'");
            }
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        // A quick demonstration of parsing and marshalling in action
        Configuration config = new EnterpriseConfiguration();
        IndependentContext ic = new IndependentContext(config);
        ic.declareNamespace("foo", "http://foo.com/");
        XPathParser parser = new XPathParser();
        parser.setParserExtension(new HofParserExtension());
        parser.setLanguage(0, 31);
        // Each case is parsed to a SequenceType, turned into a map by makeMap, written to the
        // compact string, parsed back and written again, and the five stages are printed on one
        // line so that the two strings can be compared.
        String[] testCases = {"item()", "item()*", "xs:anyAtomicType?", "xs:string*", "xs:integer+", "node()",
            "element(foo)", "element(foo:bar)", "xs:numeric*", "xs:dayTimeDuration", "map(*)",
            "map(xs:string, node()*)", "array(*)", "array(array(xs:integer*))",
            "empty-sequence()", "function(*)", "function(xs:int, xs:int) as xs:date", "function(xs:int) as (function() as xs:date*)*",
            "document-node(element(foo, xs:integer))?"};
        for (String s : testCases) {
            SequenceType t = parser.parseSequenceType(s, ic);
            MapItem map = ExperimentalXPathCompiler.makeMap(t);
            String json = Err.depict(map).toString();
            String lex = unmarshal(map).getStringValue();

            MapItem map2 = marshal(new StringValue(lex));
            String json2 = Err.depict(map2).toString();
            String lex2 = unmarshal(map2).getStringValue();
            System.out.println(s + " => " + json + " => " + lex + " => " + json2 + " => " + lex2);
        }

    }

}
