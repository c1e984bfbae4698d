/*
 * Chooses and runs a bytecode generator for a cast to an atomic type. Both compile entry points
 * read the operand's static item type and the cast's target type, pass them to
 * getConverterCompiler, and hand the whole expression to the converter compiler that comes back.
 * The selection table looks first at the target type's fingerprint and then at the source's
 * primitive type. Only a fixed set of pairs among boolean, double, float, integer, string and
 * untypedAtomic get a dedicated converter. Any other pair gets a GenericConverterCompiler, or an
 * AnyTypeToStringConverterCompiler when the target is xs:string. Selection happens entirely at
 * compile time, and each call creates a new converter compiler.
 */
package com.welromex.ee.bytecode;

import com.welromex.ee.bytecode.converter.AnyTypeToStringConverterCompiler;
import com.welromex.ee.bytecode.converter.BooleanToDoubleCompiler;
import com.welromex.ee.bytecode.converter.BooleanToFloatCompiler;
import com.welromex.ee.bytecode.converter.BooleanToIntegerCompiler;
import com.welromex.ee.bytecode.converter.BooleanToStringCompiler;
import com.welromex.ee.bytecode.converter.BooleanToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.ConverterCompiler;
import com.welromex.ee.bytecode.converter.ConverterCompiler.GenericConverterCompiler;
import com.welromex.ee.bytecode.converter.DoubleToBooleanCompiler;
import com.welromex.ee.bytecode.converter.DoubleToFloatCompiler;
import com.welromex.ee.bytecode.converter.DoubleToIntegerCompiler;
import com.welromex.ee.bytecode.converter.DoubleToStringCompiler;
import com.welromex.ee.bytecode.converter.DoubleToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.FloatToBooleanCompiler;
import com.welromex.ee.bytecode.converter.FloatToDoubleCompiler;
import com.welromex.ee.bytecode.converter.FloatToIntegerCompiler;
import com.welromex.ee.bytecode.converter.FloatToStringCompiler;
import com.welromex.ee.bytecode.converter.FloatToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.IntegerToBooleanCompiler;
import com.welromex.ee.bytecode.converter.IntegerToDoubleCompiler;
import com.welromex.ee.bytecode.converter.IntegerToFloatCompiler;
import com.welromex.ee.bytecode.converter.IntegerToStringCompiler;
import com.welromex.ee.bytecode.converter.IntegerToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.converter.StringToBooleanCompiler;
import com.welromex.ee.bytecode.converter.StringToDoubleCompiler;
import com.welromex.ee.bytecode.converter.StringToFloatCompiler;
import com.welromex.ee.bytecode.converter.StringToIntegerCompiler;
import com.welromex.ee.bytecode.converter.StringToUntypedAtomicCompiler;
import com.welromex.ee.bytecode.util.CannotCompileException;
import com.welromex.ee.bytecode.util.CompilerService;
import com.welromex.ee.bytecode.util.GeneratedMethodInfo;
import com.welromex.ee.bytecode.util.Generator;
import com.welromex.ee.bytecode.util.OnEmpty;

import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.Converter;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.TypeHierarchy;

public class CastExpressionCompiler extends ToItemCompiler {

    @Override
    public void compileToItem(CompilerService compiler, Expression expression) throws CannotCompileException {
        // The operand's item type is cast to PlainType below, so an item type that is not a
        // PlainType makes this method throw ClassCastException while compiling.
        Expression base = ((CastExpression) expression).getBaseExpression();
        AtomicType targetType = ((CastExpression) expression).getTargetType();
        visitAnnotation(compiler, "CastExpression-Item");

        PlainType sourceType = (PlainType) base.getItemType();
        ConverterCompiler converterCompiler = getConverterCompiler(sourceType, targetType);

        // Unlike compileToPrimitive, this path does not treat the generic fallback specially: even
        // a GenericConverterCompiler is asked to emit the item code itself.
        converterCompiler.compileToItem(compiler, expression);
    }

    @Override
    public void compileToPrimitive(
            CompilerService compiler, Expression expression, Class requiredClass,
            OnEmpty onEmpty) throws CannotCompileException {
        CastExpression cast = (CastExpression) expression;
        Expression base = cast.getBaseExpression();
        AtomicType targetType = cast.getTargetType();
        Converter converter = cast.getConverter();
        Generator eval = compiler.getCurrentGenerator();
        GeneratedMethodInfo info = compiler.getCurrentMethod();
        TypeHierarchy th = compiler.getConfiguration().getTypeHierarchy();
        PlainType sourceType = (PlainType) base.getItemType();
        visitAnnotation(compiler, "CastExpression-Primitive");

        ConverterCompiler converterCompiler = getConverterCompiler(sourceType, targetType);

        // For the generic fallback, the inherited compileToPrimitive of ToItemCompiler handles the
        // expression. Only a dedicated converter is asked to emit primitive code directly, with
        // the caller's requiredClass and onEmpty passed through unchanged.
        if (converterCompiler instanceof GenericConverterCompiler) {
            super.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        } else {
            converterCompiler.compileToPrimitive(compiler, expression, requiredClass, onEmpty);
        }
    }

