<?xml version="1.0" encoding="UTF-8"?>
<!--
    The transformation of a schema document D by an xs:override element O (XSD 1.1 Part 1,
    section 4.2.5): each top-level component of D that O redefines (same kind and name) is
    replaced by the one in O; each xs:include of D becomes an xs:override carrying the children
    of O, and each xs:override of D is merged with O, so that the overriding reaches the whole
    set of documents that D brings in.
-->
<xsl:stylesheet version="2.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:xs="http://www.w3.org/2001/XMLSchema"
    xmlns:f="http://ns.welromex.com/schema-override"
    exclude-result-prefixes="xs f">

  <xsl:param name="overrideElement" as="element(xs:override)" required="yes"/>

  <xsl:function name="f:overridden-by" as="element()?">
    <xsl:param name="component" as="element()"/>
    <xsl:param name="overrides" as="element()*"/>
    <xsl:sequence select="($overrides[node-name(.) eq node-name($component)]
                                     [string(@name) eq string($component/@name)])[1]"/>
  </xsl:function>

  <xsl:template match="/">
    <xsl:apply-templates/>
  </xsl:template>

  <xsl:template match="xs:schema">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="xs:schema/xs:simpleType | xs:schema/xs:complexType | xs:schema/xs:group |
                       xs:schema/xs:attributeGroup | xs:schema/xs:element | xs:schema/xs:attribute |
                       xs:schema/xs:notation">
    <xsl:variable name="replacement" select="f:overridden-by(., $overrideElement/*)"/>
    <xsl:copy-of select="if (exists($replacement)) then $replacement else ."/>
  </xsl:template>

  <xsl:template match="xs:schema/xs:include">
    <xs:override>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="$overrideElement/*[not(self::xs:annotation)]"/>
    </xs:override>
  </xsl:template>

  <xsl:template match="xs:schema/xs:override">
    <xsl:variable name="inner" select="."/>
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="$overrideElement/*[not(self::xs:annotation)]"/>
      <xsl:copy-of select="*[not(self::xs:annotation)][empty(f:overridden-by(., $overrideElement/*))]"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="node()">
    <xsl:copy-of select="."/>
  </xsl:template>

</xsl:stylesheet>
