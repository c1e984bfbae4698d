package com.welromex.ee.bytecode.util;

import com.welromex.ee.bytecode.AccessorFnCompiler;
import com.welromex.ee.bytecode.AdjacentTextNodeMergerCompiler;
import com.welromex.ee.bytecode.AnalyzeStringCompiler;
import com.welromex.ee.bytecode.AndExpressionCompiler;
import com.welromex.ee.bytecode.ArithmeticCompiler;
import com.welromex.ee.bytecode.AtomicSequenceConverterCompiler;
import com.welromex.ee.bytecode.AtomizerCompiler;
import com.welromex.ee.bytecode.AttributeGetterCompiler;
import com.welromex.ee.bytecode.AxisExpressionCompiler;
import com.welromex.ee.bytecode.BaseURICompiler;
import com.welromex.ee.bytecode.BlockCompiler;
import com.welromex.ee.bytecode.BooleanFnCompiler;
import com.welromex.ee.bytecode.BreakInstrCompiler;
import com.welromex.ee.bytecode.ByteCodeCandidate;
import com.welromex.ee.bytecode.CastExpressionCompiler;
import com.welromex.ee.bytecode.CastableExpressionCompiler;
import com.welromex.ee.bytecode.ChooseCompiler;
import com.welromex.ee.bytecode.CommentCompiler;
import com.welromex.ee.bytecode.CompiledExpression;
import com.welromex.ee.bytecode.CopyCompiler;
import com.welromex.ee.bytecode.CountCompiler;
import com.welromex.ee.bytecode.DateTimeConstructorCompiler;
import com.welromex.ee.bytecode.DocumentInstrCompiler;
import com.welromex.ee.bytecode.DocumentSorterCompiler;
import com.welromex.ee.bytecode.EmptyCompiler;
import com.welromex.ee.bytecode.EmptyTextNodeRemoverCompiler;
import com.welromex.ee.bytecode.EquivalenceComparisonCompiler;
import com.welromex.ee.bytecode.ErrorExpressionCompiler;
import com.welromex.ee.bytecode.ExistsCompiler;
import com.welromex.ee.bytecode.ExpressionCompiler;
import com.welromex.ee.bytecode.FLWORExpressionCompiler;
import com.welromex.ee.bytecode.FilterExpressionCompiler;
import com.welromex.ee.bytecode.FirstItemExpressionCompiler;
import com.welromex.ee.bytecode.FixedAttributeCompiler;
import com.welromex.ee.bytecode.FixedElementCompiler;
import com.welromex.ee.bytecode.ForEachGroupCompiler;
import com.welromex.ee.bytecode.ForExpressionCompiler;
import com.welromex.ee.bytecode.ForceCaseCompiler;
import com.welromex.ee.bytecode.FunctionLiteralCompiler;
import com.welromex.ee.bytecode.FunctionSequenceCoercerCompiler;
import com.welromex.ee.bytecode.GeneralComparisonCompiler;
import com.welromex.ee.bytecode.GenerateIdCompiler;
import com.welromex.ee.bytecode.GeneratedCode;
import com.welromex.ee.bytecode.HomogeneityCheckerCompiler;
import com.welromex.ee.bytecode.IdentityComparisonCompiler;
import com.welromex.ee.bytecode.IndexedFilterExpressionCompiler;
import com.welromex.ee.bytecode.InstanceOfCompiler;
import com.welromex.ee.bytecode.JavaExtensionFunctionCallCompiler;
import com.welromex.ee.bytecode.LastCompiler;
import com.welromex.ee.bytecode.LastItemExpressionCompiler;
import com.welromex.ee.bytecode.LetExpressionCompiler;
import com.welromex.ee.bytecode.LiteralCompiler;
import com.welromex.ee.bytecode.LocalNameCompiler;
import com.welromex.ee.bytecode.LocalParamBlockCompiler;
import com.welromex.ee.bytecode.LocalParamCompiler;
import com.welromex.ee.bytecode.LocalVariableReferenceCompiler;
import com.welromex.ee.bytecode.MatchesCompiler;
import com.welromex.ee.bytecode.NameCompiler;
import com.welromex.ee.bytecode.RangeExpressionCompiler;
import com.welromex.ee.bytecode.ResultDocumentCompiler;
import com.welromex.ee.bytecode.RootExpressionCompiler;
import com.welromex.ee.bytecode.RootFunctionCompiler;
import com.welromex.ee.bytecode.RoundingCompiler;
import com.welromex.ee.bytecode.SimpleStepExpressionCompiler;
import com.welromex.ee.bytecode.SlashExpressionCompiler;
import com.welromex.ee.bytecode.SortExpressionCompiler;
import com.welromex.ee.bytecode.SquareArrayConstructorCompiler;
import com.welromex.ee.bytecode.StartsWithCompiler;
import com.welromex.ee.bytecode.StaticFunctionCallCompiler;
import com.welromex.ee.bytecode.StringFnCompiler;
import com.welromex.ee.bytecode.StringJoinCompiler;
import com.welromex.ee.bytecode.StringLengthCompiler;
import com.welromex.ee.bytecode.SubscriptExpressionCompiler;
import com.welromex.ee.bytecode.SubstringAfterCompiler;
import com.welromex.ee.bytecode.SubstringBeforeCompiler;
import com.welromex.ee.bytecode.SubstringCompiler;
import com.welromex.ee.bytecode.SumCompiler;
import com.welromex.ee.bytecode.SuppliedParameterReferenceCompiler;
import com.welromex.ee.bytecode.SwitchExpressionCompiler;
import com.welromex.ee.bytecode.TailCallLoopCompiler;
import com.welromex.ee.bytecode.TailExpressionCompiler;
import com.welromex.ee.bytecode.ToIteratorCompiler;
import com.welromex.ee.bytecode.TraceExpressionCompiler;
import com.welromex.ee.bytecode.TranslateCompiler;
import com.welromex.ee.bytecode.UseAttributeSetCompiler;
import com.welromex.ee.bytecode.UserFunctionCallCompiler;
import com.welromex.ee.bytecode.ValueComparisonCompiler;
import com.welromex.ee.bytecode.VariableReferenceCompiler;
import com.welromex.ee.bytecode.VennExpressionCompiler;
import com.welromex.ee.bytecode.iter.OneToOneMappingIterator;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidator;
import com.welromex.ee.bytecode.simtype.AtomicTypeValidatorCompiler;
import com.welromex.ee.optim.GeneralComparisonEE;
import com.welromex.ee.optim.IndexedFilterExpression;
import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.expr.JavaExtensionFunctionCall;
import com.welromex.functions.hof.FunctionLiteral;
import com.welromex.functions.hof.FunctionSequenceCoercer;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceClassVisitor;

