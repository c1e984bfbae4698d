package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Callable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.Function;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.ContentTypeTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * An abstract superclass for the three kinds of identity constraint
 * (unique, key, and keyref). The class also acts as a holder for members and methods that are shared
 * between different kinds of identity constraint.
 */

public abstract class IdentityConstraint extends SchemaStructure implements UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Null until setSelector is called; validate reports a missing selector, but typeCheck and
     * serialize dereference it without checking.
     */
    private IdentitySelector selector = null;
    private List<IdentityField> fields = null;
    private StructuredQName constraintName;

    public abstract String getConstraintCategory();

    protected IdentityConstraint() {
        // The list is created here and never replaced, so getFields always returns the same live
        // list that addField appends to.
        fields = new ArrayList<IdentityField>(3);
    }

    /**
     * Add a field to this identity constraint definition
     * @param field the added field
     */

    public void addField(IdentityField field) {
        // A null field is silently ignored rather than stored, so the list never holds nulls.
        if (field != null) {
            fields.add(field);
        }
    }

    /**
     * Get the list of fields that make up this identity constraint
     * @return the fields (no defensive copy is made)
     */

    public List<IdentityField> getFields() {
        return fields;
    }

    /**
     * Get the local name of this identity constraint
     * @return the local name of the constraint
     */

    public String getName() {
        // constraintName must have been set before this is called, otherwise a
        // NullPointerException follows.
        return constraintName.getLocalPart();
    }

    public String getTargetNamespace() {
        return constraintName.getURI();
    }

    /**
     * Set the selector for this identity constraint. This is an xpath expression that selects
     * nodes to which the constraint applies.
     * @param selector the selector expression
     */

    public void setSelector(IdentitySelector selector) {
        this.selector = selector;
    }

    public IdentitySelector getSelector() {
        return selector;
    }

    /**
     * Set the name of the constraint
     * @param nc the name of the constraint
     */

    public void setConstraintName(StructuredQName nc) {
        constraintName = nc;
    }

    /**
     * Get the name of the constraint
     * @return the name of the constraint
     */

    public StructuredQName getConstraintName() {
        return constraintName;
    }

    /**
     * Fixup an identity constraint. This does nothing, used for consistency with other schema components
      * @param compiler the schema compiler for the schema
     * @return false if validation fails
     * @throws net.sf.saxon.type.SchemaException if reference fix up exception occurs
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Identity constraints have no references to resolve at this level, so fixup always
        // succeeds; KeyRef overrides this.
        setFixupStatus(ValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Check an identity constraint for validity.
     * @param compiler the schema compiler for the schema
     * @return true if the reference is valid
     * @throws net.sf.saxon.type.SchemaException if reference validation exception occurs
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        String err = null;
        // Checks are made in order and only the first failure is reported, so a constraint with a
        // bad name and no fields yields one error.
        if (!NameChecker.isValidNCName(getName())) {
            err = "The name of an IdentityConstraint must be an NCName.";
        } else if (selector == null) {
            err = "Selector for IdentityConstraint cannot be null.";
        } else if (fields.size() < 1) {
            err = "There must be at least one field in an identity constraint.";
        }
        if (err != null) {
            compiler.error(err, this);
            return false;
        }
        return true;
    }

    /**
     * Type-check the expressions in the selector and the fields (simultaneously determining their types)
     * @param compiler the schema compiler
     * @param contextType the context item type for the selector (that is, the definition of the element on
     *  which the identity constraint appears)
     * @throws net.sf.saxon.trans.XPathException in the event of a static error in the XPath expressions
     * appearing in the selector and fields
     */
    public void typeCheck(final SchemaCompiler compiler, SchemaType contextType) throws XPathException {

        final EnterpriseConfiguration config = compiler.getConfiguration();

        // Warnings raised while type-checking the expressions are reported through the schema compiler

        IndependentContext env = new IndependentContext(config) {
            @Override
            public void issueWarning(String s, Location locator) {
                compiler.warning(s, IdentityConstraint.this);
            }
        };

        ExpressionVisitor visitor = ExpressionVisitor.make(env);
        // The selector is evaluated with an element of the declaring type as context item, so its
        // static type reflects that element's content.
        ItemType contextItemType = new ContentTypeTest(Type.ELEMENT, contextType, config, false);
        ContextItemStaticInfo cit = config.makeContextItemStaticInfo(contextItemType, true);
        // The type-checked expression replaces the original, so later calls to getItemType see the
        // refined static type.
        selector.setSelectExpression(selector.getSelectExpression().typeCheck(visitor, cit));
        ItemType selectorType = selector.getSelectExpression().getItemType();

        // The field expressions are only checked when the selector yields nodes of a known content type

        if (selectorType instanceof NodeTest && ((NodeTest)selectorType).getContentType() != AnyType.getInstance()) {

            // Type-check each of the field expressions in turn, and record the field type

            ContextItemStaticInfo sit = config.makeContextItemStaticInfo(selectorType, false);
            for (IdentityField field : fields) {
                field.setSelectExpression(field.getSelectExpression().typeCheck(visitor, sit));
                // getCardinality also replaces the field expression with a simplified and
                // optimized form as a side effect.
                int card = field.getCardinality(visitor, sit);
                // Problems that depend on the instance document are reported as warnings, not
                // errors, because the schema itself remains valid.
                if (Cardinality.allowsMany(card)) {
                    compiler.warning("The field expression (" + field.getXPath() +
                                    ") may select multiple nodes, which would make the instance document invalid",
                            field);
                } else if (this instanceof Key && Cardinality.allowsZero(card)) {
                    compiler.warning("The field expression (" + field.getXPath() +
                                    ") may select no nodes, which would make the instance document invalid",
                            field);
                }

                // Check that the content-type of the field expression can be atomized
                NodeTest fieldType = (NodeTest)field.getSelectExpression().getItemType();
                PlainType atomizedType = fieldType.getAtomizedItemType();
                if (atomizedType == null) {
                    compiler.warning("The node selected by the field expression cannot be atomized", field);
                }

                SchemaType contentType = fieldType.getContentType();
                if (contentType != AnyType.getInstance()) {
                    if (!contentType.isSimpleType() && !(contentType.isComplexType() && ((ComplexType)contentType).isSimpleContent())) {
                        compiler.warning("The node selected by the field expression must have a simple type, or a complex type with simple content", field);
                    }
                }

                // Records whether atomized values come from a list type, so a list of integers is
                // stored as base type integer with the list flag set.
                boolean listValued = contentType.isSimpleType() && ((SimpleType)contentType).isListType();
                // The base type is recorded only when atomization yields a single atomic type;
                // otherwise the field keeps a null base type and serialize omits the type
                // attribute.
                if (atomizedType != null &&
                        atomizedType.isAtomicType() &&
                        atomizedType != BuiltInAtomicType.ANY_ATOMIC) {
                    field.setBuiltInBaseType((BuiltInAtomicType)((AtomicType)atomizedType).getBuiltInBaseType(), listValued);
                }
            }
        }
    }

    public boolean isSameDeclaration(IdentityConstraint other) {
        // Two distinct objects count as the same declaration only when both the name and the
        // source location match, so same-named constraints from different places stay distinct.
        return this == other ||
                getConstraintName().equals(other.getConstraintName()) &&
                        hasSameLocation(other);
    }

    /**
     * Perform elaboration - filling out more detail in the definition of the object as required
     * for executing run-time constraints.
     *
     * @param compiler the schema compiler. Provides access to the prepared schema document that is under construction
     */
    public void elaborate(SchemaCompiler compiler) {
        // no-op
    }

    /**
     * Serialize this component for diagnostic purposes.
     *
     * @param serializer the current SchemaModelSerializer
     */
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // The constraint is marked as serialized before any output, so a keyref pointing back to
        // it refers to it by id instead of serializing it again.
        serializer.setIsSerialized(this);
        String kind = getConstraintCategory();
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, false));
        serializer.emitAttribute("name", getName());
        // The namespace attribute is omitted for a constraint in no namespace.
        if (getTargetNamespace() != null) {
            serializer.emitAttribute("targetNamespace", getTargetNamespace());
        }
        if (this instanceof KeyRef) {
            IdentityConstraint target = (IdentityConstraint)((KeyRef) this).getTarget();
            // A keyref refers to its key by id only; getTarget throws MissingComponentException if
            // the keyref is unresolved.
            serializer.emitAttribute("key", serializer.getId(target, false));
        }

        serializer.startElement("selector");
        serializer.emitNamespaceContext(selector.getNamespaceContext());
        serializer.emitAttribute("xpath", selector.getXPath());
        serializer.emitAttribute("defaultNamespace", selector.getXPathDefaultNamespace());
        serializer.endElement();

        for (IdentityField f : fields) {
            serializer.startElement("field");
            serializer.emitNamespaceContext(f.getNamespaceContext());
            serializer.emitAttribute("xpath", f.getXPath());
            serializer.emitAttribute("defaultNamespace", f.getXPathDefaultNamespace());
            BuiltInAtomicType baseType = f.getBuiltInBaseType();
            if (baseType != null) {
                // A type of integer with a list value is written as "#integer*"; the asterisk
                // marks list-valued fields.
                serializer.emitAttribute("type", "#" + baseType.getName() + (f.isListValued() ? "*" : ""));
            }

            serializer.endElement();
        }

        serializer.endElement();
    }

    /**
     * Get the component as a function item that maps property names to the values of the
     * properties of this identity constraint.
     *
     * @return the function item representing the schema component.
     */
    @Override
    public Function getComponentAsFunction() {
        Callable callable = (context, arguments) -> {
            // The single argument is the property name; names that are not recognised return an
            // empty sequence rather than an error.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return new StringValue("Identity-Constraint Definition");
                case "implementation":
                    return new ObjectValue<>(this);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace());
                case "identity-constraint category": {
                    String kind = getConstraintCategory();
                    return new StringValue(kind);
                }
                case "selector": {
                    IdentitySelector selector1 = getSelector();
                    return makeXPathExpressionPropertyRecord(selector1.getXPath(),
                            selector1.getNamespaceContext(), selector1.getSchemaDocumentURI());
                }
                case "fields":
                    List<Function> list = new ArrayList<>();
                    for (IdentityField field : getFields()) {
                        list.add(makeXPathExpressionPropertyRecord(field.getXPath(),
                                field.getNamespaceContext(), field.getSchemaDocumentURI()));
                    }
                    // The list holds one property record per field, in declaration order.
                    return SequenceExtent.makeSequenceExtent(list);
                case "referenced key":
                    // Only keyrefs have a referenced key; for key and unique constraints the
                    // property is empty.
                    if (this instanceof KeyRef) {
                        return SerializableSchemaComponent.componentAsFunction(((KeyRef) this).getTarget());
                    } else {
                        return EmptySequence.getInstance();
                    }
                default:
                    return EmptySequence.getInstance();
            }
        };

        return new CallableFunction(1, callable, COMPONENT_FUNCTION_TYPE);
    }


}
