package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.value.SequenceType;

/**
 * Streaming adjunct for xsl:call-template. The general rules apply to the parameters; unless the
 * called template declares that it has no context item ({@code xsl:context-item use="absent"}),
 * the context item is passed to it as well, as an implicit operand with usage navigation, since
 * the called template may navigate anywhere from it. A call that passes a streamed node is
 * therefore not streamable.
 */

public class CallTemplateAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        CallTemplate exp = (CallTemplate) getExpression();
        List<Operand> operands = new ArrayList<>();
        for (Operand o : exp.operands()) {
            operands.add(o);
        }
        NamedTemplate target = exp.getTargetTemplate();
        if (contextInfo.getContextItemPosture() != Posture.GROUNDED && (target == null || !target.isAbsentFocus())) {
            ContextItemExpression cie = new ContextItemExpression();
            ExpressionTool.copyLocationInfo(exp, cie);
            cie.setStaticInfo(contextInfo);
            operands.add(new Operand(exp, cie, new OperandRole(0, OperandUsage.NAVIGATION, SequenceType.ANY_SEQUENCE)));
        }
        return Streamability.generalStreamabilityRules(exp, operands, contextInfo, reasons);
    }
}
