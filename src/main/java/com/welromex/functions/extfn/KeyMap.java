/*
 * Exposes a key declared as a range key as a map over one document's key index, restricted to key
 * values between a minimum and a maximum. The key name is resolved to a key definition set, which
 * must pass checks on collation, range-key status and string-typed key values before the index for
 * the document is obtained and wrapped in a RangeKey.
 */
package com.welromex.functions.extfn;

import java.util.TreeMap;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.ma.map.RangeKey;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.KeyDefinition;
import net.sf.saxon.trans.KeyDefinitionSet;
import net.sf.saxon.trans.KeyIndex;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.StringValue;

/**
 * This is the XPath saxon:key-map() function
 */

public class KeyMap extends SystemFunction {

    public Sequence<?> call(XPathContext context, Sequence[] arguments) throws XPathException {
        StringValue keyName = (StringValue)arguments[0].head();
        NodeInfo doc = (NodeInfo)arguments[1].head();
        // An empty minimum or maximum becomes null below and is passed to RangeKey as such.
        StringValue min = (StringValue)arguments[2].head();
        StringValue max = (StringValue)arguments[3].head();
        TypeHierarchy th = context.getConfiguration().getTypeHierarchy();

        String lex = keyName.getStringValue();
        // The lexical name is resolved against the namespaces of the static context in which the
        // function call appeared.
        StructuredQName keyQName = StructuredQName.fromLexicalQName(
                lex, false, true, getRetainedStaticContext());
        KeyManager keyManager = getRetainedStaticContext().getPackageData().getKeyManager();
        KeyDefinitionSet kds = keyManager.getKeyDefinitionSet(keyQName);
        if (kds == null) {
            throw new XPathException("Key definition " + keyName.getStringValue() + " not found");
        }
        // The checks run before obtainIndex, so an unsuitable definition fails without an index
        // being built for the document.
        checkKeyDefinition(th, kds, keyName.getStringValue());
        String minS = min == null ? null : min.getStringValue();
        String maxS = max == null ? null : max.getStringValue();

        KeyIndex index = keyManager.obtainIndex(kds, doc.getTreeInfo(), context);
        // The cast requires the index's underlying map to be a TreeMap, which RangeKey is given
        // together with the bounds.
        return new RangeKey(minS, maxS, (TreeMap)index.getUnderlyingMap());
    }

    /**
     * Accepts a definition set that has no collation name or the codepoint collation, is marked as
     * a range key, and whose use expressions all yield untypedAtomic, string or a subtype of
     * string; each violation raises its own error naming the key.
     */
    private static void checkKeyDefinition(TypeHierarchy th, KeyDefinitionSet kds, String keyName) throws XPathException {
        if (kds.getCollationName() != null &&
                !kds.getCollationName().equals(NamespaceConstant.CODEPOINT_COLLATION_URI)) {
            throw new XPathException("Key definition " + keyName + " does not use codepoint collation");
        }
        if (!kds.isRangeKey()) {
            throw new XPathException("Key definition " + keyName + " is not defined as a range key");
        }
        for (KeyDefinition def : kds.getKeyDefinitions()) {
            ItemType it = def.getUse().getItemType();
            if (it != BuiltInAtomicType.UNTYPED_ATOMIC && it != BuiltInAtomicType.STRING) {
                if (!th.isSubType(it, BuiltInAtomicType.STRING)) {
                    throw new XPathException("Key definition " + keyName + " has non-string key values");
                }
            }
        }
    }
}