import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.AdjacentTextNodeMerger;
import net.sf.saxon.expr.AndExpression;
import net.sf.saxon.expr.ArithmeticExpression;
import net.sf.saxon.expr.AtomicSequenceConverter;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.AttributeGetter;
import net.sf.saxon.expr.AxisExpression;
import net.sf.saxon.expr.CastExpression;
import net.sf.saxon.expr.CastableExpression;
import net.sf.saxon.expr.EagerLetExpression;
import net.sf.saxon.expr.EmptyTextNodeRemover;
import net.sf.saxon.expr.EquivalenceComparison;
import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.FirstItemExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.GeneralComparison20;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.HomogeneityChecker;
import net.sf.saxon.expr.IdentityComparison;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RangeExpression;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SimpleStepExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.StaticFunctionCall;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.SubscriptExpression;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.TailCallLoop;
import net.sf.saxon.expr.TailExpression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.VennExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.flwor.FLWORExpression;
import net.sf.saxon.expr.instruct.AnalyzeString;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.BreakInstr;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.Comment;
import net.sf.saxon.expr.instruct.Copy;
import net.sf.saxon.expr.instruct.DocumentInstr;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.instruct.LocalParam;
import net.sf.saxon.expr.instruct.LocalParamBlock;
import net.sf.saxon.expr.instruct.ResultDocument;
import net.sf.saxon.expr.instruct.TraceExpression;
import net.sf.saxon.expr.instruct.UseAttributeSet;
import net.sf.saxon.expr.parser.ICompilerService;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.Abs;
import net.sf.saxon.functions.AccessorFn;
import net.sf.saxon.functions.BaseUri_1;
import net.sf.saxon.functions.BooleanFn;
import net.sf.saxon.functions.Ceiling;
import net.sf.saxon.functions.Count;
import net.sf.saxon.functions.DateTimeConstructor;
import net.sf.saxon.functions.Empty;
import net.sf.saxon.functions.EndsWith;
import net.sf.saxon.functions.Exists;
import net.sf.saxon.functions.Floor;
import net.sf.saxon.functions.GenerateId_1;
import net.sf.saxon.functions.LocalName_1;
import net.sf.saxon.functions.LowerCase;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.functions.Name_1;
import net.sf.saxon.functions.PositionAndLast;
import net.sf.saxon.functions.Root_1;
import net.sf.saxon.functions.Round;
import net.sf.saxon.functions.RoundHalfToEven;
import net.sf.saxon.functions.StartsWith;
import net.sf.saxon.functions.StringJoin;
import net.sf.saxon.functions.StringLength_1;
import net.sf.saxon.functions.String_1;
import net.sf.saxon.functions.Substring;
import net.sf.saxon.functions.SubstringAfter;
import net.sf.saxon.functions.SubstringBefore;
import net.sf.saxon.functions.Sum;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.Translate;
import net.sf.saxon.functions.UpperCase;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;

/**
 * Generates Java byte code for expressions. It holds the table from expression class (and, for
 * calls of system functions, from function class) to the {@link ExpressionCompiler} that writes
 * the byte code for that kind of expression, and the state of the generation in progress: the
 * classes and methods being written, their static values and their receivers. The generated
 * classes are loaded in a class loader of this service.
 *
 * <p>An expression that has no compiler of its own is evaluated from the generated code through
 * its interpreted methods, so a compiled expression computes exactly what the interpreted
 * expression computes. If any compiler throws {@link CannotCompileException}, no code is
 * generated and the expression stays interpreted.</p>
 */
public class CompilerService implements ICompilerService {

    private static final int MAX_CLASSES = 1000;
    private static final AtomicInteger uniqueNumber = new AtomicInteger(0);

    private static final Map<Class<?>, ExpressionCompiler> compilers = new HashMap<>(100);
    private static final Map<Class<?>, ExpressionCompiler> functionCompilers = new HashMap<>(50);
    private static final ExpressionCompiler staticFunctionCallCompiler = new StaticFunctionCallCompiler();
    private static final ExpressionCompiler interpretedExpressionCompiler = new InterpretedExpressionCompiler();
    private static final ExpressionCompiler javaExtensionFunctionCallCompiler = new JavaExtensionFunctionCallCompiler();

