package com.welromex.functions.extfn;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.GenericAtomicComparer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.BooleanValue;

/**
 * Implements saxon:deep-equal($arg1 as item()*, $arg2 as item()*, $collation as xs:string?,
 * $flags as xs:string) as xs:boolean: fn:deep-equal, with the comparison tuned by flags. Each
 * character of $flags sets one option:
 * <ul>
 * <li>N: in-scope namespaces of elements must be the same</li>
 * <li>P: prefixes of element and attribute names must be the same</li>
 * <li>C: comments are compared (by default they are ignored)</li>
 * <li>I: processing instructions are compared (by default they are ignored)</li>
 * <li>S: nodes are compared by string value rather than typed value</li>
 * <li>A: type annotations of nodes must be the same</li>
 * <li>w: whitespace-only text nodes are ignored</li>
 * <li>j: adjacent text nodes are joined before comparison</li>
 * <li>F: the is-id, is-idrefs and nilled properties must be the same</li>
 * <li>V: the variety of complex type content is not compared</li>
 * <li>?: when the result is false, the reason is reported as a warning</li>
 * </ul>
 * An empty $collation means the default collation of the caller.
 */
public class DeepEqual extends SystemFunction {

    /**
     * Evaluate the function
     *
     * @param context   the dynamic context
     * @param arguments the two sequences, the collation URI and the flags
     * @return true if the two sequences are deep-equal under the given options
     * @throws XPathException if the collation is unknown (FOCH0002) or a flag is not recognised
     */
    @Override
    public BooleanValue call(XPathContext context, Sequence[] arguments) throws XPathException {
        Item collationArg = arguments[2].head();
        String collationName = collationArg == null
                ? getRetainedStaticContext().getDefaultCollationName()
                : collationArg.getStringValue();
        StringCollator collator = context.getConfiguration().getCollation(collationName, getStaticBaseUriString());
        if (collator == null) {
            throw new XPathException("Unknown collation " + collationName, "FOCH0002", context);
        }
        int flags = parseFlags(arguments[3].head().getStringValue(), context);
        GenericAtomicComparer comparer = new GenericAtomicComparer(collator, context);
        boolean result = net.sf.saxon.functions.DeepEqual.deepEqual(
                arguments[0].iterate(), arguments[1].iterate(), comparer, context, flags);
        return BooleanValue.get(result);
    }

    private static int parseFlags(String flagString, XPathContext context) throws XPathException {
        int flags = 0;
        for (char c : flagString.toCharArray()) {
            switch (c) {
                case 'N':
                    flags |= net.sf.saxon.functions.DeepEqual.INCLUDE_NAMESPACES;
                    break;
                case 'P':
                    flags |= net.sf.saxon.functions.DeepEqual.INCLUDE_PREFIXES;
                    break;
                case 'C':
                    flags |= net.sf.saxon.functions.DeepEqual.INCLUDE_COMMENTS;
                    break;
                case 'I':
                    flags |= net.sf.saxon.functions.DeepEqual.INCLUDE_PROCESSING_INSTRUCTIONS;
                    break;
                case 'S':
                    flags |= net.sf.saxon.functions.DeepEqual.COMPARE_STRING_VALUES;
                    break;
                case 'A':
                    flags |= net.sf.saxon.functions.DeepEqual.COMPARE_ANNOTATIONS;
                    break;
                case 'w':
                    flags |= net.sf.saxon.functions.DeepEqual.EXCLUDE_WHITESPACE_TEXT_NODES;
                    break;
                case 'j':
                    flags |= net.sf.saxon.functions.DeepEqual.JOIN_ADJACENT_TEXT_NODES;
                    break;
                case 'F':
                    flags |= net.sf.saxon.functions.DeepEqual.COMPARE_ID_FLAGS;
                    break;
                case 'V':
                    flags |= net.sf.saxon.functions.DeepEqual.EXCLUDE_VARIETY;
                    break;
                case '?':
                    flags |= net.sf.saxon.functions.DeepEqual.WARNING_IF_FALSE;
                    break;
                default:
                    throw new XPathException("Unknown flag '" + c + "' in saxon:deep-equal()", "SXJE0001", context);
            }
        }
        return flags;
    }

}
