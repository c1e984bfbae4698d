/*
 * Builds the schema for the XML Schema instance namespace, declaring its four attributes with
 * built-in types: type as QName, nil as boolean, noNamespaceSchemaLocation as anyURI, and
 * schemaLocation as a list of anyURI. Each declaration is created with the schema's own
 * configuration, named from the standard names table, given its type and added to the schema,
 * which is then returned as a PreparedSchema.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SingleNamespaceSchema;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;

/**
 * This class builds the schema for the XML Schema instance (xsi) namespace
 */

public class XSINamespaceSchema {


    public static PreparedSchema buildSchema(EnterpriseConfiguration config) {
        SingleNamespaceSchema schema = new SingleNamespaceSchema(config, "http://www.w3.org/2001/XMLSchema-instance");

        AttributeDecl xsiType = new AttributeDecl(schema.getConfiguration(), true);
        xsiType.setAttributeName(StandardNames.getStructuredQName(StandardNames.XSI_TYPE));
        xsiType.setSimpleType(BuiltInAtomicType.QNAME);
        schema.addAttributeDecl(xsiType);

        AttributeDecl xsiNil = new AttributeDecl(schema.getConfiguration(), true);
        xsiNil.setAttributeName(StandardNames.getStructuredQName(StandardNames.XSI_NIL));
        xsiNil.setSimpleType(BuiltInAtomicType.BOOLEAN);
        schema.addAttributeDecl(xsiNil);

        AttributeDecl xsiNoNamespaceSchemaLocation = new AttributeDecl(schema.getConfiguration(), true);
        xsiNoNamespaceSchemaLocation.setAttributeName(StandardNames.getStructuredQName(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION));
        xsiNoNamespaceSchemaLocation.setSimpleType(BuiltInAtomicType.ANY_URI);
        schema.addAttributeDecl(xsiNoNamespaceSchemaLocation);

        AttributeDecl xsiSchemaLocation = new AttributeDecl(schema.getConfiguration(), true);
        xsiSchemaLocation.setAttributeName(StandardNames.getStructuredQName(StandardNames.XSI_SCHEMA_LOCATION));
        // A list type is used because schemaLocation holds a whitespace-separated sequence of URIs
        // rather than a single URI.
        xsiSchemaLocation.setSimpleType(BuiltInListType.ANY_URIS);
        schema.addAttributeDecl(xsiSchemaLocation);

        return schema;
    }

}
