package com.welromex.ee.stream;

import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;

/**
 * A stylesheet function declared streamable (xsl:function with a streamability attribute other
 * than unclassified). Besides being callable in the ordinary way, its body can be inverted so that
 * a streamed call feeds the nodes of its first argument into it as they are parsed.
 */

public class StreamableUserFunction extends UserFunction {

    private volatile ComponentInversion inversion;

    /**
     * Create a streamable user function, initially empty
     */

    public StreamableUserFunction() {
        super();
    }

    /**
     * Get the streaming inversion of the function body
     *
     * @return the inversion, or null if {@link #makeInversion()} has not been called
     */

    public ComponentInversion getInversion() {
        return inversion;
    }

    /**
     * Build the streaming inversion of the function body, unless it exists already. The body is
     * first analysed with the first parameter as the streamed input (the function has no focus);
     * it must satisfy the rules of the declared streamability category (XSLT 3.0 section
     * 19.8.5): in particular, an absorbing or inspection function must not return streamed nodes.
     *
     * @throws XPathException (XTSE3430) if the body is not streamable as declared, or if it
     * cannot be inverted
     */

    public synchronized void makeInversion() throws XPathException {
        if (inversion != null) {
            return;
        }
        Expression body = getBody();
        ContextItemStaticInfoEE info = new ContextItemStaticInfoEE(AnyItemType.getInstance(), true, Posture.GROUNDED);
        info.setStrictStreamabilityRules(
                getPackageData() != null &&
                        getPackageData().getConfiguration().getBooleanProperty(Feature.STRICT_STREAMABILITY));
        List<String> reasons = new ArrayList<>();
        PostureAndSweep ps = Streamability.getStreamability(body, info, reasons);
        FunctionStreamability category = getDeclaredStreamability();
        boolean streamable = ps.getPosture() != Posture.ROAMING && ps.getSweep() != Sweep.FREE_RANGING;
        if (streamable && (category == FunctionStreamability.ABSORBING || category == FunctionStreamability.INSPECTION)
                && ps.getPosture() != Posture.GROUNDED) {
            reasons.add("The body of a function declared streamability=\"" + category.streamabilityStr +
                                "\" must be grounded, but it is " + ps.getPosture());
            streamable = false;
        }
        if ((category == FunctionStreamability.INSPECTION || category == FunctionStreamability.FILTER)
                && ps.getSweep() != Sweep.MOTIONLESS) {
            reasons.add("The body of a function declared streamability=\"" + category.streamabilityStr +
                                "\" must be motionless, but it is " + ps.getSweep());
            streamable = false;
        }
        if (!streamable) {
            throw Streamability.notStreamableError(
                    "Function " + getFunctionName().getDisplayName() + " is not streamable", reasons, getLocation());
        }
        ComponentInversion inv = new ComponentInversion(body);
        inv.invert(true);
        inv.setStackFrame(getStackFrameMap());
        inversion = inv;
    }
}
