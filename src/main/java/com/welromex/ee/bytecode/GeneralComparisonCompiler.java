package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.util.Callback;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.bytecode.util.OnEmpty;

import java.util.Stack;

import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.Token;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.expr.sort.CodepointCollatingComparer;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.expr.sort.ComparableAtomicValueComparer;
import net.sf.saxon.expr.sort.UntypedNumericComparer;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.NumericType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;

/*
* Handle the compilation of general comparison operators, both when the result is a boolean value,
 * and when it has to be returned in a more general context
*/
public class GeneralComparisonCompiler extends ToBooleanCompiler {

    /**
     * Compile code to return a boolean result.
     *
     * @param compilerService the compiler service
     * @param parent  the expression object being evaluated
     * @throws CannotCompileException
     */

    @Override
    public void compileToBoolean(CompilerService compilerService, Expression parent)
            throws CannotCompileException {

        int cardinality = ((GeneralComparison)parent).getComparisonCardinality();
        switch (cardinality) {

            case 0:
                // one-to-one
                compileToBooleanOneToOne(compilerService, (GeneralComparison) parent);
                break;

            case 1:
                // many-to-one
                compileToBooleanManyToOne(compilerService, (GeneralComparison) parent);
                break;

            case 2:
                // many-to-many
                compileToBooleanManyToMany(compilerService, (GeneralComparison) parent);
                break;

            // Any other cardinality code emits nothing here.
            default:
                break;
        }
    }


    /**
     * Compile the instruction to produce a boolean result when both operands are singletons.
     * @param compilerService
     * @param parent The GeneralComparison expression being compiled
     */

