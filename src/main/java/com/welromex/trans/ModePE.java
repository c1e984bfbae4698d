package com.welromex.trans;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SimpleMode;

/**
 * The mode of a stylesheet compiled by the professional configuration: a set of template rules
 * indexed by the kind and name of the nodes they match, as in the host library. A mode declared
 * streamable is processed without streaming here, since streaming needs the enterprise mode.
 */

public class ModePE extends SimpleMode {

    /**
     * Create a mode
     *
     * @param modeName the name of the mode
     */

    public ModePE(StructuredQName modeName) {
        super(modeName);
    }

}