    /**
     * Two-level lookup: the outer switch picks the target type and the inner switch picks the
     * source's primitive type. For example, an xs:untypedAtomic source with an xs:double target
     * goes through the outer XS_DOUBLE case and the inner XS_UNTYPED_ATOMIC case, giving a
     * StringToDoubleCompiler.
     */
    public static ConverterCompiler getConverterCompiler(PlainType sourceType, AtomicType targetType) throws CannotCompileException {

        // A plain type that is not atomic has no single primitive type to key on, so it bypasses
        // the table and gets the generic converter.
        if (!sourceType.isAtomicType()) {
            return new GenericConverterCompiler();
        }

        // The target is matched by exact fingerprint. A target derived from one of the six listed
        // types, such as xs:int rather than xs:integer, has a fingerprint of its own and lands in
        // the outer default.
        int targetFingerprint = targetType.getFingerprint();
        int sourcePrimitiveType = sourceType.getPrimitiveType();

        switch (targetFingerprint) {
            case StandardNames.XS_BOOLEAN:
                switch (sourcePrimitiveType) {
                    case StandardNames.XS_DOUBLE:
                        return new DoubleToBooleanCompiler();
                    case StandardNames.XS_FLOAT:
                        return new FloatToBooleanCompiler();
                    case StandardNames.XS_INTEGER:
                        return new IntegerToBooleanCompiler();
                    case StandardNames.XS_STRING:
                    // Sources typed xs:string and xs:untypedAtomic share one converter for this
                    // target. The same grouping repeats for the double, float and integer targets.
                    case StandardNames.XS_UNTYPED_ATOMIC:
                        return new StringToBooleanCompiler();
                    default:
                        return new GenericConverterCompiler();
                }
            case StandardNames.XS_DOUBLE:
                switch (sourcePrimitiveType) {
                    case StandardNames.XS_BOOLEAN:
                        return new BooleanToDoubleCompiler();
                    case StandardNames.XS_FLOAT:
                        return new FloatToDoubleCompiler();
                    case StandardNames.XS_INTEGER:
                        return new IntegerToDoubleCompiler();
                    case StandardNames.XS_STRING:
                    case StandardNames.XS_UNTYPED_ATOMIC:
                        return new StringToDoubleCompiler();
                    default:
                        return new GenericConverterCompiler();
                }
            case StandardNames.XS_FLOAT:
                switch (sourcePrimitiveType) {
                    case StandardNames.XS_BOOLEAN:
                        return new BooleanToFloatCompiler();
                    case StandardNames.XS_DOUBLE:
                        return new DoubleToFloatCompiler();
                    case StandardNames.XS_INTEGER:
                        return new IntegerToFloatCompiler();
                    case StandardNames.XS_STRING:
                    case StandardNames.XS_UNTYPED_ATOMIC:
                        return new StringToFloatCompiler();
                    default:
                        return new GenericConverterCompiler();
                }
            case StandardNames.XS_INTEGER:
                switch (sourcePrimitiveType) {
                    case StandardNames.XS_BOOLEAN:
                        return new BooleanToIntegerCompiler();
                    case StandardNames.XS_DOUBLE:
                        return new DoubleToIntegerCompiler();
                    case StandardNames.XS_FLOAT:
                        return new FloatToIntegerCompiler();
                    case StandardNames.XS_STRING:
                    case StandardNames.XS_UNTYPED_ATOMIC:
                        return new StringToIntegerCompiler();
                    default:
                        return new GenericConverterCompiler();
                }
            case StandardNames.XS_STRING:
                switch (sourcePrimitiveType) {
                    case StandardNames.XS_BOOLEAN:
                        return new BooleanToStringCompiler();
                    case StandardNames.XS_DOUBLE:
                        return new DoubleToStringCompiler();
                    case StandardNames.XS_FLOAT:
                        return new FloatToStringCompiler();
                    case StandardNames.XS_INTEGER:
                        return new IntegerToStringCompiler();
                    // A string target is the only one with no generic fallback: any atomic source
                    // not listed above, such as an xs:date, gets AnyTypeToStringConverterCompiler.
                    default:
                        return new AnyTypeToStringConverterCompiler();
                }
            case StandardNames.XS_UNTYPED_ATOMIC:
                switch (sourcePrimitiveType) {
                    case StandardNames.XS_BOOLEAN:
                        return new BooleanToUntypedAtomicCompiler();
                    case StandardNames.XS_DOUBLE:
                        return new DoubleToUntypedAtomicCompiler();
                    case StandardNames.XS_FLOAT:
                        return new FloatToUntypedAtomicCompiler();
                    case StandardNames.XS_INTEGER:
                        return new IntegerToUntypedAtomicCompiler();
                    // For an untypedAtomic target, xs:string is a source case of its own. An
                    // xs:untypedAtomic source reaches the default below and so gets the generic
                    // converter.
                    case StandardNames.XS_STRING:
                        return new StringToUntypedAtomicCompiler();
                    default:
                        return new GenericConverterCompiler();
                }
            // An xs:date source cast to xs:integer, for example, fails the inner match and returns
            // from the inner default. This outer default instead covers every target fingerprint
            // outside the six listed.
            default:
                return new GenericConverterCompiler();
        }
    }

}