    private void compileToBooleanOneToOne(CompilerService compilerService, GeneralComparison parent)
            throws CannotCompileException {
        TypeHierarchy th = compilerService.getConfiguration().getTypeHierarchy();
        Generator generator = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        visitAnnotation(compilerService, "GeneralComparison-OneToOne-boolean");
        Expression lhs = parent.getLhsExpression();
        Expression rhs = parent.getRhsExpression();
        AtomicType t0 = (AtomicType)lhs.getItemType().getPrimitiveItemType();
        AtomicType t1 = (AtomicType)rhs.getItemType().getPrimitiveItemType();

        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("sngCompEnd");
        // When both static types are strings or untyped, the operands are compiled straight to
        // java.lang.String, with no AtomicValue wrapping and no conversion logic.
        if ((t0.equals(BuiltInAtomicType.UNTYPED_ATOMIC)
                || th.isSubType(t0, BuiltInAtomicType.STRING)) &&
                (t1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)
                        || th.isSubType(t1, BuiltInAtomicType.STRING))) {
            // EVALUATE X0, returning FALSE if X0 is ()
            Stack<Class> stack = new Stack<Class>();
            // The stack description is passed so that an empty right operand pops the left string
            // already pushed before it jumps to returnFalse.
            compilerService.compileToPrimitive(
                    lhs, String.class, new OnEmpty.UnwindAndJump(stack, returnFalse));
            // LEVEL: +1
            // Stack [String]
            stack.add(String.class);
            // EVALUATE X1, returning FALSE if X1 is ()
            // Stack [String, String]
            // LEVEL: +2
            compilerService.compileToPrimitive(
                    rhs, String.class, new OnEmpty.UnwindAndJump(stack, returnFalse));

            // DO THE COMPARISON
            if (parent.getAtomicComparer() instanceof CodepointCollatingComparer) {
                // Stack: [String, String]
                switch (parent.getSingletonOperator()) {
                    case Token.FEQ:
                        // Codepoint equality of two Strings is plain String.equals.
                        generator.invokeInstanceMethod(Object.class, "equals", Object.class);
                        // Stack: [boolean]
                        generator.goTo(end);
                        break;
                    case Token.FNE:
                        generator.invokeInstanceMethod(Object.class, "equals", Object.class);
                        generator.not();
                        // Stack: [boolean]
                        generator.goTo(end);
                        break;
                    case Token.FLT:
                    case Token.FLE:
                    case Token.FGT:
                    case Token.FGE:
                    default:
                        // With codepoint collation, compareCS is used for the ordering operators,
                        // so that supplementary characters sort by codepoint. The int result is
                        // tested against zero with the translated operator.
                        generator.invokeStaticMethod(
                                CodepointCollator.class,
                                "compareCS",
                                CharSequence.class,
                                CharSequence.class);
                        // Stack: [int]
                        generator.ifZCmp(ValueComparisonCompiler.translateOperator(parent.getSingletonOperator()), returnTrue.label());
                        generator.goTo(returnFalse);
                        break;
                }
            } else {
                allocateStatic(compilerService, parent.getAtomicComparer().getCollator());
                // Stack: [String, String, StringCollator]; move the collator below the two strings
                generator.dupX2();
                generator.pop();
                // Stack: [StringCollator, String, String]
                generator.invokeInstanceMethod(StringCollator.class, "compareStrings", CharSequence.class, CharSequence.class);
                // Stack: [int]
                generator.ifZCmp(ValueComparisonCompiler.translateOperator(parent.getSingletonOperator()), returnTrue.label());
                generator.goTo(returnFalse);
            }
            // Left operand evaluates to true
            methodInfo.placeLabel(returnTrue);
            // No change of Stack
            generator.push(true);
            // Stack: [boolean]
            generator.goTo(end);
            // Left operand evaluates to false
            methodInfo.placeLabel(returnFalse);
            // No change of Stack
            generator.push(false);
            // Stack: [boolean]
            methodInfo.placeLabel(end);
        } else {
            // EVALUATE X0, returning FALSE if X0 is ()
            // Stack: []
            compilerService.compileToItem(lhs);
            // This test must be done before compiling the second operand, in
            // case it won't be evaluated because the first is an empty sequence.
            // Stack: result for LHS
            if (Cardinality.allowsZero(lhs.getCardinality())) {
                LabelInfo nonNullArg0 = methodInfo.newLabel("nonNullArg0");
                generator.dup();
                // Stack: result/dup for LHS
                generator.ifNonNull(nonNullArg0.label());
                generator.pop();
                // Stack:
                generator.goTo(returnFalse);
                methodInfo.placeLabel(nonNullArg0);
            }
            // Stack: result for LHS
            // EVALUATE X1, returning FALSE if X1 is ()
            // Safely compile RHS
            // Stack: result for LHS
            compilerService.compileToItem(rhs);
            // LEVEL: +1
            if (Cardinality.allowsZero(rhs.getCardinality())) {
                LabelInfo nonNullArg1 = methodInfo.newLabel("nonNullArg1");
                generator.dup();
                // LEVEL: +2
                // Stack: result for LHS, result/dup for RHS
                generator.ifNonNull(nonNullArg1.label());
                // Stack: result for LHS, result for RHS
                generator.pop2();
                generator.goTo(returnFalse);
                // LEVEL: +1
                // Stack: result for LHS, result for RHS (non-null)
                methodInfo.placeLabel(nonNullArg1);
            }
            // DO THE COMPARISON
            int item0 = methodInfo.allocateLocal(AtomicValue.class);
            int item1 = methodInfo.allocateLocal(AtomicValue.class);
            // The right value is on top, so it is stored first. Each value is cast to AtomicValue
            // so it fits its typed local.
            generator.checkClass(AtomicValue.class);
            generator.storeLocal(item1);
            // LEVEL: +1
            // Stack: result for LHS
            generator.checkClass(AtomicValue.class);
            generator.storeLocal(item0);
            // LEVEL: +0
            boolean checkTypes = parent.needsRuntimeCheck();
            generateComparisonCode(compilerService, parent, returnTrue, returnFalse, end, item0, item1, t0, t1, checkTypes);
            methodInfo.placeLabel(returnTrue);
            // LEVEL: +0
            generator.push(true);
            generator.goTo(end);
            methodInfo.placeLabel(returnFalse);
            // LEVEL: +0
            generator.push(false);
            methodInfo.placeLabel(end);
            methodInfo.releaseLocal(item0);
            methodInfo.releaseLocal(item1);
        }
    }

    /**
     * Compile the instruction to produce a boolean result when the left operand
     * may be a sequence and the right operand is a single item.
     * @param compilerService
     * @param parent
     */

    private void compileToBooleanManyToOne(CompilerService compilerService, GeneralComparison parent)
            throws CannotCompileException {
        Generator generator = compilerService.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compilerService.getCurrentMethod();
        visitAnnotation(compilerService, "GeneralComparison-ManyToOne-boolean");
        Expression lhs = parent.getLhsExpression();
        Expression rhs = parent.getRhsExpression();
        AtomicType t0 = (AtomicType)lhs.getItemType().getPrimitiveItemType();
        AtomicType t1 = (AtomicType)rhs.getItemType().getPrimitiveItemType();

        LabelInfo returnTrue = methodInfo.newLabel("returnTrue");
        LabelInfo returnFalse = methodInfo.newLabel("returnFalse");
        LabelInfo end = methodInfo.newLabel("genCompEnd");

        // EVALUATE X1, returning FALSE if X1 is ()
        // Safely compile RHS
        // Stack: []
        compilerService.compileToItem(rhs);
        // LEVEL: +1
        if (Cardinality.allowsZero(rhs.getCardinality())) {
            LabelInfo nonNullArg1 = methodInfo.newLabel("nonNullArg1");
            generator.dup();
            // LEVEL: +2
            // Stack: result/dup for RHS
            generator.ifNonNull(nonNullArg1.label());
            // Stack: result for RHS
            generator.pop();
            generator.goTo(returnFalse);
            // LEVEL: +1
            // Stack: result for RHS (non-null)
            methodInfo.placeLabel(nonNullArg1);
        }
        // Stack: rhs result
        int item0 = methodInfo.allocateLocal(AtomicValue.class);
        int item1 = methodInfo.allocateLocal(AtomicValue.class);
        generator.checkClass(AtomicValue.class);
        generator.storeLocal(item1);
        compilerService.compileToIterator(lhs);
        int iter0 = methodInfo.allocateLocal(SequenceIterator.class);
        // Stack: iterator
        // STORE ITERATOR
        generator.storeLocal(iter0);
        // NEW LABEL
        LabelInfo loop = methodInfo.placeNewLabel("compLoop");
        LabelInfo out = methodInfo.newLabel("compout");
        // Stack: []
        // LOOP START
        //   LEVEL: +0
        //   Stack: []
        //   LOAD ITERATOR
        generator.loadLocal(iter0);
        //   Stack: iterator
        //   CALL NEXT ON ITERATOR TO GET ITEM FROM SEQUENCE
        generator.invokeInstanceMethod(SequenceIterator.class, "next");
        //   Stack: item
        generator.checkClass(AtomicValue.class);
        //   LEVEL: +1
        generator.storeLocal(item0);
        //   IF ITEM NULL, JUMP TO FALSE
        generator.loadLocal(item0);
        //   Stack: item
        generator.ifNull(returnFalse.label());
        //   Stack: []
        //   COMPARE
        boolean checkTypes = parent.needsRuntimeCheck();
        // The loop label is passed as returnFalse, so a failed comparison moves on to the next
        // left item instead of ending.
        generateComparisonCode(compilerService, parent, returnTrue, loop, out, item0, item1, t0, t1, checkTypes);

        //   SUCCEED OR PLACE COMPARISON RESULT ON STACK
        methodInfo.placeLabel(out);
        //   Stack: Boolean
        generator.ifTrue(returnTrue);
        //   LEVEL: +0
        //   Stack: []
        //   END OF LOOP
        generator.goTo(loop);
        // Left operand evaluates to true
        methodInfo.placeLabel(returnTrue);
        //   Stack: []
        generator.loadLocal(iter0);
        //   Stack: iterator
        generator.invokeInstanceMethod(SequenceIterator.class, "close");
        // LEVEL: +0
        // Stack: []
        generator.push(true);
        // Stack: [boolean]
        generator.goTo(end);
        // Left operand evaluates to false
        methodInfo.placeLabel(returnFalse);
        // LEVEL: +0
        // Stack: []
        generator.push(false);
        // Stack: [boolean]
        methodInfo.placeLabel(end);
        methodInfo.releaseLocal(item0);
        methodInfo.releaseLocal(item1);
        methodInfo.releaseLocal(iter0);
    }

    /**
     * Compile the instruction to produce a boolean result when both operands are sequences
     *  (this violates the general contract for compileToBoolean)
     * @param compilerService
     * @param parent
     */

    public void compileToBooleanManyToMany(CompilerService compilerService, GeneralComparison parent)
            throws CannotCompileException {

        Generator generator = compilerService.getCurrentGenerator();
        Expression lhs = parent.getLhsExpression();
        Expression rhs = parent.getRhsExpression();
        // Many-to-many comparisons are not expanded inline. The expression object itself is loaded
        // and evaluateManyToMany is called with both iterators and the context.
        allocateStatic(compilerService, parent);
        compilerService.compileToIterator(lhs);
        compilerService.compileToIterator(rhs);
        compilerService.generateGetContext();
        generator.invokeInstanceMethod(
                GeneralComparison.class, "evaluateManyToMany",
                SequenceIterator.class, SequenceIterator.class,
                XPathContext.class);
    }

    /**
     * Generate code to do a single comparison of two atomic values held in local variables,
     * converting an untyped atomic operand to the type of the other operand where necessary
     * @param compiler
     * @param parent the ComparisonExpression being compiled
     * @param returnTrue label to jump to if true
     * @param returnFalse label to jump to if false
     * @param end label to jump to at the end of the comparison
     * @param item0 the local variable containing the LHS
     * @param item1 the local variable containing the RHS
     * @param t0 the static primitive type of the LHS
     * @param t1 the static primitive type of the RHS
     * @param checkTypes true if a run-time check that the operands are comparable is needed
     */

    public static void generateComparisonCode(CompilerService compiler,
                                              ComparisonExpression parent,
                                              LabelInfo returnTrue,
                                              LabelInfo returnFalse,
                                              LabelInfo end,
                                              int item0,
                                              int item1,
                                              AtomicType t0,
                                              AtomicType t1,
                                              boolean checkTypes) {

        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        Generator generator = compiler.getCurrentGenerator();
        GeneratedMethodInfo methodInfo = compiler.getCurrentMethod();
        ConversionRules rules = compiler.getConfiguration().getConversionRules();
        
        visitAnnotation(compiler, "generateComparisonCode-GeneralComp");

        // Handle case where one operand is untyped atomic and the other is not.
        LabelInfo notUntyped0 = methodInfo.newLabel("notUntyped0");
        LabelInfo notNumeric0 = methodInfo.newLabel("notNumeric0");
        LabelInfo doneConversion0 = methodInfo.newLabel("doneConversion0");
        LabelInfo notUntyped1 = methodInfo.newLabel("notUntyped1");
        LabelInfo notNumeric1 = methodInfo.newLabel("notNumeric1");
        LabelInfo doneConversion1 = methodInfo.newLabel("doneConversion1");
        // Holds whether the run-time comparability test still has to run. The converting paths
        // store false here, because a converted value already has the other operand's type.
        int checkTypesBool = methodInfo.allocateLocal(boolean.class);

        // Record whether the types need to be checked at run time; this is cleared
        // once an untyped operand has been converted
        // Stack []
        generator.push(checkTypes);
        // LEVEL: +1
        generator.storeLocal(checkTypesBool);
        // Stack []

        if (th.relationship(t0, BuiltInAtomicType.UNTYPED_ATOMIC) != 4) {
            // Stack []
            generator.loadArgOrLocal(item0);
            // Stack [(LHS)]
            generator.ifNotInstance(UntypedAtomicValue.class, notUntyped0);
            // Stack []
            // expr0 is untyped. Convert it to the type of expr1, or, to be more precise,
            // to the primitive type of expr1.

            // Case where other operand is numeric
            generator.loadArgOrLocal(item1);
            // Stack: [(RHS)]
            generator.ifInstance(UntypedAtomicValue.class, doneConversion1);
            // Stack []
            if (th.relationship(t1, NumericType.getInstance()) != 4) {
                generator.loadArgOrLocal(item1);
                // Stack: [(RHS)]
                generator.ifNotInstance(NumericValue.class, notNumeric0);
                // Stack: []
                generator.loadArgOrLocal(item0);
                // Stack: [(LHS)]
                generator.checkClass(UntypedAtomicValue.class);
                generator.loadArgOrLocal(item1);
                // Stack: [LHS, RHS]
                generator.checkClass(NumericValue.class);
                generator.push(parent.getSingletonOperator());
                // Stack: [LHS, RHS, int]
                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
                // An untyped value compared with a number goes through UntypedNumericComparer,
                // which leaves the boolean on the stack and jumps to end. The untyped-to-string
                // conversion path below is skipped for this case.
                generator.invokeStaticMethod(UntypedNumericComparer.class, "quickCompare",
                            UntypedAtomicValue.class, NumericValue.class, int.class, ConversionRules.class);
                // Stack: [boolean]
                generator.goTo(end);
                methodInfo.placeLabel(notNumeric0);

            }

            // Stack []

            if (t1 == BuiltInAtomicType.ANY_ATOMIC) {
                allocateStatic(compiler, rules);
                generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
                generator.loadArgOrLocal(item1);
                generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                generator.invokeInstanceMethod(
                        ConversionRules.class, "getConverter",
                        AtomicType.class, AtomicType.class);
            } else {
                // With a known target type, the converter is built once at compile time and loaded
                // as a static constant.
                Converter untypedToOther = rules.getConverter(
                        BuiltInAtomicType.UNTYPED_ATOMIC, t1);
                // Stack: [Converter u2x]
                allocateStatic(compiler, untypedToOther);
            }
            // Stack: [Converter u2x]

            generator.loadArgOrLocal(item0);
            // Stack: [Converter u2x, (LHS)]

            generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
            // Stack: [ConversionResult]
            generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
            // Stack: [AtomicValue]
            generator.storeArgOrLocal(item0);
            // Stack []
            generator.push(false);
            // LEVEL: +1
            generator.storeLocal(checkTypesBool);
            // Stack []
            methodInfo.placeLabel(doneConversion0);
            methodInfo.placeLabel(notUntyped0);
        }

        // Now repeat the process for the other operand
        // Stack []

        if (th.relationship(t1, BuiltInAtomicType.UNTYPED_ATOMIC) != 4) {
            // When the right type is statically untypedAtomic, the instance test is not needed,
            // since the value must be untyped.
            if (t1 != BuiltInAtomicType.UNTYPED_ATOMIC) {
                // Stack: []
                generator.loadArgOrLocal(item1);
                // Stack: [(RHS)]
                generator.ifNotInstance(UntypedAtomicValue.class, notUntyped1);
                // Stack: []
                // expr1 is untyped. Convert it to the type of expr0, or, to be more precise,
                // to the primitive type of expr0.
            }

            if (th.relationship(t0, NumericType.getInstance()) != 4) {
                generator.loadArgOrLocal(item0);
                // Stack: [(LHS)]
                generator.ifNotInstance(NumericValue.class, notNumeric1);
                // Stack: []
                generator.loadArgOrLocal(item1);
                // Stack: [(RHS)]
                generator.checkClass(UntypedAtomicValue.class);
                generator.loadArgOrLocal(item0);
                // Stack: [(RHS), (LHS)]
                generator.checkClass(NumericValue.class);
                // The operands are swapped for quickCompare, which takes the untyped value first,
                // so the operator is inverted to keep its meaning. For example, "3 < $u" becomes
                // "$u > 3".
                generator.push(Token.inverse(parent.getSingletonOperator()));
                // Stack: [(RHS), (LHS), int]
                allocateStatic(compiler, compiler.getConfiguration().getConversionRules());
                generator.invokeStaticMethod(UntypedNumericComparer.class, "quickCompare",
                            UntypedAtomicValue.class, NumericValue.class, int.class, ConversionRules.class);
                // Stack: [boolean]
                generator.goTo(end);
                methodInfo.placeLabel(notNumeric1);
            }

            // When the left type is only known as anyAtomicType, the converter is looked up at run
            // time from the actual primitive type of the value.
            if (t0 == BuiltInAtomicType.ANY_ATOMIC) {
                allocateStatic(compiler, rules);
                generator.getStaticField(BuiltInAtomicType.class, "UNTYPED_ATOMIC", BuiltInAtomicType.class);
                // Stack: [RULES, AT_UNTYPED_ATOMIC]
                generator.loadArgOrLocal(item0);
                // Stack: [RULES, AT_UNTYPED_ATOMIC, (LHS)]
                generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
                // Stack: [RULES, AT_UNTYPED_ATOMIC, IT_EXPR_TYPE]
                generator.invokeInstanceMethod(
                        ConversionRules.class, "getConverter",
                        AtomicType.class, AtomicType.class);
                // Stack: [CONVERTER]
                generator.loadArgOrLocal(item1);
                // Stack: [CONVERTER, (RHS)]
                generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                // Stack: [ConversionResult]
                generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                // Stack: [AtomicValue]
                generator.storeArgOrLocal(item1);
                // Stack []
                generator.push(false);
                // Stack: [boolean]
                generator.storeLocal(checkTypesBool);
                // Stack []
                generator.goTo(doneConversion1);
            } else if (t0 != BuiltInAtomicType.STRING) {
                Converter untypedToOther = rules.getConverter(
                        BuiltInAtomicType.UNTYPED_ATOMIC, t0);
                // Stack: []
                allocateStatic(compiler, untypedToOther);
                // Stack: [Converter u2x]
                generator.loadArgOrLocal(item1);
                // Stack: [Converter u2x, (RHS)]
                generator.invokeInstanceMethod(Converter.class, "convert", AtomicValue.class);
                // Stack: [ConversionResult]
                generator.invokeInstanceMethod(ConversionResult.class, "asAtomic");
                // Stack: [AtomicValue]
                generator.storeArgOrLocal(item1);
                // Stack []
                generator.push(false);
                // Stack: [boolean]
                generator.storeLocal(checkTypesBool);
                // Stack []
                generator.goTo(doneConversion1);
            }

        }
        methodInfo.placeLabel(doneConversion1);
        methodInfo.placeLabel(notUntyped1);

        // check at run time that the operand types are comparable, unless an untyped
        // operand has already been converted to the type of the other

        if (checkTypes) {
            LabelInfo doNotCheckTypes = methodInfo.newLabel("doneCheckingTypes");
            generator.loadLocal(checkTypesBool);
            // Stack: [boolean]
            generator.ifFalse(doNotCheckTypes);

            // Stack: []
            generator.loadArgOrLocal(item0);
            // Stack: [(LHS)]
            generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            // Stack: [(LHS Type)]
            generator.loadArgOrLocal(item1);
            // Stack: [(LHS Type), (RHS)]
            generator.invokeInstanceMethod(AtomicValue.class, "getPrimitiveType");
            // Stack: [(LHS Type), (RHS Type)]
            generator.push(Token.isOrderedOperator(parent.getSingletonOperator()));
            // Stack: [(LHS Type), (RHS Type), boolean]
            generator.invokeStaticMethod(Type.class, "isGuaranteedComparable",
                    BuiltInAtomicType.class, BuiltInAtomicType.class, boolean.class);
            // Stack: [boolean]
            generator.ifTrue(doNotCheckTypes);
            // Stack []

            generator.loadArgOrLocal(item0);
            // Stack: [(LHS)]
            generator.loadArgOrLocal(item1);
            // Stack: [(LHS), (RHS)]
            generator.push(((Expression) parent).getLocation().getSystemId());
            // Stack: [(LHS), (RHS), String]
            generator.push(((Expression) parent).getLocation().getLineNumber());
            // Stack: [(LHS), (RHS), String, int]
            generator.invokeStaticMethod(Callback.class, "makeNonComparableException",
                        AtomicValue.class, AtomicValue.class, String.class, int.class);
            // Stack: [exception expr]
            generator.throwException();

            methodInfo.placeLabel(doNotCheckTypes);
            // Stack: []
        }

        // Explicitly handle floating point comparison with NaN

        if (th.relationship(t0, BuiltInAtomicType.DOUBLE) != 4 ||
                th.relationship(t0, BuiltInAtomicType.FLOAT) != 4) {
            generator.loadArgOrLocal(item0);
            // Stack: [(LHS)]
            generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
            generator.ifTrue((parent.getSingletonOperator() == Token.FNE) ? returnTrue : returnFalse);
        }
        if (th.relationship(t1, BuiltInAtomicType.DOUBLE) != 4 ||
                th.relationship(t1, BuiltInAtomicType.FLOAT) != 4) {
            generator.loadArgOrLocal(item1);
            // Stack: [RHS]
            generator.invokeInstanceMethod(AtomicValue.class, "isNaN");
            generator.ifTrue((parent.getSingletonOperator() == Token.FNE) ? returnTrue : returnFalse);
        }

        // EXECUTE THE COMPARISON
        
        int op = parent.getSingletonOperator();
        // A ComparableAtomicValueComparer lets the value objects compare themselves, with equals
        // for = and !=, and compareTo for the ordering operators.
        if (parent.getAtomicComparer() instanceof ComparableAtomicValueComparer) {
            switch (op) {
                case Token.FEQ:
                case Token.FNE:
                // rely on the equals() method of the value objects

                // Stack: []
                generator.loadLocal(item0);
                // Stack: [(LHS)]
                generator.loadLocal(item1);
                // Stack: [(LHS), (RHS)]
                generator.invokeInstanceMethod(AtomicValue.class, "equals", Object.class);
                // Stack: [boolean]
                if (op == Token.FNE) {
                    // Stack: [boolean]
                    generator.not();
                    // Stack: [boolean]
                }
                generator.goTo(end);
                break;
            case Token.FLT:
            case Token.FLE:
            case Token.FGT:
            case Token.FGE:

                generator.loadLocal(item0);
                // Stack: [(LHS)]
                generator.checkClass(Comparable.class);
                // LEVEL: +1
                generator.loadLocal(item1);
                // Stack: [(LHS), (RHS)]
                generator.invokeInstanceMethod(Comparable.class, "compareTo", Object.class);
                // Stack: [int]
                generator.ifZCmp(ValueComparisonCompiler.translateOperator(op), returnTrue.label());
                // LEVEL: +1
                generator.goTo(returnFalse);
                break;
            default:
                throw new IllegalStateException("unknown operator");
            }
            methodInfo.releaseLocal(checkTypesBool);
        } else if (parent.getAtomicComparer() instanceof CodepointCollatingComparer) {
            switch (op) {
            case Token.FEQ:
            case Token.FNE:
                // rely on the codepointEquals() method of the StringValue class

                generator.loadLocal(item0);
                generator.checkClass(StringValue.class);
                generator.loadLocal(item1);
                generator.checkClass(StringValue.class);
                // Stack: [(LHS), (RHS)]
                generator.invokeInstanceMethod(StringValue.class, "codepointEquals", StringValue.class);
                // Stack: [boolean]
                if (op == Token.FNE) {
                    // Stack: [boolean]
                    generator.not();
                    // Stack: [boolean]
                }
                generator.goTo(end);
                break;
            case Token.FLT:
            case Token.FLE:
            case Token.FGT:
            case Token.FGE: {
                // A string literal known at compile time to hold no surrogate pairs needs no
                // run-time surrogate test.
                boolean lhsIsBmp = parent.getLhsExpression() instanceof StringLiteral &&
                        !UnicodeString.containsSurrogatePairs(((StringLiteral) parent.getLhsExpression()).getStringValue());
                boolean rhsIsBmp = parent.getRhsExpression() instanceof StringLiteral &&
                        !UnicodeString.containsSurrogatePairs(((StringLiteral) parent.getRhsExpression()).getStringValue());
                LabelInfo hasSurrogates = methodInfo.newLabel("hasSurrogates");
                LabelInfo noSurrogates = methodInfo.newLabel("noSurrogates");
                LabelInfo comparisonDone = methodInfo.newLabel("comparisonDone");
                // Stack: []

                if (!lhsIsBmp) {
                    generator.loadLocal(item0);
                    generator.checkClass(StringValue.class);
                    generator.invokeInstanceMethod(StringValue.class, "containsSurrogatePairs");
                    // A nonzero result from containsSurrogatePairs means the left string holds
                    // supplementary characters, so the UTF-16 order that String.compareTo gives
                    // would differ from codepoint order.
                    generator.ifZCmp(154, hasSurrogates.label());    // 154 is "ifNe"
                }
                if (rhsIsBmp) {
                    generator.goTo(noSurrogates.label());
                } else {
                    generator.loadLocal(item1);
                    generator.checkClass(StringValue.class);
                    generator.invokeInstanceMethod(StringValue.class, "containsSurrogatePairs");
                    generator.ifZCmp(153, noSurrogates.label());    // 153 is "ifEq"
                }

                // Reached by a jump when the left operand has surrogates, or by falling through
                // when the right one has them.
                methodInfo.placeLabel(hasSurrogates);
                // Stack: []
                generator.loadLocal(item0);
                generator.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                generator.loadLocal(item1);
                // Stack: [(LHS), RHS]
                generator.invokeInstanceMethod(AtomicValue.class, "getStringValueCS");
                // Stack: [(LHS), (RHS)]
                generator.invokeStaticMethod(
                        CodepointCollator.class,
                        "compareCS",
                        CharSequence.class,
                        CharSequence.class);
                // Stack: [int]
                generator.goTo(comparisonDone);

                methodInfo.placeLabel(noSurrogates);
                generator.loadLocal(item0);
                generator.invokeInstanceMethod(AtomicValue.class, "getStringValue");
                generator.loadLocal(item1);
                // Stack: [(LHS), (RHS)]
                generator.invokeInstanceMethod(AtomicValue.class, "getStringValue");
                // Stack: [(LHS), (RHS)]

                // Without surrogate pairs, comparing the two strings directly gives codepoint order.

                generator.invokeInstanceMethod(String.class, "compareTo", Object.class);
                methodInfo.placeLabel(comparisonDone);
                // Stack: [int]
                generator.ifZCmp(ValueComparisonCompiler.translateOperator(op), returnTrue.label());
                // Stack: []
                generator.goTo(returnFalse);
                break;
            }
            default:
                throw new IllegalStateException("unknown operator");
            }
            methodInfo.releaseLocal(checkTypesBool);
        } else  {

            // Do the comparison using the methods supplied by the AtomicComparer.

            allocateStatic(compiler, parent.getAtomicComparer());

            compiler.generateGetContext();
            // Stack: [AtomicComparer, XPathContext]
            generator.invokeInstanceMethod(AtomicComparer.class, "provideContext", XPathContext.class);
            // Stack: [ATOMIC COMPARER]
            generator.loadArgOrLocal(item0);
            // Stack: (LHS)
            generator.loadArgOrLocal(item1);
            // Stack: [(LHS), (RHS)]

            LabelInfo try1 = methodInfo.newLabel("L0");
            LabelInfo try2 = methodInfo.newLabel("L1");
            LabelInfo catch1 = methodInfo.newLabel("L2");
            // A ClassCastException during the comparison means the values are not comparable
            generator.visitTryCatchBlock(try1, try2, catch1, "java/lang/ClassCastException");
            methodInfo.placeLabel(try1);
            switch (parent.getSingletonOperator()) {
                case Token.FEQ:
                generator.invokeInstanceMethod(AtomicComparer.class, "comparesEqual",
                        AtomicValue.class, AtomicValue.class);
                // Stack: [BOOLEAN)]
                methodInfo.placeLabel(try2);
                generator.goTo(end);
                break;
            case Token.FNE:
                generator.invokeInstanceMethod(AtomicComparer.class, "comparesEqual",
                        AtomicValue.class, AtomicValue.class);
                // Stack: [BOOLEAN)]
                methodInfo.placeLabel(try2);
                generator.not();
                generator.goTo(end);
                break;
            case Token.FLT:
            case Token.FLE:
            case Token.FGT:
            case Token.FGE:
                generator.invokeInstanceMethod(AtomicComparer.class, "compareAtomicValues",
                        AtomicValue.class, AtomicValue.class);
                // Stack: [int])]
                methodInfo.placeLabel(try2);
                generator.ifZCmp(ValueComparisonCompiler.translateOperator(parent.getSingletonOperator()),
                    returnTrue.label());
                // Stack: [])]
                generator.goTo(returnFalse);
                break;
            default:
                throw new UnsupportedOperationException("Unknown operator");
            }
            // The flag local is released after the comparison code has been
            // emitted.
            methodInfo.releaseLocal(checkTypesBool);

            methodInfo.placeLabel(catch1);
            // The handler is entered with the caught exception on the stack, so it is discarded
            // before the error arguments are pushed.
            generator.pop();
            generator.loadLocal(item0);
            generator.loadLocal(item1);
            // Stack: [(LHS), (RHS)]
            generator.push(((Expression) parent).getLocation().getSystemId());
            // Stack: [(LHS), (RHS), String]
            generator.push(((Expression) parent).getLocation().getLineNumber());
            // Stack: [(LHS), (RHS), String, int]
            generator.invokeStaticMethod(Callback.class, "makeNonComparableException",
                        AtomicValue.class, AtomicValue.class, String.class, int.class);
            // Stack: [exception expr]
            generator.throwException();

            generator.goTo(end.label());
        }
    }
}