    static {
        compilers.put(AdjacentTextNodeMerger.class, new AdjacentTextNodeMergerCompiler());
        compilers.put(AnalyzeString.class, new AnalyzeStringCompiler());
        compilers.put(AndExpression.class, new AndExpressionCompiler());
        compilers.put(ArithmeticExpression.class, new ArithmeticCompiler());
        compilers.put(AtomicSequenceConverter.class, new AtomicSequenceConverterCompiler());
        compilers.put(Atomizer.class, new AtomizerCompiler());
        compilers.put(AttributeGetter.class, new AttributeGetterCompiler());
        compilers.put(AxisExpression.class, new AxisExpressionCompiler());
        compilers.put(Block.class, new BlockCompiler());
        compilers.put(BreakInstr.class, new BreakInstrCompiler());
        compilers.put(CastExpression.class, new CastExpressionCompiler());
        compilers.put(CastableExpression.class, new CastableExpressionCompiler());
        compilers.put(Choose.class, new ChooseCompiler());
        compilers.put(Comment.class, new CommentCompiler());
        compilers.put(Copy.class, new CopyCompiler());
        compilers.put(DocumentInstr.class, new DocumentInstrCompiler());
        compilers.put(DocumentSorter.class, new DocumentSorterCompiler());
        compilers.put(EmptyTextNodeRemover.class, new EmptyTextNodeRemoverCompiler());
        compilers.put(EquivalenceComparison.class, new EquivalenceComparisonCompiler());
        compilers.put(ErrorExpression.class, new ErrorExpressionCompiler());
        compilers.put(FLWORExpression.class, new FLWORExpressionCompiler());
        compilers.put(FilterExpression.class, new FilterExpressionCompiler());
        compilers.put(FirstItemExpression.class, new FirstItemExpressionCompiler());
        compilers.put(FixedAttribute.class, new FixedAttributeCompiler());
        compilers.put(FixedElement.class, new FixedElementCompiler());
        compilers.put(ForEach.class, new ForEachCompiler());
        compilers.put(ForEachGroup.class, new ForEachGroupCompiler());
        compilers.put(ForExpression.class, new ForExpressionCompiler());
        compilers.put(FunctionLiteral.class, new FunctionLiteralCompiler());
        compilers.put(FunctionSequenceCoercer.class, new FunctionSequenceCoercerCompiler());
        compilers.put(GeneralComparison.class, new GeneralComparisonCompiler());
        compilers.put(GeneralComparison20.class, compilers.get(GeneralComparison.class));
        compilers.put(GeneralComparisonEE.class, compilers.get(GeneralComparison.class));
        compilers.put(GlobalVariableReference.class, new VariableReferenceCompiler());
        compilers.put(HomogeneityChecker.class, new HomogeneityCheckerCompiler());
        compilers.put(IdentityComparison.class, new IdentityComparisonCompiler());
        compilers.put(IndexedFilterExpression.class, new IndexedFilterExpressionCompiler());
        compilers.put(InstanceOfExpression.class, new InstanceOfCompiler());
        compilers.put(LastItemExpression.class, new LastItemExpressionCompiler());
        compilers.put(LetExpression.class, new LetExpressionCompiler());
        compilers.put(EagerLetExpression.class, compilers.get(LetExpression.class));
        compilers.put(Literal.class, new LiteralCompiler());
        compilers.put(StringLiteral.class, compilers.get(Literal.class));
        compilers.put(LocalParam.class, new LocalParamCompiler());
        compilers.put(LocalParamBlock.class, new LocalParamBlockCompiler());
        compilers.put(LocalVariableReference.class, new LocalVariableReferenceCompiler());
        compilers.put(RangeExpression.class, new RangeExpressionCompiler());
        compilers.put(ResultDocument.class, new ResultDocumentCompiler());
        compilers.put(RootExpression.class, new RootExpressionCompiler());
        compilers.put(SimpleStepExpression.class, new SimpleStepExpressionCompiler());
        compilers.put(SlashExpression.class, new SlashExpressionCompiler());
        compilers.put(SortExpression.class, new SortExpressionCompiler());
        compilers.put(SquareArrayConstructor.class, new SquareArrayConstructorCompiler());
        compilers.put(StaticFunctionCall.class, staticFunctionCallCompiler);
        compilers.put(SubscriptExpression.class, new SubscriptExpressionCompiler());
        compilers.put(SuppliedParameterReference.class, new SuppliedParameterReferenceCompiler());
        compilers.put(SwitchExpression.class, new SwitchExpressionCompiler());
        compilers.put(TailCallLoop.class, new TailCallLoopCompiler());
        compilers.put(TailExpression.class, new TailExpressionCompiler());
        compilers.put(TraceExpression.class, new TraceExpressionCompiler());
        compilers.put(UseAttributeSet.class, new UseAttributeSetCompiler());
        compilers.put(UserFunctionCall.class, new UserFunctionCallCompiler());
        compilers.put(ValueComparison.class, new ValueComparisonCompiler());
        compilers.put(VennExpression.class, new VennExpressionCompiler());

        functionCompilers.put(AccessorFn.class, new AccessorFnCompiler());
        functionCompilers.put(BaseUri_1.class, new BaseURICompiler());
        functionCompilers.put(BooleanFn.class, new BooleanFnCompiler());
        functionCompilers.put(Count.class, new CountCompiler());
        functionCompilers.put(DateTimeConstructor.class, new DateTimeConstructorCompiler());
        functionCompilers.put(Empty.class, new EmptyCompiler());
        functionCompilers.put(Exists.class, new ExistsCompiler());
        functionCompilers.put(UpperCase.class, new ForceCaseCompiler());
        functionCompilers.put(LowerCase.class, functionCompilers.get(UpperCase.class));
        functionCompilers.put(GenerateId_1.class, new GenerateIdCompiler());
        functionCompilers.put(PositionAndLast.Last.class, new LastCompiler());
        functionCompilers.put(LocalName_1.class, new LocalNameCompiler());
        functionCompilers.put(Name_1.class, new NameCompiler());
        functionCompilers.put(Matches.class, new MatchesCompiler());
        functionCompilers.put(Root_1.class, new RootFunctionCompiler());
        ExpressionCompiler rounding = new RoundingCompiler();
        functionCompilers.put(Abs.class, rounding);
        functionCompilers.put(Ceiling.class, rounding);
        functionCompilers.put(Floor.class, rounding);
        functionCompilers.put(Round.class, rounding);
        functionCompilers.put(RoundHalfToEven.class, rounding);
        functionCompilers.put(StartsWith.class, new StartsWithCompiler());
        functionCompilers.put(EndsWith.class, functionCompilers.get(StartsWith.class));
        functionCompilers.put(String_1.class, new StringFnCompiler());
        functionCompilers.put(StringJoin.class, new StringJoinCompiler());
        functionCompilers.put(StringLength_1.class, new StringLengthCompiler());
        functionCompilers.put(Substring.class, new SubstringCompiler());
        functionCompilers.put(SubstringAfter.class, new SubstringAfterCompiler());
        functionCompilers.put(SubstringBefore.class, new SubstringBeforeCompiler());
        functionCompilers.put(Sum.class, new SumCompiler());
        functionCompilers.put(Translate.class, new TranslateCompiler());
    }

    /**
     * The line number most recently recorded in the method being generated.
     */
    public int mostRecentLineNumber = -1;

