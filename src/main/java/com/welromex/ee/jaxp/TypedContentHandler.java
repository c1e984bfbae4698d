/*
 * Keeps a stack of element types beside the event stream, so the top is the current element's type
 * while the wrapped handler runs. Attribute queries read the inherited pendingAttributes, and
 * SchemaTypeInfo adapts a schema type to DOM TypeInfo by walking its base types.
 */
package com.welromex.ee.jaxp;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.validation.TypeInfoProvider;

import net.sf.saxon.event.ContentHandlerProxy;
import net.sf.saxon.event.ReceiverOptions;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

import org.w3c.dom.TypeInfo;

/**
 * The end of a JAXP validation pipeline: passes validated events to a SAX ContentHandler, and tells it,
 * through a {@link TypeInfoProvider}, the type annotations that validation gave the current element and
 * its attributes.
 */
public class TypedContentHandler extends ContentHandlerProxy {

    private final Deque<SchemaType> elementTypes = new ArrayDeque<SchemaType>();

    /**
     * Get the TypeInfoProvider that reports the types of the element being passed on
     *
     * @return the TypeInfoProvider
     */
    public TypeInfoProvider getTypeInfoProvider() {
        return new TypeInfoProvider() {
            @Override
            public TypeInfo getElementTypeInfo() {
                // Null when no element is open, as before the root element starts.
                return elementTypes.isEmpty() ? null : new SchemaTypeInfo(elementTypes.peek());
            }

            @Override
            public TypeInfo getAttributeTypeInfo(int index) {
                checkIndex(index);
                return new SchemaTypeInfo(pendingAttributes.getTypeAnnotation(index));
            }

            @Override
            public boolean isIdAttribute(int index) {
                checkIndex(index);
                return pendingAttributes.isId(index);
            }

            @Override
            public boolean isSpecified(int index) {
                checkIndex(index);
                // An attribute counts as specified unless its properties carry the defaulted flag.
                return (pendingAttributes.getProperties(index) & ReceiverOptions.DEFAULTED_ATTRIBUTE) == 0;
            }
        };
    }

    /**
     * Every attribute query passes through here, so a call with no pending attributes or an index
     * outside 0 to length-1 throws.
     */
    private void checkIndex(int index) {
        if (pendingAttributes == null || index < 0 || index >= pendingAttributes.getLength()) {
            throw new IndexOutOfBoundsException("No attribute at index " + index);
        }
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, Location location, int properties) throws XPathException {
        // Pushed before forwarding so the handler's startElement already sees this type through
        // getElementTypeInfo.
        elementTypes.push(type);
        super.startElement(elemName, type, location, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // Popped only after forwarding, so during endElement the handler still sees the closing
        // element's type.
        super.endElement();
        elementTypes.pop();
    }

    /**
     * A DOM TypeInfo over a schema type
     */
    private static class SchemaTypeInfo implements TypeInfo {

        private final SchemaType type;

        SchemaTypeInfo(SchemaType type) {
            this.type = type;
        }

        @Override
        public String getTypeName() {
            return type.getName();
        }

        @Override
        public String getTypeNamespace() {
            return type.getTargetNamespace();
        }

        @Override
        public boolean isDerivedFrom(String namespace, String name, int derivationMethod) {
            // Gathers the derivation bits of each step walked; for A restricting B which extends
            // C, asking about C gathers A's and B's bits, and a nonzero derivationMethod must
            // share a bit with them.
            int methods = 0;
            for (SchemaType t = type; t != null; t = t.getBaseType()) {
                if (t != type) {
                    if (name.equals(t.getName()) && namespace.equals(t.getTargetNamespace())) {
                        return derivationMethod == 0 || (methods & derivationMethod) != 0;
                    }
                }
                methods |= t.getDerivationMethod();
                // A type naming itself as its base ends the walk, which would otherwise never
                // stop.
                if (t.getBaseType() == t) {
                    break;
                }
            }
            return false;
        }
    }
}
