/*
 * Builds the nodes of a stylesheet tree and decides for each element whether it is handled as
 * standard XSLT, by the superclass's own rules, or as an extension instruction whose class comes
 * from a factory registered for the element's namespace URI. makeElementNode sends XSLT-namespace
 * elements, children of a DataElement and every element to the superclass when extensions are off.
 * For other elements it looks up the extension class, creates and initialises an instance, and may
 * swap in another class through substituteFor. isElementAvailable uses the same factory lookup,
 * and the allowExtensions flag, set once in the constructor, governs both methods.
 */
package com.welromex.config.pe;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.xsltextn.ExtensionElementFactory;

import javax.xml.transform.TransformerFactoryConfigurationError;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.expr.parser.Location;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.AbsentExtensionElement;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.DataElement;
import net.sf.saxon.style.LiteralResultElement;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.style.StyleNodeFactory;
import net.sf.saxon.style.XSLModuleRoot;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SchemaType;

/**
 * A factory for stylesheet elements: it accepts an element name, and returns an instance
 * of the appropriate element class. This version of the factory identifies extension instructions
 * as well as standard XSLT instructions, and handles them accordingly.
 */

public class StyleNodeFactoryPE extends StyleNodeFactory implements NodeFactory {

    /**
     * Taken from Feature.ALLOW_EXTERNAL_FUNCTIONS at construction; when false, no extension lookup
     * happens in either method.
     */
    protected boolean allowExtensions;

    public StyleNodeFactoryPE(Configuration config, Compilation compilation) {
        super(config, compilation);
        allowExtensions = config.getBooleanProperty(Feature.ALLOW_EXTERNAL_FUNCTIONS);
    }

    @Override
    public ElementImpl makeElementNode(NodeInfo parent,
                                       NodeName elementName,
                                       SchemaType elementType,
                                       boolean isNilled,
                                       AttributeCollectionImpl attlist,
                                       NamespaceBinding[] namespaces,
                                       int namespacesUsed,
                                       PipelineConfiguration pipe,
                                       Location location,
                                       int sequence) {
        // Captured before branching because the saxon-namespace warning further down applies only
        // to elements whose parent is not the module root.
        boolean toplevel = (parent instanceof XSLModuleRoot);
        if (elementName.hasURI(NamespaceConstant.XSLT) || !allowExtensions || (parent instanceof DataElement)) {
            return super.makeElementNode(parent, elementName,
                                        elementType, isNilled, attlist, namespaces, namespacesUsed, pipe, location, sequence);
        } else {
            // Handle extension instructions by instantiating the class supplied by the
            // extension element factory registered for the namespace.

            Class extensionClass = null;

            String uri = elementName.getURI();
            // The cast assumes the configuration is a ProfessionalConfiguration; a null factory
            // means nothing is registered for this namespace, so extensionClass stays null.
            ExtensionElementFactory eef = ((ProfessionalConfiguration) config).getExtensionElementFactory(uri);
            if (eef != null) {
                String localName = elementName.getLocalPart();
                extensionClass = eef.getExtensionClass(localName);
            }

            // With no registered class the superclass builds the node, and a resulting
            // StyleElement is given this factory's compilation explicitly.
            if (extensionClass == null) {
                // not a known extension instruction
                ElementImpl instr =
                        super.makeElementNode(parent, elementName, elementType, isNilled, attlist, namespaces, namespacesUsed, pipe, location, sequence);
                if (instr instanceof StyleElement) {
                    ((StyleElement)instr).setCompilation(getCompilation());
                }
                return instr;
            } else {

            String baseURI = null;
            int lineNumber = -1;
            int columnNumber = -1;

            // The location is read here but applied only after initialise has run on the new
            // element.
            baseURI = location.getSystemId();
            lineNumber = location.getLineNumber();
            columnNumber = location.getColumnNumber();

            String localname = elementName.getLocalPart();

            StyleElement temp;

            if (allowExtensions) {
                try {
                    // newInstance needs an accessible no-argument constructor; instantiation or
                    // access failures are rethrown unchecked as IllegalStateException.
                    temp = (StyleElement) extensionClass.newInstance();
                    temp.setCompilation(getCompilation());
                } catch (InstantiationException | IllegalAccessException e1) {
                    throw new IllegalStateException(e1);
                }
            } else {
                temp = new AbsentExtensionElement();
                XPathException reason = new XPathException("Extension instructions are disabled");
                temp.setValidationError(reason, 3);
                extensionClass = AbsentExtensionElement.class;
            }

            // These steps run in this order so that processStandardAttributes has the namespace
            // bindings and attributes in place before the isExtensionNamespace check below reads
            // its result.
            temp.setNamespaceDeclarations(namespaces, namespacesUsed);
            temp.initialise(elementName, elementType, attlist, parent, sequence);
            temp.setLocation(baseURI, lineNumber, columnNumber);
            temp.processStandardAttributes(NamespaceConstant.XSLT);


            // Example: saxon:foo inside a template, without the saxon namespace listed in
            // extension-element-prefixes, gets warning SXWN9008 and is rebuilt as a
            // LiteralResultElement; the same element directly under the module root keeps its
            // extension class.
            if (uri.equals(NamespaceConstant.SAXON) && !toplevel
                    && !temp.isExtensionNamespace(NamespaceConstant.SAXON)) {
                XPathException te = new XPathException("saxon:" + localname + " is not being treated as an extension instruction because the namespace  http://saxon.sf.net/ has not been declared in extension-element-prefixes", "SXWN9008", temp);
                pipe.getErrorListener().warning(te);
                // treat as a literal result element
                extensionClass = LiteralResultElement.class;
            }

            StyleElement node;
            // When the chosen class matches the instance already built, that instance is returned
            // as is; otherwise a fresh instance takes over its state through substituteFor, so
            // initialisation is not repeated.
            if (extensionClass.equals(temp.getClass())) {
                node = temp;
            } else {
                try {
                    node = (StyleElement)extensionClass.newInstance();
                } catch (InstantiationException err1) {
                    // Creation failures at this point surface as
                    // TransformerFactoryConfigurationError naming the class, unlike the
                    // IllegalStateException used for the first instance.
                    throw new TransformerFactoryConfigurationError(err1, "Failed to create instance of " + extensionClass.getName());
                } catch (IllegalAccessException err2) {
                    throw new TransformerFactoryConfigurationError(err2, "Failed to access class " + extensionClass.getName());
                }
                node.substituteFor(temp);
            }

            return node;
            }
        }

    }

    @Override
    public boolean isElementAvailable(String uri, String localName, boolean instructionsOnly) {
        // Check first for a standard instruction or function
        boolean b = super.isElementAvailable(uri, localName, instructionsOnly);
        if (b) {
            return true;
        }

        // Try the Extension Element Factory

        if (!allowExtensions) {
            return false;
        }

        // An unregistered namespace means the element is unavailable.
        ExtensionElementFactory factory = ((ProfessionalConfiguration) config).getExtensionElementFactory(uri);
        if (factory == null) {
            return false;
        }
        try {
            // The class is instantiated only to ask isInstruction; any exception, including a null
            // class from the factory, makes the element count as unavailable.
            Class actualClass = factory.getExtensionClass(localName);
            StyleElement s = (StyleElement) actualClass.newInstance();
            // When instructionsOnly is false, any registered class that can be instantiated counts
            // as available.
            return !instructionsOnly || s.isInstruction();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public AccumulatorRegistry makeAccumulatorManager() {
        // Each call returns a new, separate registry.
        return new AccumulatorRegistry();
    }

}