    private final Configuration config;
    private final int hostLanguage;
    private final boolean debug;
    private final GeneratedClassLoader classLoader;
    private final Deque<GeneratedClassInfo> classes = new ArrayDeque<>();
    private final Deque<GeneratedMethodInfo> methods = new ArrayDeque<>();
    private final Map<Expression, Class> compiledClasses = new IdentityHashMap<>();
    private int classCount = 0;

    /**
     * Create a compiler service.
     *
     * @param config       the configuration
     * @param hostLanguage the language of the expressions compiled: {@link Configuration#XSLT},
     *                     {@link Configuration#XQUERY}, or {@link Configuration#XML_SCHEMA}
     */
    public CompilerService(Configuration config, int hostLanguage) {
        this.config = config;
        this.hostLanguage = hostLanguage;
        this.debug = config.getBooleanProperty(Feature.DEBUG_BYTE_CODE);
        this.classLoader = new GeneratedClassLoader(CompilerService.class.getClassLoader());
    }

    /**
     * Get the configuration.
     *
     * @return the configuration
     */
    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the host language.
     *
     * @return the language code given when the service was created
     */
    public int getHostLanguage() {
        return hostLanguage;
    }

    /**
     * Ask whether byte code is being debugged: the generated code is then verified before it is
     * loaded, and it traces its progress at run time.
     *
     * @return true if {@link Feature#DEBUG_BYTE_CODE} is set
     */
    public boolean isDebugByteCode() {
        return debug;
    }

    /**
     * Get the flags with which the class writers of generated classes are to be created.
     *
     * @return the flags for {@link ClassWriter#ClassWriter(int)}
     */
    public int getFlags() {
        return ClassWriter.COMPUTE_MAXS;
    }

    /**
     * Get a number, unique in this Java VM, for naming a generated class.
     *
     * @return a new number
     */
    public static int getUniqueNumber() {
        return uniqueNumber.incrementAndGet();
    }

    /**
     * Check that this service may generate one more class.
     *
     * @throws CannotCompileException if the limit on the number of generated classes is reached
     */
    public void checkMaxClassesLimit() throws CannotCompileException {
        if (classCount >= MAX_CLASSES) {
            throw new CannotCompileException("Limit of " + MAX_CLASSES + " generated classes reached", true);
        }
    }

    /**
     * Wrap a class visitor so that, when {@link Feature#DISPLAY_BYTE_CODE} is set, the generated
     * class is listed on the standard error output, with the labels shown by name.
     *
     * @param cv        the class visitor
     * @param className the name of the class
     * @return the class visitor to write the class to
     */
    public ClassVisitor makeAnnotatedTraceClassVisitor(ClassVisitor cv, String className) {
        if (config.getBooleanProperty(Feature.DISPLAY_BYTE_CODE)) {
            return new TraceClassVisitor(cv, new NamedLabelTextifier(),
                                         new PrintWriter(config.getStandardErrorOutput(), true));
        }
        return cv;
    }

    /**
     * Start writing a class. Until {@link #makeClass} is called for it, it is the current class,
     * the one in which static values are allocated.
     *
     * @param className  the internal name of the class
     * @param superClass the superclass
     * @param cw         the class writer
     */
    public void pushNewClassInfo(String className, Class superClass, ClassWriter cw) {
        classes.push(new GeneratedClassInfo(className, cw));
    }

