package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * The static streamability analysis of XSLT 3.0 section 19. Every expression gets a posture
 * (its relation to the streamed input document) and a sweep (how much of that document it
 * reads), computed bottom-up by the {@link StreamingAdjunct} of the expression; expressions
 * without rules of their own follow the general streamability rules (section 19.8.3), which
 * are implemented here. The result is held on the expression itself, so that the inversion of
 * the expression tree into a streaming route can consult it later; a construct that is not
 * streamable comes out as roaming and free-ranging, with the rule it breaks added to the list
 * of reasons.
 */

public class Streamability {

    /**
     * The name of the extra property of an expression that holds its posture and sweep (the
     * name that {@code ExpressionTool.clearStreamabilityData} clears)
     */

    private static final String POSTURE_AND_SWEEP = "P+S";

    private Streamability() {
    }

    /**
     * Make the static error XTSE3430 that reports a construct as not streamable, giving each
     * reason on a line of its own
     *
     * @param message  what is not streamable, as in "Template rule is not streamable"
     * @param reasons  the reasons for non-streamability
     * @param location the location of the construct
     * @return the error
     */

    public static XPathException notStreamableError(String message, List<String> reasons, Location location) {
        StringBuilder text = new StringBuilder(message);
        for (String r : reasons) {
            text.append("\n  *  ").append(r);
        }
        XPathException err = new XPathException(text.toString(), "XTSE3430", location);
        err.setIsStaticError(true);
        return err;
    }

    /**
     * Compute the posture and sweep of an expression, and of all its subexpressions, and record
     * them on the expressions
     *
     * @param exp         the expression to be analysed
     * @param contextInfo static information about the context item, including its posture; null
     *                    means a grounded context item of unknown type
     * @param reasons     a list to which the reasons for non-streamability are added; may be null
     * @return the posture and sweep of the expression
     */

    public static PostureAndSweep getStreamability(Expression exp, ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (contextInfo == null) {
            contextInfo = ContextItemStaticInfoEE.DEFAULT;
        }
        StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(exp), exp);
        PostureAndSweep ps = adjunct.computeStreamability(contextInfo, reasons);
        if (ps == null) {
            ps = PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        setPostureAndSweep(exp, ps);
        return ps;
    }

    /**
     * Apply the general streamability rules (XSLT 3.0 section 19.8.3) to a construct, given its
     * operands
     *
     * @param exp         the construct
     * @param operands    the operands to be considered, each with its usage (these may differ from
     *                    the operands of the expression, for example where an implicit operand is
     *                    added or the usage is fixed by a declared function streamability)
     * @param contextInfo static information about the context item
     * @param reasons     a list to which the reasons for non-streamability are added; may be null
     * @return the posture and sweep of the construct
     */

