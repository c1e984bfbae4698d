<?xml version="1.0"?>
<!-- A small schema component model: a bounded integer, a patterned code, and a list element
     with a key, a keyref and an XSD 1.1 assertion. -->
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" xsdVersion="1.1">
  <scm:simpleType id="C0" name="small" variety="atomic" base="#integer">
    <scm:maxInclusive value="10"/>
  </scm:simpleType>
  <scm:element id="C1" name="n" global="true" type="C0" block="0" final="0"/>
  <scm:simpleType id="C14" name="code" variety="atomic" base="#string">
    <scm:pattern value="[A-Z]{2}"/>
  </scm:simpleType>
  <scm:element id="C15" name="c" global="true" type="C14" block="0" final="0"/>
  <scm:attribute id="C3" name="id" global="false" type="#string"/>
  <scm:attribute id="C4" name="to" global="false" type="#string"/>
  <scm:complexType id="C5" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="empty">
    <scm:attributeUse required="true" ref="C3"/>
  </scm:complexType>
  <scm:element id="C6" name="item" global="false" type="C5" block="0" final="0"/>
  <scm:complexType id="C7" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="empty">
    <scm:attributeUse required="true" ref="C4"/>
  </scm:complexType>
  <scm:element id="C8" name="ref" global="false" type="C7" block="0" final="0"/>
  <scm:modelGroup id="C9" compositor="sequence">
    <scm:elementParticle ref="C6" minOccurs="0" maxOccurs="unbounded"/>
    <scm:elementParticle ref="C8" minOccurs="0" maxOccurs="unbounded"/>
  </scm:modelGroup>
  <scm:complexType id="C10" name="listType" base="#anyType" derivationMethod="restriction" block="0" final="0"
                   variety="element-only">
    <scm:modelGroupParticle ref="C9" minOccurs="1" maxOccurs="1"/>
    <scm:assertion test="count(item) le 3"/>
  </scm:complexType>
  <scm:key id="C11" name="k">
    <scm:selector xpath="item"/>
    <scm:field xpath="@id"/>
  </scm:key>
  <scm:keyref id="C12" name="kr" key="C11">
    <scm:selector xpath="ref"/>
    <scm:field xpath="@to"/>
  </scm:keyref>
  <scm:element id="C13" name="list" global="true" type="C10" block="0" final="0">
    <scm:identityConstraint ref="C11"/>
    <scm:identityConstraint ref="C12"/>
  </scm:element>
</scm:schema>
