<?xml version="1.0"?>
<!-- Simple types with one kind of facet each, a nillable element, a default attribute and a fixed element value. -->
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" xsdVersion="1.1">
  <scm:simpleType id="C0" name="colour" variety="atomic" base="#string">
    <scm:enumeration value="red"/><scm:enumeration value="green"/>
  </scm:simpleType>
  <scm:simpleType id="C1" name="colours" variety="list" base="#anySimpleType" itemType="C0"/>
  <scm:simpleType id="C2" name="pair" variety="list" base="C1" itemType="C0"><scm:length value="2"/></scm:simpleType>
  <scm:simpleType id="C3" name="money" variety="atomic" base="#decimal"><scm:totalDigits value="5"/><scm:fractionDigits value="2"/></scm:simpleType>
  <scm:simpleType id="C4" name="num" variety="union" base="#anySimpleType" memberTypes="#integer #boolean"/>
  <scm:simpleType id="C5" name="short" variety="atomic" base="#string"><scm:minLength value="2"/><scm:maxLength value="3"/></scm:simpleType>
  <scm:simpleType id="C6" name="even" variety="atomic" base="#integer"><scm:assertion test="$value mod 2 eq 0"/></scm:simpleType>
  <scm:element id="E0" name="code" global="true" type="C0" block="0" final="0"/>
  <scm:element id="E1" name="pair" global="true" type="C2" block="0" final="0"/>
  <scm:element id="E2" name="money" global="true" type="C3" block="0" final="0"/>
  <scm:element id="E3" name="num" global="true" type="C4" block="0" final="0"/>
  <scm:element id="E4" name="short" global="true" type="C5" block="0" final="0"/>
  <scm:element id="E5" name="even" global="true" type="C6" block="0" final="0"/>
  <scm:element id="E6" name="nil" global="true" type="#integer" nillable="true" block="0" final="0"/>
  <scm:attribute id="A0" name="lang" global="false" type="#string"><scm:default lexicalForm="en"/></scm:attribute>
  <scm:complexType id="T0" name="withAtt" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="empty">
    <scm:attributeUse required="false" ref="A0"/>
  </scm:complexType>
  <scm:element id="E7" name="att" global="true" type="T0" block="0" final="0"/>
  <scm:element id="E8" name="fix" global="true" type="#string" block="0" final="0"><scm:fixed lexicalForm="abc"/></scm:element>
</scm:schema>
