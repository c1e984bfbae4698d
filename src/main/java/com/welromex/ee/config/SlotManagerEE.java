/*
 * Writes a readable dump of one XPath evaluation context to a Logger. It covers the focus (context
 * item and position), any local and tunnel parameters, and the local variables in the current
 * stack frame. showStackFrame drives the dump and calls showParameterSet once for each non-empty
 * parameter set.
 */
package com.welromex.ee.config;

import net.sf.saxon.expr.StackFrame;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ParameterSet;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.Navigator;

public class SlotManagerEE extends SlotManager {

    @Override
    public void showStackFrame(XPathContext context, Logger os) {
        // Any exception during the dump is caught at the end, so diagnostics never reach the
        // caller; with assertions enabled it shows up as an AssertionError instead.
        try {
            if (context == null) return;
            if (context.getContextItem() == null) {
                os.info("     Focus: absent");
            } else {
                String desc;
                os.info("     Focus");
                // Nodes are described by their path within the tree, and all other items by
                // Err.depict.
                if (context.getContextItem() instanceof NodeInfo) {
                    desc = Navigator.getPath((NodeInfo)context.getContextItem());
                } else {
                    desc = Err.depict(context.getContextItem()).toString();
                }
                os.info("        Context item: " + desc);
                os.info("        Context position: " + context.getCurrentIterator().position());
            }

            ParameterSet locals = context.getLocalParameters();
            if (locals != null && locals.size() > 0) {
                os.info("     Local parameters");
                showParameterSet(context.getLocalParameters(), os);
            }

            ParameterSet tunnels = context.getTunnelParameters();
            if (tunnels != null && tunnels.size() > 0) {
                os.info("     Tunnel parameters");
                showParameterSet(context.getTunnelParameters(), os);
            }

            StackFrame stack = context.getStackFrame();
            SlotManager slotMap = stack.getStackFrameMap();
            Sequence<?>[] values = stack.getStackFrameValues();
            // Slots and values are matched by index, so slot i in the frame map names values[i];
            // null slots are skipped, and if every slot is null a single placeholder line is
            // printed.
            if (slotMap.getNumberOfVariables() > 0) {
                os.info("     Local variables");
                boolean foundOne = false;
                for (int i=0; i<slotMap.getNumberOfVariables(); i++) {
                    Sequence<?> v = values[i];
                    if (v != null) {
                        os.info("        $" + slotMap.getVariableMap().get(i).getDisplayName() + " = " + Err.depictSequence(v));
                        foundOne = true;
                    }
                }
                if (!foundOne) {
                    os.info("        (All variables are null)");
                }
            }
        } catch (Exception e) {
            assert(false);
        }
    }

    /**
     * Lists each parameter as "$name = value", using the parameter names and values at the same
     * index.
     */
    private void showParameterSet(ParameterSet params, Logger os) {
        ParameterSet ps;
        // Values are materialized in a new ParameterSet built from params rather than in params
        // itself; if that throws an XPathException, the original set is printed as it stands.
        try {
            ps = new ParameterSet(params, 0);
            ps.materializeValues();
        } catch (XPathException err) {
            // carry on without materializing values
            ps = params;
        }
        for (int i=0; i<ps.size(); i++) {
            os.info("        $" + ps.getParameterNames()[i].getDisplayName() + " = " + Err.depictSequence(ps.getValue(i)));
        }
    }

}
