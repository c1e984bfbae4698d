package com.welromex.xsltextn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.lib.NamespaceConstant;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trans.TypeAliasManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * The type-alias manager of a licensed configuration: it holds the type aliases declared in a
 * package or query (a name standing for an item type), so that the parsers can resolve a
 * reference to an alias. Aliases are registered directly (as by an XQuery type declaration), or
 * come from top-level {@code saxon:type-alias} declarations in a stylesheet, which have the
 * attributes {@code name} (a QName) and {@code type} (an item type). Where two declarations
 * name the same alias, the one with higher import precedence wins; two with the same precedence
 * are an error.
 */

public class TypeAliasManagerPE extends TypeAliasManager {

    private final Map<StructuredQName, ItemType> aliases = new HashMap<>();
    private final Map<StructuredQName, Integer> precedences = new HashMap<>();

    /**
     * Register a type alias
     *
     * @param name the name of the alias
     * @param type the item type it stands for
     */

    @Override
    public void registerTypeAlias(StructuredQName name, ItemType type) {
        aliases.put(name, type);
    }

    /**
     * Process a {@code saxon:type-alias} declaration, registering the alias that it declares
     *
     * @param declaration the declaration
     * @throws XPathException if the name or the type cannot be read
     */

    @Override
    public void processDeclaration(ComponentDeclaration declaration) throws XPathException {
        StyleElement element = declaration.getSourceElement();
        String name = element.getAttributeValue("", "name");
        String type = element.getAttributeValue("", "type");
        if (name == null || type == null) {
            element.compileError("saxon:type-alias must have the attributes name and type", "XTSE0010");
            return;
        }
        StructuredQName aliasName = element.makeQName(name.trim());
        SequenceType sequenceType = element.makeSequenceType(type);
        if (sequenceType.getCardinality() != StaticProperty.EXACTLY_ONE) {
            element.compileError("The type of saxon:type-alias must be an item type, without an occurrence indicator", "XTSE0020");
            return;
        }
        Integer previous = precedences.get(aliasName);
        int precedence = declaration.getPrecedence();
        if (previous == null || precedence > previous) {
            precedences.put(aliasName, precedence);
            registerTypeAlias(aliasName, sequenceType.getPrimaryType());
        } else if (precedence == previous) {
            element.compileError("Duplicate declaration of the type alias " + aliasName.getDisplayName(), "XTSE0020");
        }
    }

    /**
     * Process the {@code saxon:type-alias} declarations among the top-level declarations of a
     * stylesheet package, in order
     *
     * @param topLevel the top-level declarations
     * @throws XPathException if a type alias declaration is in error
     */

    @Override
    public void processAllDeclarations(List<ComponentDeclaration> topLevel) throws XPathException {
        for (ComponentDeclaration declaration : topLevel) {
            StyleElement element = declaration.getSourceElement();
            if (element.getURI().equals(NamespaceConstant.SAXON) && element.getLocalPart().equals("type-alias")) {
                processDeclaration(declaration);
            }
        }
    }

    /**
     * Get the item type that an alias stands for
     *
     * @param alias the name of the alias
     * @return the item type, or null if no alias of that name is declared
     */

    @Override
    public ItemType getItemType(StructuredQName alias) {
        return aliases.get(alias);
    }
}
