<?xml version="1.0"?>
<!-- A complex type with interleaved open content and an attribute wildcard excluding no-namespace names. -->
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" xsdVersion="1.1">
  <scm:wildcard id="AW" processContents="skip" constraint="not" namespaces="##absent"/>
  <scm:wildcard id="OW" processContents="lax" constraint="any"/>
  <scm:attribute id="A1" name="x" global="false" type="#integer"/>
  <scm:attributeGroup id="AG" name="ag">
    <scm:attributeUse required="true" ref="A1"/>
    <scm:attributeWildcard ref="AW"/>
  </scm:attributeGroup>
  <scm:element id="L" name="a" global="false" type="#string" block="0" final="0"/>
  <scm:modelGroup id="G" compositor="sequence"><scm:elementParticle ref="L" minOccurs="1" maxOccurs="1"/></scm:modelGroup>
  <scm:complexType id="T" name="open" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="element-only" openContentMode="interleave" openContentWildcard="OW">
    <scm:attributeUse required="true" ref="A1"/>
    <scm:attributeWildcard ref="AW"/>
    <scm:modelGroupParticle ref="G" minOccurs="1" maxOccurs="1"/>
  </scm:complexType>
  <scm:element id="E" name="open" global="true" type="T" block="0" final="0"/>
  <scm:notation id="NO" name="png" publicId="image/png"/>
  <scm:simpleType id="ST" name="fmt" variety="atomic" base="#NOTATION"><scm:enumeration value="png"/></scm:simpleType>
</scm:schema>
