/*
 * Emits bytecode into the compiler's current method that validates the lexical value in argument 0
 * and leaves either null or a ValidationFailure on the operand stack. Whitespace is normalized
 * first and written back to argument 0, so every later check sees the normalized text. When the
 * built-in base is xs:string, each facet is tested directly on the string. Otherwise the text is
 * converted with a StringConverter, and most facets are tested against the resulting atomic value.
 * Each failed check jumps to one shared fail label with the failing facet on the stack.
 */
package com.welromex.ee.bytecode.simtype;

import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.LabelInfo;
import com.welromex.ee.schema.AssertionFacet;
import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.LengthRangeFacet;
import com.welromex.ee.schema.MaxLengthFacet;
import com.welromex.ee.schema.MinLengthFacet;
import com.welromex.ee.schema.PatternFacet;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.WhitespaceFacet;

import java.util.Arrays;
import java.util.List;

import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.regex.UnicodeString;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Whitespace;

/**
 * Generate bytecode that carries out the validation of a value of a user-defined atomic type.
 * The supplied value is a CharSequence regardless of the type. For types not derived from xs:string it is
 * converted to the built-in base type using a StringConverter.
 */

public class AtomicTypeValidatorCompiler {

    private UserAtomicType type;

    /**
     * Create a validator compiler
     *
     * @param type the user-defined atomic type to be compiled
     */

    public AtomicTypeValidatorCompiler(UserAtomicType type) {
        this.type = type;
        // This check only runs when Java assertions are enabled, so callers should test
        // isCompilable before constructing.
        assert type.isCompilable();
    }

    /**
     * Compile an atomic type validator
     *
     * @param compiler the compiler service
     * @param rules    the conversion rules
     * @throws CannotCompileException if the schema type cannot be compiled for some reason
     */

