/*
 * Builds, in code, the schema for the XML namespace and returns it as a PreparedSchema, so that no
 * schema document has to be read for it. It declares xml:lang as a union of xs:language and a
 * string type whose only value is the empty string. It declares xml:space as an NCName restricted
 * to "default" and "preserve", xml:base as xs:anyURI and xml:id as xs:ID. The local SchemaCompiler
 * is needed only to merge the xml:space enumeration facets.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.EnumerationFacet;
import com.welromex.ee.schema.Facet;
import com.welromex.ee.schema.LengthFacet;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserUnionType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;

/**
 * Builds the schema for the XML namespace, as a convenient way of pre-loading its
 * type and attribute declarations without reading a schema document.
 */
public class XMLNamespaceSchema {

    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        // Used only by mergeEnumerationFacets below. It is never asked to compile anything.
        SchemaCompiler compiler = new SchemaCompiler(config);
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/XML/1998/namespace");

        // Member order is xs:language first, then the zero-length type. A value such as "en-GB" is
        // accepted by xs:language, while an empty xml:lang, which xs:language rejects, falls
        // through to the length-0 member.
        List<TypeReference> members = new ArrayList<TypeReference>(2);
        members.add(new TypeReference(StandardNames.XS_LANGUAGE, config, null));
        UserAtomicType zls = new UserAtomicType(config);
        zls.setBaseTypeReference(new TypeReference(StandardNames.XS_STRING, config, null));
        // The fingerprint allocated here is the one read back by zls.getFingerprint() when the
        // union member reference is built, so the type must be named before that reference is
        // created.
        zls.setTypeName(
                new StructuredQName("saxon", "http://saxon.sf.net/", "zero-length-string"),
                config.getNamePool().allocateFingerprint("http://saxon.sf.net/", "zero-length-string"));
        schema.addType(zls);
        List<Facet> facetList = new ArrayList<Facet>(1);
        LengthFacet lengthFacet = new LengthFacet();
        // A length facet of 0 on an xs:string base leaves the empty string as the only valid
        // value.
        lengthFacet.setNumericValue(0);
        facetList.add(lengthFacet);
        zls.setFacetList(facetList);
        members.add(new TypeReference(zls.getFingerprint(), config, null));
        UserUnionType u = new UserUnionType(config);
        u.setMemberTypeReferences(members);
        // The union takes the predefined xml:lang type name and fingerprint from StandardNames
        // rather than allocating a new one as was done for the zero-length type.
        u.setTypeName(StandardNames.getStructuredQName(StandardNames.XML_LANG_TYPE), StandardNames.XML_LANG_TYPE);
        schema.addType(u);
        AttributeDecl xmlLang = new AttributeDecl(schema.getConfiguration(), true);
        xmlLang.setAttributeName(new StructuredQName("xml", "http://www.w3.org/XML/1998/namespace", "lang"));
        xmlLang.setSimpleType(u);
        schema.addAttributeDecl(xmlLang);

        // The type for xml:space starts from xs:NCName and is narrowed below to two enumerated
        // values.
        UserAtomicType sp = new UserAtomicType(config);
        sp.setBaseTypeReference(new TypeReference(StandardNames.XS_NCNAME, config, null));
        sp.setTypeName(StandardNames.getStructuredQName(StandardNames.XML_SPACE_TYPE), StandardNames.XML_SPACE_TYPE);
        facetList = new ArrayList<Facet>(1);
        EnumerationFacet defaultFacet = new EnumerationFacet();
        defaultFacet.setValue("default");
        EnumerationFacet preserveFacet = new EnumerationFacet();
        preserveFacet.setValue("preserve");
        facetList.add(defaultFacet);
        facetList.add(preserveFacet);
        sp.setFacetList(facetList);
        // The facets are fixed here, and buildSchema declares no checked exception, so a
        // SchemaException is rethrown as an AssertionError carrying the same message.
        try {
            sp.mergeEnumerationFacets(compiler);
        } catch (SchemaException err) {
            throw new AssertionError(err.getMessage());
        }
        schema.addType(sp);
        AttributeDecl xmlSpace = new AttributeDecl(schema.getConfiguration(), true);
        xmlSpace.setAttributeName(StandardNames.getStructuredQName(StandardNames.XML_SPACE));
        xmlSpace.setSimpleType(sp);
        schema.addAttributeDecl(xmlSpace);

        // xml:base and xml:id need no user-defined type; their declarations point straight at
        // built-in atomic types.
        AttributeDecl xmlBase = new AttributeDecl(schema.getConfiguration(), true);
        xmlBase.setAttributeName(StandardNames.getStructuredQName(StandardNames.XML_BASE));
        xmlBase.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xmlBase);

        AttributeDecl xmlId = new AttributeDecl(schema.getConfiguration(), true);
        xmlId.setAttributeName(StandardNames.getStructuredQName(StandardNames.XML_ID));
        xmlId.setSimpleType(BuiltInAtomicType.ID);
        schema.addAttributeDecl(xmlId);

        return schema;
    }

}