    public static PostureAndSweep generalStreamabilityRules(Expression exp, Iterable<Operand> operands,
                                                            ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (contextInfo == null) {
            contextInfo = ContextItemStaticInfoEE.DEFAULT;
        }
        Sweep sweep = Sweep.MOTIONLESS;
        int consumingOutsideChoice = 0;
        boolean consumingInChoice = false;
        Set<Posture> transmitted = EnumSet.noneOf(Posture.class);
        ItemType focusType = AnyItemType.getInstance();
        Posture focusPosture = Posture.GROUNDED;
        boolean focusKnown = false;

        for (Operand o : operands) {
            Expression child = o.getChildExpression();
            ContextItemStaticInfoEE info = contextInfo;
            boolean newFocus = !o.hasSameFocus();
            if (newFocus) {
                // The operand is evaluated once for each item selected by the focus-setting operand
                info = new ContextItemStaticInfoEE(focusType, false, focusPosture);
                info.setStrictStreamabilityRules(contextInfo.isStrictStreamabilityRules());
            }
            PostureAndSweep ps = getStreamability(child, info, reasons);
            Posture p = ps.getPosture();
            Sweep s = ps.getSweep();
            ItemType type = child.getItemType();
            UType uType = type.getUType();

            if (o.setsNewFocus() || (!newFocus && !focusKnown)) {
                // the focus for operands evaluated with a new focus comes from the operand that
                // sets it, or failing that from the first operand that shares the outer focus
                focusType = type;
                focusPosture = p;
                focusKnown = true;
            }

            p = typeAdjustedPosture(p, uType);
            OperandUsage usage = typeAdjustedUsage(o.getUsage(), uType);
            Sweep adjusted = adjustedSweep(p, s, usage);
            if (adjusted == Sweep.FREE_RANGING && s != Sweep.FREE_RANGING && reasons != null) {
                reasons.add("The " + describe(exp) + " is free-ranging, because its operand " + child.toShortString() +
                                    " is " + p + " and its usage is " + usage.toString().toLowerCase());
            }
            if (adjusted != Sweep.FREE_RANGING && (o.isHigherOrder() || (newFocus && o.isEvaluatedRepeatedly()))) {
                // An operand evaluated repeatedly can neither read the input nor deliver streamed nodes
                if (adjusted == Sweep.CONSUMING || (usage == OperandUsage.TRANSMISSION && p != Posture.GROUNDED)) {
                    if (reasons != null) {
                        reasons.add("The " + describe(exp) + " is free-ranging, because its operand " +
                                            child.toShortString() + " is evaluated repeatedly and is " +
                                            new PostureAndSweep(p, adjusted));
                    }
                    adjusted = Sweep.FREE_RANGING;
                }
            }
            if (adjusted == Sweep.FREE_RANGING) {
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            if (adjusted == Sweep.CONSUMING) {
                if (o.isInChoiceGroup()) {
                    consumingInChoice = true;
                } else {
                    consumingOutsideChoice++;
                }
            }
            sweep = Sweep.wider(sweep, adjusted);
            if (usage == OperandUsage.TRANSMISSION && !newFocus) {
                transmitted.add(p);
            }
        }

        if (consumingOutsideChoice + (consumingInChoice ? 1 : 0) > 1) {
            if (reasons != null) {
                reasons.add("The " + describe(exp) + " is free-ranging, because more than one of its operands is consuming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        Posture posture = Posture.combinedPosture(transmitted);
        if (posture == Posture.ROAMING) {
            if (reasons != null) {
                reasons.add("The " + describe(exp) + " is roaming, because the operands that deliver its result have incompatible postures " +
                                    transmitted);
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return new PostureAndSweep(posture, sweep);
    }

    /**
     * Type-adjusted posture: a value that can contain no nodes is grounded
     */

    private static Posture typeAdjustedPosture(Posture p, UType uType) {
        return p != Posture.ROAMING && !uType.overlaps(UType.ANY_NODE) ? Posture.GROUNDED : p;
    }

    /**
     * Type-adjusted usage: absorbing nodes that have no children needs no more than inspecting them
     */

    private static OperandUsage typeAdjustedUsage(OperandUsage usage, UType uType) {
        return usage == OperandUsage.ABSORPTION && !uType.overlaps(UType.PARENT_NODE_KINDS) ? OperandUsage.INSPECTION : usage;
    }

    /**
     * Get the adjusted sweep of an operand from its posture, sweep and usage (XSLT 3.0 section
     * 19.8.3)
     */

    private static Sweep adjustedSweep(Posture p, Sweep s, OperandUsage usage) {
        switch (p) {
            case GROUNDED:
                return s;
            case CLIMBING:
                return usage == OperandUsage.ABSORPTION || usage == OperandUsage.NAVIGATION ? Sweep.FREE_RANGING : s;
            case STRIDING:
            case CRAWLING:
                if (usage == OperandUsage.ABSORPTION) {
                    return Sweep.wider(s, Sweep.CONSUMING);
                } else if (usage == OperandUsage.NAVIGATION) {
                    return Sweep.FREE_RANGING;
                } else {
                    return s;
                }
            default:
                return Sweep.FREE_RANGING;
        }
    }

    private static String describe(Expression exp) {
        return exp.getExpressionName() + " expression " + exp.toShortString() +
                (exp.getLocation().getLineNumber() > 0 ? " on line " + exp.getLocation().getLineNumber() : "");
    }

    /**
     * Find the operand of an expression that consumes the streamed input: an operand, evaluated
     * with the same focus as the expression, that is itself consuming or whose value the
     * expression absorbs (for example the "." of {@code string(.)})
     *
     * @param exp the expression, whose streamability has been computed
     * @return the first operand whose sweep is consuming, failing which the first operand whose
     * adjusted sweep is consuming; or null if there is none
     */

    public static Operand getConsumingOperand(Expression exp) {
        Operand absorbed = null;
        for (Operand o : exp.operands()) {
            if (o.hasSameFocus()) {
                Expression child = o.getChildExpression();
                PostureAndSweep ps = getPostureAndSweepIfKnown(child);
                if (ps != null) {
                    if (ps.getSweep() == Sweep.CONSUMING) {
                        return o;
                    }
                    UType uType = child.getItemType().getUType();
                    if (absorbed == null && adjustedSweep(typeAdjustedPosture(ps.getPosture(), uType), ps.getSweep(),
                                                          typeAdjustedUsage(o.getUsage(), uType)) == Sweep.CONSUMING) {
                        absorbed = o;
                    }
                }
            }
        }
        return absorbed;
    }

    /**
     * Get the posture and sweep recorded on an expression by a previous analysis
     *
     * @param exp the expression
     * @return the posture and sweep, or null if the expression has not been analysed
     */

    public static PostureAndSweep getPostureAndSweepIfKnown(Expression exp) {
        return (PostureAndSweep) exp.getExtraProperty(POSTURE_AND_SWEEP);
    }

    /**
     * Record the posture and sweep of an expression, for example of an expression made after
     * the analysis in place of one that was analysed
     *
     * @param exp the expression
     * @param ps  its posture and sweep; null to clear the recorded value
     */

    public static void setPostureAndSweep(Expression exp, PostureAndSweep ps) {
        exp.setExtraProperty(POSTURE_AND_SWEEP, ps);
    }

    /**
     * Get the posture of an expression. If the expression has not been analysed, it is analysed
     * now as if its context item were grounded.
     *
     * @param exp the expression
     * @return its posture
     */

    public static Posture getPosture(Expression exp) {
        return getKnownOrComputed(exp).getPosture();
    }

    /**
     * Get the sweep of an expression. If the expression has not been analysed, it is analysed
     * now as if its context item were grounded.
     *
     * @param exp the expression
     * @return its sweep
     */

    public static Sweep getSweep(Expression exp) {
        return getKnownOrComputed(exp).getSweep();
    }

    private static PostureAndSweep getKnownOrComputed(Expression exp) {
        PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
        return ps != null ? ps : getStreamability(exp, ContextItemStaticInfoEE.DEFAULT, null);
    }

    /**
     * Ask whether a node test can only match nodes that have no children (attributes, text
     * nodes, comments, processing instructions, namespace nodes), which therefore cannot nest
     *
     * @param test the node test
     * @return true if no element or document node can match the test
     */

    public static boolean isChildlessNodeKind(NodeTest test) {
        return !test.getUType().overlaps(UType.PARENT_NODE_KINDS);
    }

    /**
     * Convert an expression to a pattern that matches, in a streamed document, the nodes that the
     * expression selects
     *
     * @param exp    the expression
     * @param config the configuration
     * @return the pattern, or null if the expression cannot be expressed as a pattern
     */

    public static Pattern toStreamingPattern(Expression exp, Configuration config) {
        Pattern pattern = StreamingAdjunct.makeStreamingAdjunct(config, exp).toStreamingPattern(config);
        if (pattern == null && exp instanceof SlashExpression && isPathFromStreamedRoot(exp, true)) {
            // an absolute path such as /a/b, evaluated with the streamed document node as context
            try {
                pattern = exp.toPattern(config);
            } catch (XPathException e) {
                return null;
            }
        }
        return pattern;
    }

    /**
     * Ask whether an expression is a plain path, without predicates, that starts at the root of
     * the streamed document (the root expression being known to be the streamed context node,
     * not an ancestor of it) and goes down by subtree axes only
     */

    private static boolean isPathFromStreamedRoot(Expression exp, boolean first) {
        if (exp instanceof SlashExpression) {
            SlashExpression path = (SlashExpression) exp;
            return isPathFromStreamedRoot(path.getSelectExpression(), first) &&
                    isPathFromStreamedRoot(path.getActionExpression(), false);
        } else if (exp instanceof RootExpression) {
            PostureAndSweep ps = getPostureAndSweepIfKnown(exp);
            return first && ps != null && ps.getPosture().isIncremental();
        } else if (exp instanceof AxisExpression) {
            return !first && AxisInfo.isSubtreeAxis[((AxisExpression) exp).getAxis()];
        }
        return false;
    }

    private static Configuration getConfiguration(Expression exp) {
        return exp.getRetainedStaticContext() == null ? null : exp.getConfiguration();
    }
}