    /**
     * Start writing a class that extends a given class, with a public constructor that takes no
     * arguments, and make it the current class (see {@link #pushNewClassInfo}).
     *
     * @param cw         the class writer
     * @param className  the internal name of the class
     * @param superClass the superclass, which has a public constructor that takes no arguments
     * @param systemId   the source of the code, recorded in the class, or null
     * @return the class visitor to write the rest of the class to
     */
    public ClassVisitor startClass(ClassWriter cw, String className, Class superClass, String systemId) {
        ClassVisitor cv = makeAnnotatedTraceClassVisitor(cw, className);
        cv.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, className, null,
                 Type.getInternalName(superClass), null);
        cv.visitSource(systemId, null);
        pushNewClassInfo(className, superClass, cw);
        Method init = Method.getMethod("void <init> ()");
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, init, false, cv);
        ga.loadThis();
        ga.invokeConstructor(Type.getType(superClass), init);
        ga.returnValue();
        ga.endMethod();
        return cv;
    }

    /**
     * Get the class being written.
     *
     * @return the current class
     */
    public GeneratedClassInfo getCurrentClass() {
        return classes.peek();
    }

    /**
     * End a class begun with {@link #startClass}, verify it when byte code is being debugged,
     * and load it (see {@link #makeClass}).
     *
     * @param cv         the class visitor that {@link #startClass} returned
     * @param cw         the class writer holding the class
     * @param className  the internal name of the class
     * @param objectName what the class is, for the messages of the verifier
     * @return the loaded class
     * @throws CannotCompileException if the class cannot be loaded
     */
    public Class finishClass(ClassVisitor cv, ClassWriter cw, String className, String objectName)
            throws CannotCompileException {
        cv.visitEnd();
        ExpressionCompiler.verify(cw, objectName, debug);
        return makeClass(cw, className);
    }

    /**
     * Finish the current class, load it, and set its static values.
     *
     * @param cw        the class writer holding the class
     * @param className the internal name of the class, as given to {@link #pushNewClassInfo}
     * @return the loaded class
     * @throws CannotCompileException if the class cannot be loaded
     */
    public Class makeClass(ClassWriter cw, String className) throws CannotCompileException {
        GeneratedClassInfo info = classes.pop();
        if (!info.name.equals(className)) {
            throw new IllegalStateException("Class " + className + " finished while " + info.name + " is current");
        }
        try {
            Class c = classLoader.define(className.replace('/', '.'), cw.toByteArray());
            for (StaticVariableInfo v : info.statics.values()) {
                c.getField(v.name).set(null, v.value);
            }
            classCount++;
            return c;
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new CannotCompileException("Cannot load generated class " + className + ": " + e, false);
        }
    }

    /**
     * Allocate a static field of the current class to hold a value, so that the generated code
     * can use the value. The field is set when the class is loaded. A value allocated before in
     * the same class gets the same field.
     *
     * @param value the value, not null
     * @return the name and type of the field
     */
    public StaticVariableInfo allocateStaticVariableInfo(Object value) {
        GeneratedClassInfo info = classes.peek();
        StaticVariableInfo v = info.statics.get(value);
        if (v == null) {
            Class fieldClass = accessibleClass(value.getClass());
            v = new StaticVariableInfo("static" + info.statics.size(), fieldClass, value);
            info.cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, v.name,
                               Type.getDescriptor(fieldClass), null, null).visitEnd();
            info.statics.put(value, v);
        }
        return v;
    }

    /**
     * The nearest superclass of a class that generated code may name: public, visible from the
     * class loader of the generated classes, and not itself generated (so that the generated
     * code can be verified and loaded without it).
     */
    private Class accessibleClass(Class c) {
        while (!isAccessible(c)) {
            c = c.getSuperclass();
        }
        return c;
    }

    private boolean isAccessible(Class c) {
        if (c.getClassLoader() instanceof GeneratedClassLoader) {
            return false;
        }
        for (Class k = c; k != null; k = k.getEnclosingClass()) {
            if (!Modifier.isPublic(k.getModifiers())) {
                return false;
            }
        }
        try {
            return Class.forName(c.getName(), false, classLoader) == c;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Get the class generated earlier for an expression by one of the compilers, such as the
     * mapping function of a "for" expression.
     *
     * @param expression the expression
     * @return the class, or null if none was generated
     */
    public Class getCompiledClass(Expression expression) {
        return compiledClasses.get(expression);
    }

    /**
     * Record the class generated for an expression, to be reused when the expression is
     * compiled again.
     *
     * @param expression the expression
     * @param compiledClass the class generated for it
     */
    public void setCompiledClass(Expression expression, Class compiledClass) {
        compiledClasses.put(expression, compiledClass);
    }

    /**
     * Start writing a method. Until {@link #popCurrentMethodInfo} is called, it is the current
     * method, to which the compilers write.
     *
     * @param ga                the generator that writes the method
     * @param contextIsArgument true if contextVar is an argument index, false if it is a local
     *                          variable
     * @param contextVar        the argument or local variable that holds the dynamic context,
     *                          or -1 if the method has no dynamic context
     */
    public void pushNewMethodInfo(Generator ga, boolean contextIsArgument, int contextVar) {
        GeneratedMethodInfo info = new GeneratedMethodInfo(ga, mostRecentLineNumber);
        if (contextVar >= 0) {
            info.pushContextVariableInfo(contextVar, contextIsArgument);
        }
        methods.push(info);
        mostRecentLineNumber = -1;
    }

    /**
     * Generate code, at the start of the current method, that stores the dynamic context on top
     * of the stack in the method's context variable.
     *
     * @param ga    the generator of the current method
     * @param trace true if, when byte code is being debugged, the generated code is to report each
     *              entry to the method
     */
    public void initNewMethod(Generator ga, boolean trace) {
        GeneratedMethodInfo info = methods.peek();
        info.storeContext();
        if (trace) {
            ga.showMessage(this, "Entering method of " + classes.peek().name);
        }
    }

    /**
     * Finish the current method, making the method that was current before it current again.
     */
    public void popCurrentMethodInfo() {
        GeneratedMethodInfo info = methods.pop();
        mostRecentLineNumber = info.getSavedLineNumber();
    }

    /**
     * Get the method being written.
     *
     * @return the current method
     */
    public GeneratedMethodInfo getCurrentMethod() {
        return methods.peek();
    }

    /**
     * Get the generator of the method being written.
     *
     * @return the current generator
     */
    public Generator getCurrentGenerator() {
        return methods.peek().getGenerator();
    }

    /**
     * Generate code that loads the dynamic context of the current method.
     */
    public void generateGetContext() {
        methods.peek().loadContext();
    }

    /**
     * Generate code that loads the current receiver: the one last pushed in this method, or else
     * the receiver of the dynamic context.
     */
    public void generateGetReceiver() {
        GeneratedMethodInfo info = methods.peek();
        if (!info.loadReceiver()) {
            info.loadContext();
            info.getGenerator().invokeInstanceMethod(XPathContext.class, "getReceiver");
        }
    }

    /**
     * Generate code that makes the receiver on top of the stack the current receiver, until
     * {@link #popReceiverInfo} is called.
     *
     * @param ga the generator of the current method
     */
    public void pushNewReceiverInfo(Generator ga) {
        methods.peek().pushReceiver();
    }

    /**
     * Make the receiver that was current before the last {@link #pushNewReceiverInfo} current again.
     */
    public void popReceiverInfo() {
        methods.peek().popReceiver();
    }

    /**
     * Generate code that throws a dynamic error.
     *
     * @param message     the error message
     * @param code        the local part of the error code, in the standard error namespace, or null
     * @param location    where the error arises
     * @param isTypeError true if the error is a type error
     */
    public void generateDynamicError(String message, String code, Location location, boolean isTypeError) {
        Generator ga = getCurrentGenerator();
        ga.push(message);
        throwError(ga, code, location, isTypeError);
    }

    /**
     * Generate code that throws a dynamic error whose message is built at run time.
     *
     * @param message     generates the code that leaves the message on the stack
     * @param code        the local part of the error code, in the standard error namespace, or null
     * @param location    where the error arises
     * @param isTypeError true if the error is a type error
     */
    public void generateParameterizedDynamicError(MessageBuilder message, String code,
                                                  Location location, boolean isTypeError) {
        message.generateErrorMessage();
        throwError(getCurrentGenerator(), code, location, isTypeError);
    }

    /**
     * Throw an XPathException whose message is on top of the stack.
     */
    private void throwError(Generator ga, String code, Location location, boolean isTypeError) {
        ga.newInstance(XPathException.class);
        ga.dupX1();
        ga.swap();
        ga.invokeConstructor(XPathException.class, String.class);
        if (code != null) {
            ga.dup();
            ga.push(code);
            ga.invokeInstanceMethod(XPathException.class, "setErrorCode", String.class);
        }
        if (location != null) {
            ga.dup();
            ExpressionCompiler.allocateStatic(this, location);
            ga.invokeInstanceMethod(XPathException.class, "setLocation", Location.class);
        }
        if (isTypeError) {
            ga.dup();
            ga.push(true);
            ga.invokeInstanceMethod(XPathException.class, "setIsTypeError", boolean.class);
        }
        if (!methods.peek().hasNoContext()) {
            ga.dup();
            generateGetContext();
            ga.invokeInstanceMethod(XPathException.class, "setXPathContext", XPathContext.class);
        }
        ga.throwException();
    }

    /**
     * Ask whether every value of an integer expression is within the range of a Java int.
     *
     * @param expression the expression, of type xs:integer
     * @return true if its static bounds are known and within the range of an int
     */
    public boolean isInRangeForInt(Expression expression) {
        return isInRange(expression, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Ask whether every value of an integer expression is within the range of a Java long.
     *
     * @param expression the expression, of type xs:integer
     * @return true if its static bounds are known and within the range of a long
     */
    public boolean isInRangeForLong(Expression expression) {
        return isInRange(expression, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    private static boolean isInRange(Expression expression, long min, long max) {
        IntegerValue[] bounds = expression.getIntegerBounds();
        return bounds != null && bounds[0] != null && bounds[1] != null &&
                bounds[0].compareTo(min) >= 0 && bounds[1].compareTo(max) <= 0;
    }

    /**
     * Get the compiler for an expression.
     *
     * @param expression the expression
     * @return its compiler: the one registered for its class; for a call on a system function
     * (including the optimized forms of such calls) the one registered for the function, or for
     * a plain call the compiler of static function calls; and otherwise, or for a filter with a
     * positional predicate, the one that calls the interpreted expression
     */
    private ExpressionCompiler getCompiler(Expression expression) {
        if (expression instanceof SystemFunctionCall) {
            SystemFunction f = ((SystemFunctionCall) expression).getTargetFunction();
            for (Class k = f.getClass(); k != SystemFunction.class && k != null; k = k.getSuperclass()) {
                ExpressionCompiler c = functionCompilers.get(k);
                if (c != null) {
                    return c;
                }
            }
            return expression.getClass() == SystemFunctionCall.class
                    ? staticFunctionCallCompiler : interpretedExpressionCompiler;
        }
        if (expression instanceof FilterExpression &&
                !FilterExpressionCompiler.isCompilable((FilterExpression) expression, config.getTypeHierarchy())) {
            return interpretedExpressionCompiler;
        }
        if (expression instanceof JavaExtensionFunctionCall) {
            return javaExtensionFunctionCallCompiler;
        }
        ExpressionCompiler c = compilers.get(expression.getClass());
        return c == null ? interpretedExpressionCompiler : c;
    }

    private static Expression unwrap(Expression expression) {
        while (expression instanceof ByteCodeCandidate) {
            expression = ((ByteCodeCandidate) expression).getBaseExpression();
        }
        return expression;
    }

    /**
     * Generate code that leaves the value of an expression on the stack as an Item, or null if
     * it is empty.
     *
     * @param expression the expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToItem(Expression expression) throws CannotCompileException {
        expression = unwrap(expression);
        getCompiler(expression).compileToItem(this, expression);
    }

    /**
     * Generate code that leaves the value of an operand on the stack as an item of a given
     * class. If the operand is empty, the generated code unwinds the stack and jumps as onEmpty,
     * which must then be an UnwindAndJump, says.
     *
     * @param operand   the operand, whose item is of itemClass where it is not empty
     * @param onEmpty   what to do if the operand is empty
     * @param itemClass the class of the item
     * @param labelName the name of the label where the code for a non-empty operand goes on
     * @throws CannotCompileException if the operand cannot be compiled
     */
    public void compileOperandToItem(Expression operand, OnEmpty onEmpty, Class itemClass, String labelName)
            throws CannotCompileException {
        Generator ga = getCurrentGenerator();
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        compileToItem(operand);
        if (Cardinality.allowsZero(operand.getCardinality())) {
            OnEmpty.UnwindAndJump jump = (OnEmpty.UnwindAndJump) onEmpty;
            LabelInfo notEmpty = methodInfo.newLabel(labelName);
            ga.dup();
            ga.ifNonNull(notEmpty.label());
            jump.getUnwindStack().push(itemClass);
            jump.generate(ga);
            jump.getUnwindStack().pop();
            methodInfo.placeLabel(notEmpty);
        }
        ga.checkClass(itemClass);
    }

    /**
     * Generate code that leaves a SequenceIterator over the value of an expression on the stack.
     *
     * @param expression the expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToIterator(Expression expression) throws CannotCompileException {
        expression = unwrap(expression);
        getCompiler(expression).compileToIterator(this, expression);
    }

    /**
     * Generate code that leaves the effective boolean value of an expression on the stack.
     *
     * @param expression the expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToBoolean(Expression expression) throws CannotCompileException {
        expression = unwrap(expression);
        getCompiler(expression).compileToBoolean(this, expression);
    }

    /**
     * Generate code that writes the value of an expression to the current receiver.
     *
     * @param expression the expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToPush(Expression expression) throws CannotCompileException {
        expression = unwrap(expression);
        getCompiler(expression).compileToPush(this, expression);
    }

    /**
     * Generate code that leaves the value of a singleton expression on the stack as a Java value.
     *
     * @param expression    the expression
     * @param requiredClass the class of the value: a primitive class, String, CharSequence or
     *                      an Item class
     * @param onEmpty       what the generated code does when the expression is empty
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToPrimitive(Expression expression, Class requiredClass, OnEmpty onEmpty)
            throws CannotCompileException {
        expression = unwrap(expression);
        getCompiler(expression).compileToPrimitive(this, expression, requiredClass, onEmpty);
    }

    /**
     * Generate code that leaves the value of an expression on the stack as a Sequence.
     *
     * @param expression the expression
     * @throws CannotCompileException if the expression cannot be compiled
     */
    public void compileToSequence(Expression expression) throws CannotCompileException {
        expression = unwrap(expression);
        if (expression instanceof Literal) {
            ExpressionCompiler.allocateStatic(this, ((Literal) expression).getValue());
        } else if (expression instanceof VariableReference) {
            VariableReferenceCompiler.compileToSequence(this, (VariableReference) expression);
        } else {
            compileToIterator(expression);
            getCurrentGenerator().invokeInstanceMethod(SequenceIterator.class, "materialize");
        }
    }

    /**
     * Generate a loop over the iterator on top of the stack, which it consumes: for each item the
     * body is run with the item, cast to the class the body expects, on top of the stack, and the
     * body consumes it.
     *
     * @param body generates the code of one iteration
     * @throws CannotCompileException if the body cannot be compiled
     */
    public void generateLoop(LoopBodyGenerator body) throws CannotCompileException {
        Generator ga = getCurrentGenerator();
        GeneratedMethodInfo methodInfo = getCurrentMethod();
        int iterVar = methodInfo.allocateLocal(SequenceIterator.class);
        ga.storeLocal(iterVar);
        LabelInfo done = methodInfo.newLabel("doneLoop");
        LabelInfo loop = methodInfo.placeNewLabel("loop");
        ga.loadLocal(iterVar);
        ga.invokeInstanceMethod(SequenceIterator.class, "next");
        ga.dup();
        ga.ifNull(done.label());
        if (body.getExpectedItemClass() != Item.class) {
            ga.checkClass(body.getExpectedItemClass());
        }
        body.generateLoopBody(this);
        ga.goTo(loop);
        methodInfo.placeLabel(done);
        ga.pop();
        methodInfo.releaseLocal(iterVar);
    }

    /**
     * Generate and load byte code for an expression.
     *
     * @param expression      the expression
     * @param objectName      a name for the generated class
     * @param evaluationModes the evaluation methods to be generated, as a bit set: 1 for
     *                        evaluateItem, 2 for iterate, 4 for process, 32 for
     *                        effectiveBooleanValue. The iterate method is always generated.
     * @return an expression that evaluates the generated code, or null if the expression cannot
     * be compiled (the reason is logged when byte code is being debugged, or when it is
     * reportable)
     */
    public CompiledExpression compileToByteCode(Expression expression, String objectName, int evaluationModes) {
        int classDepth = classes.size();
        int methodDepth = methods.size();
        int savedLineNumber = mostRecentLineNumber;
        try {
            checkMaxClassesLimit();
            String className = "gen_" + objectName.replaceAll("[^A-Za-z0-9_]", "_") + "_" + getUniqueNumber();
            ClassWriter cw = new ClassWriter(getFlags());
            ClassVisitor cv = startClass(cw, className, GeneratedCode.class, expression.getLocation().getSystemId());

            Expression body = unwrap(expression);
            generateEvaluationMethod(cv, "net.sf.saxon.om.SequenceIterator iterate(net.sf.saxon.expr.XPathContext)",
                                     body, 2);
            if ((evaluationModes & 1) != 0) {
                generateEvaluationMethod(cv, "net.sf.saxon.om.Item evaluateItem(net.sf.saxon.expr.XPathContext)",
                                         body, 1);
            }
            if ((evaluationModes & 4) != 0) {
                generateEvaluationMethod(cv, "void process(net.sf.saxon.expr.XPathContext)", body, 4);
            }
            if ((evaluationModes & 32) != 0) {
                generateEvaluationMethod(cv, "boolean effectiveBooleanValue(net.sf.saxon.expr.XPathContext)",
                                         body, 32);
            }
            Class c = finishClass(cv, cw, className, className);
            GeneratedCode code = (GeneratedCode) c.getConstructor().newInstance();
            code.setConfiguration(config);
            return new CompiledExpression(expression, code);
        } catch (CannotCompileException e) {
            abandon(expression, e.getMessage(), e.isReportable(), classDepth, methodDepth, savedLineNumber);
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError | AssertionError e) {
            abandon(expression, e.toString(), false, classDepth, methodDepth, savedLineNumber);
            return null;
        }
    }

    private void generateEvaluationMethod(ClassVisitor cv, String signature, Expression body, int mode)
            throws CannotCompileException {
        Generator ga = new Generator(Opcodes.ACC_PUBLIC, Method.getMethod(signature), true, cv);
        pushNewMethodInfo(ga, true, 0);
        ExpressionCompiler.visitLineNumber(this, ga, body);
        switch (mode) {
            case 1:
                compileToItem(body);
                break;
            case 2:
                compileToIterator(body);
                break;
            case 4:
                compileToPush(body);
                break;
            default:
                compileToBoolean(body);
                break;
        }
        ga.returnValue();
        ga.endMethod();
        popCurrentMethodInfo();
    }

    private void abandon(Expression expression, String reason, boolean reportable,
                         int classDepth, int methodDepth, int savedLineNumber) {
        unwind(classDepth, methodDepth, savedLineNumber);
        if (debug || reportable) {
            config.getLogger().warning("Cannot generate byte code for " + expression.toShortString() +
                                               " at line " + expression.getLocation().getLineNumber() + ": " + reason);
        }
    }

    /**
     * Drop the class and method entries pushed since the given depths, and restore the line number
     * saved before they were pushed
     */
    private void unwind(int classDepth, int methodDepth, int savedLineNumber) {
        while (classes.size() > classDepth) {
            classes.pop();
        }
        while (methods.size() > methodDepth) {
            methods.pop();
        }
        mostRecentLineNumber = savedLineNumber;
    }

    /**
     * Generate and load a validator for the values of a user-defined atomic type.
     *
     * @param type  the type
     * @param rules the conversion rules
     * @return the validator
     * @throws CannotCompileException if the type's validation cannot be compiled
     */
    public AtomicTypeValidator compileAtomicValidator(UserAtomicType type, ConversionRules rules)
            throws CannotCompileException {
        int classDepth = classes.size();
        int methodDepth = methods.size();
        int savedLineNumber = mostRecentLineNumber;
        try {
            checkMaxClassesLimit();
            String className = "gen_AtomicTypeValidator_" + getUniqueNumber();
            ClassWriter cw = new ClassWriter(getFlags());
            ClassVisitor cv = startClass(cw, className, AtomicTypeValidator.class, null);

            Generator ga = new Generator(Opcodes.ACC_PUBLIC,
                               Method.getMethod("net.sf.saxon.type.ValidationFailure validate(java.lang.CharSequence)"),
                               false, cv);
            pushNewMethodInfo(ga, false, -1);
            new AtomicTypeValidatorCompiler(type).compileAtomicValidator(this, rules);
            ga.returnValue();
            ga.endMethod();
            popCurrentMethodInfo();
            Class c = finishClass(cv, cw, className, className);
            return (AtomicTypeValidator) c.getConstructor().newInstance();
        } catch (CannotCompileException e) {
            unwind(classDepth, methodDepth, savedLineNumber);
            throw e;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError | AssertionError e) {
            unwind(classDepth, methodDepth, savedLineNumber);
            throw new CannotCompileException("Cannot compile validator for " + type.getDescription() + ": " + e, false);
        }
    }

    /**
     * A class being generated: its name, its writer, and the values held in its static fields.
     */
    public static class GeneratedClassInfo {
        private final String name;
        private final ClassWriter cw;
        private final Map<Object, StaticVariableInfo> statics = new IdentityHashMap<>();

        GeneratedClassInfo(String name, ClassWriter cw) {
            this.name = name;
            this.cw = cw;
        }

        /**
         * Get the type descriptor of the class.
         *
         * @return the descriptor, as used by ASM's {@link Type#getType(String)}
         */
        public String getTypeDescriptor() {
            return "L" + name + ";";
        }
    }

    /**
     * A static field of a generated class that holds a value used by the generated code.
     */
    public static class StaticVariableInfo {
        /**
         * The name of the field.
         */
        public final String name;
        /**
         * The declared class of the field.
         */
        public final Class classVar;
        private final Object value;

        StaticVariableInfo(String name, Class classVar, Object value) {
            this.name = name;
            this.classVar = classVar;
            this.value = value;
        }
    }

    /**
     * Loads the generated classes.
     */
    private static class GeneratedClassLoader extends ClassLoader {
        GeneratedClassLoader(ClassLoader parent) {
            super(parent);
        }

        Class<?> define(String name, byte[] bytes) {
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /**
     * Lists generated classes with the names of their labels.
     */
    private static class NamedLabelTextifier extends Textifier {
        NamedLabelTextifier() {
            super(Opcodes.ASM9);
        }

        @Override
        protected Textifier createTextifier() {
            return new NamedLabelTextifier();
        }

        @Override
        protected void appendLabel(Label label) {
            if (label instanceof NamedLabel && ((NamedLabel) label).getName() != null) {
                stringBuilder.append(((NamedLabel) label).getName());
            } else {
                super.appendLabel(label);
            }
        }
    }

    /**
     * The compiler of expressions that have no compiler of their own: the generated code calls
     * the interpreted expression, held in a static field, with the current dynamic context.
     * In push mode, the expression writes to the receiver of the dynamic context if that is the
     * current receiver; otherwise its items are written to the current receiver.
     */
    private static class InterpretedExpressionCompiler extends ToIteratorCompiler {

        @Override
        public void compileToPush(CompilerService compiler, Expression expression) throws CannotCompileException {
            if (compiler.getCurrentMethod().hasPushedReceiver()) {
                super.compileToPush(compiler, expression);
            } else {
                callInterpreted(compiler, expression, "Push", "process");
            }
        }

        @Override
        public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
            callInterpreted(compiler, expression, "Itr", "iterate");
        }

        @Override
        public void compileToItem(CompilerService compiler, Expression expression) {
            callInterpreted(compiler, expression, "Item", "evaluateItem");
        }

        @Override
        public void compileToBoolean(CompilerService compiler, Expression expression) {
            callInterpreted(compiler, expression, "Boolean", "effectiveBooleanValue");
        }

        /**
         * Generate a call of an evaluation method of the interpreted expression, with the current
         * dynamic context.
         *
         * @param mode   the evaluation mode, naming the annotation, as in "Item"
         * @param method the method of Expression that takes the dynamic context, as in "evaluateItem"
         */
        private static void callInterpreted(CompilerService compiler, Expression expression, String mode,
                                            String method) {
            Generator ga = compiler.getCurrentGenerator();
            ExpressionCompiler.visitAnnotation(compiler, "Interpreted-" + mode + " " + expression.getExpressionName());
            ExpressionCompiler.allocateStatic(compiler, expression);
            compiler.generateGetContext();
            ga.invokeInstanceMethod(Expression.class, method, XPathContext.class);
        }
    }

    /**
     * The compiler of simple mapping expressions (A!B) and xsl:for-each. When the action gives
     * exactly one item for each item of the input, the expression is compiled for iteration to a
     * generated {@link OneToOneMappingIterator}, which evaluates the action with each item as the
     * context item of a new minor context tracking the input, as the interpreter's iteration does,
     * and which keeps the lookahead and last position of the input. Otherwise, and in the other
     * evaluation modes, the expression stays interpreted.
     */
    private static class ForEachCompiler extends InterpretedExpressionCompiler {

        @Override
        public void compileToIterator(CompilerService compiler, Expression expression) throws CannotCompileException {
            ForEach forEach = (ForEach) expression;
            if (forEach.getThreads() != null || forEach.getAction().getCardinality() != StaticProperty.EXACTLY_ONE) {
                super.compileToIterator(compiler, expression);
                return;
            }
            Generator ga = compiler.getCurrentGenerator();
            Class iteratorClass = compiler.getCompiledClass(expression);
            if (iteratorClass == null) {
                iteratorClass = ForExpressionCompiler.generateOneToOneMappingIterator(
                        compiler, expression, forEach.getAction(), -1);
                compiler.setCompiledClass(expression, iteratorClass);
            }
            ExpressionCompiler.allocateStatic(compiler, iteratorClass);
            ga.invokeInstanceMethod(Class.class, "newInstance");
            ga.checkClass(OneToOneMappingIterator.class);
            ga.dup();
            compiler.generateGetContext();
            ga.invokeInstanceMethod(XPathContext.class, "newMinorContext");
            ga.dup();
            compiler.compileToIterator(forEach.getSelect());
            ga.invokeInstanceMethod(XPathContext.class, "trackFocus", SequenceIterator.class);
            ga.swap();
            ga.invokeInstanceMethod(OneToOneMappingIterator.class, "setSequence", SequenceIterator.class, XPathContext.class);
        }
    }
}