    public void compileAtomicValidator(CompilerService compiler, ConversionRules rules) throws CannotCompileException {
        BuiltInAtomicType base = (BuiltInAtomicType)type.getBuiltInBaseType();
        Generator ga = compiler.getCurrentGenerator();
        GeneratedMethodInfo mi = compiler.getCurrentMethod();

        // Only a built-in base of exactly xs:string takes this branch; any other fingerprint goes
        // to the conversion branch below.
        if (base.getFingerprint() == StandardNames.XS_STRING) {

            // String-derived types. Use direct string matching.

            int action = type.getWhitespaceAction();
            // This must come before every facet check, because normalization replaces argument 0.
            // For example, with collapse, "  a  b " becomes "a b", whose length is then 3.
            compileWhitespaceProcessing(ga, action);
            boolean needUnicode = false;
            boolean needLength = false;
            // This first pass decides which derived values are needed, so each one is computed
            // once however many facets use it.
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof LengthRangeFacet) {
                    needLength = true;
                } else if (f instanceof PatternFacet) {
                    needUnicode = true;
                }
            }
            int unicodeLoc = -1;
            int lengthLoc = -1;
            if (needUnicode) {
                // The UnicodeString is built only when a pattern facet exists, because the pattern
                // checks below call RegularExpression.matches on it.
                unicodeLoc = ga.newLocal(UnicodeString.class);
                ga.loadArg(0);
                ga.invokeStaticMethod(UnicodeString.class, "makeUnicodeString", CharSequence.class);
                ga.storeLocal(unicodeLoc);
            }
            if (needLength) {
                lengthLoc = ga.newLocal(int.class);
                // When the UnicodeString already exists its uLength is reused; otherwise
                // getStringLength is called on the text. Either way the length lands in one int
                // local shared by all length facets.
                if (needUnicode) {
                    ga.loadLocal(unicodeLoc);
                    ga.invokeInstanceMethod(UnicodeString.class, "uLength");
                    ga.storeLocal(lengthLoc);
                } else {
                    ga.loadArg(0);
                    ga.invokeStaticMethod(StringValue.class, "getStringLength", CharSequence.class);
                    ga.storeLocal(lengthLoc);
                }
            }
            // This is the shared target for every failed string check. Each failing branch pushes
            // its facet first, so the code at this label finds the facet on the stack.
            LabelInfo failLabel = mi.newLabel("fail");
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof LengthFacet) {
                    // The facet value is narrowed to int because it is compared with the int
                    // length local by an integer compare.
                    int required = (int)((LengthFacet) f).toLong();
                    ga.loadLocal(lengthLoc);
                    ga.push(required);
                    LabelInfo ok = mi.newLabel("lengthOK");
                    // The jump skips the failure when the comparison holds. Otherwise the facet is
                    // pushed as the cause and control goes to the fail label; for example, a
                    // length facet of 5 with input "abc" gives 3, which fails.
                    ga.ifICmp(153, ok.label()); // EQ
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof MinLengthFacet) {
                    int required = (int)((MinLengthFacet) f).toLong();
                    ga.loadLocal(lengthLoc);
                    ga.push(required);
                    LabelInfo ok = mi.newLabel("minLengthOK");
                    ga.ifICmp(156, ok.label()); // GE
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof MaxLengthFacet) {
                    int required = (int)((MaxLengthFacet) f).toLong();
                    ga.loadLocal(lengthLoc);
                    ga.push(required);
                    LabelInfo ok = mi.newLabel("maxLengthOK");
                    ga.ifICmp(158, ok.label()); // LE
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof PatternFacet) {
                    RegularExpression regex = ((PatternFacet) f).getRegularExpression();
                    // The regex is pushed first as the receiver, then the UnicodeString as the
                    // argument of matches.
                    ExpressionCompiler.allocateStatic(compiler, regex);
                    ga.loadLocal(unicodeLoc);
                    ga.invokeInstanceMethod(RegularExpression.class, "matches", CharSequence.class);
                    LabelInfo ok = mi.newLabel("patternOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof EnumerationFacetSet) {
                    List<String> values = ((EnumerationFacetSet)f).getStringValues();
                    String[] valueArray = values.toArray(new String[0]);
                    // The values are sorted at compile time because the generated code looks up
                    // the input with Arrays.binarySearch, which needs a sorted array.
                    Arrays.sort(valueArray);
                    ExpressionCompiler.allocateStatic(compiler, valueArray);
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(CharSequence.class, "toString");
                    ga.invokeStaticMethod(Arrays.class, "binarySearch", Object[].class, Object.class);
                    LabelInfo ok = mi.newLabel("enumOK");
                    // binarySearch returns the index when the value is found and a negative number
                    // otherwise. For example, ["red","blue"] sorts to ["blue","red"], and "green"
                    // yields -2, which fails.
                    ga.ifZCmp(156, ok.label()); // GE
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof AssertionFacet) {
                    // The facet is pushed as the receiver, then the text wrapped as a string value
                    // and the conversion rules, matching the parameters of testAtomicValue.
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.loadArg(0);
                    ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
                    ExpressionCompiler.allocateStatic(compiler, rules);
                    ga.invokeInstanceMethod(AssertionFacet.class, "testAtomicValue", AtomicValue.class, ConversionRules.class);
                    LabelInfo ok = mi.newLabel("assertOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof WhitespaceFacet) {
                    // no-op
                } else {
                    // Any other facet cannot be compiled here
                    throw new CannotCompileException(f.getName(), false);
                }
            }
            LabelInfo exit = mi.newLabel("exit");
            // On the success path, null means the value is valid, and the jump skips building the
            // failure.
            ga.pushNull();
            ga.goTo(exit);
            mi.placeLabel(failLabel);
            ga.loadArg(0);
            ga.invokeStaticMethod(StringValue.class, "makeStringValue", CharSequence.class);
            // The swaps reorder the stack from facet, value to value, type, facet, which is the
            // argument order makeValidationFailure takes.
            ga.swap();
            ExpressionCompiler.allocateStatic(compiler, type);
            ga.swap();
            ga.invokeStaticMethod(UserSimpleType.class, "makeValidationFailure", AtomicSequence.class, SimpleType.class, Facet.class);
            // Both paths meet here with one reference on the stack: null or the ValidationFailure.
            mi.placeLabel(exit);



        } else {

            // Other types. Use a StringConverter to convert to the built-in base type.

            LabelInfo failLabel = mi.newLabel("fail");
            int action = type.getWhitespaceAction();
            compileWhitespaceProcessing(ga, action);
            int atomicLoc = ga.newLocal(AtomicValue.class);
            BuiltInAtomicType builtInBase = (BuiltInAtomicType)type.getBuiltInBaseType();
            // The converter from xs:string to the built-in base is resolved once at compile time,
            // so the generated code converts without looking it up.
            StringConverter converter = (StringConverter)rules.getConverter(BuiltInAtomicType.STRING, builtInBase);
            ExpressionCompiler.allocateStatic(compiler, converter);
            ga.loadArg(0);
            ga.invokeInstanceMethod(StringConverter.class, "convertString", CharSequence.class);
            // The conversion result is duplicated. One copy is consumed by the instance test; the
            // other is either cast and stored as the atomic value or returned at failBasic.
            ga.dup();
            LabelInfo failBasic = mi.newLabel("failBasic");
            // A ValidationFailure here means the text could not be converted to the base type, and
            // it is returned as is without testing any facet.
            ga.ifInstance(ValidationFailure.class, failBasic);
            ga.checkClass(AtomicValue.class);
            ga.storeLocal(atomicLoc);
            for (Facet f : type.getExtendedFacetList()) {
                if (f instanceof WhitespaceFacet) {
                    // no-op
                } else if (f instanceof PatternFacet) {
                    RegularExpression regex = ((PatternFacet) f).getRegularExpression();
                    ExpressionCompiler.allocateStatic(compiler, regex);
                    // Unlike the string branch, patterns are matched against the normalized
                    // lexical text in argument 0, not the converted value.
                    ga.loadArg(0);
                    ga.invokeInstanceMethod(RegularExpression.class, "matches", CharSequence.class);
                    LabelInfo ok = mi.newLabel("patternOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else if (f instanceof AssertionFacet) {
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.loadLocal(atomicLoc);
                    ExpressionCompiler.allocateStatic(compiler, rules);
                    ga.invokeInstanceMethod(AssertionFacet.class, "testAtomicValue", AtomicValue.class, ConversionRules.class);
                    LabelInfo ok = mi.newLabel("valueOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                } else {
                    // Any other facet is checked by its own testAtomicValue on the converted
                    // value, so no facet kind raises CannotCompileException in this branch.
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.loadLocal(atomicLoc);
                    ga.invokeInstanceMethod(Facet.class, "testAtomicValue", AtomicValue.class);
                    LabelInfo ok = mi.newLabel("valueOK");
                    ga.ifTrue(ok);
                    ExpressionCompiler.allocateStatic(compiler, f);
                    ga.goTo(failLabel);
                    mi.placeLabel(ok);
                }
            }
            LabelInfo exit = mi.newLabel("exit");
            ga.pushNull();
            ga.goTo(exit);
            mi.placeLabel(failBasic);
            // The remaining copy of the conversion result is cast to ValidationFailure and becomes
            // the result.
            ga.checkClass(ValidationFailure.class);
            ga.goTo(exit);
            mi.placeLabel(failLabel);
            // For a failing facet, the converted atomic value is reported rather than the text,
            // and the swaps order value, type and facet as makeValidationFailure expects.
            ga.loadLocal(atomicLoc);
            ga.swap();
            ExpressionCompiler.allocateStatic(compiler, type);
            ga.swap();
            ga.invokeStaticMethod(UserSimpleType.class, "makeValidationFailure", AtomicSequence.class, SimpleType.class, Facet.class);
            mi.placeLabel(exit);

        }
    }

    /**
     * Generate code for whitespace normalization
     * @param ga        The Generator, wrapping the ASM bytecode writer
     * @param action    The whitespace action (preserve/replace/collapse/trim) to be applied
     */

    private void compileWhitespaceProcessing(Generator ga, int action) {
        // Each action calls the matching Whitespace helper and stores the result back into
        // argument 0. Any other action, such as preserve, emits nothing and leaves the text
        // unchanged.
        if (action == Whitespace.COLLAPSE) {
            ga.loadArg(0);
            ga.invokeStaticMethod(Whitespace.class, "collapseWhitespace", CharSequence.class);
            ga.storeArg(0);
        } else if (action == Whitespace.TRIM) {
            ga.loadArg(0);
            ga.invokeStaticMethod(Whitespace.class, "trim", CharSequence.class);
            ga.storeArg(0);
        } else if (action == Whitespace.REPLACE) {
            ga.loadArg(0);
            ga.invokeStaticMethod(Whitespace.class, "normalizeWhitespace", CharSequence.class);
            ga.storeArg(0);
        }
    }
}
