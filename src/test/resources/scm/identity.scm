<?xml version="1.0"?>
<!-- Identity constraints with typed (integer) fields and descendant, child and union selector paths. -->
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" xsdVersion="1.1">
  <scm:attribute id="AN" name="n" global="false" type="#integer"/>
  <scm:attribute id="AU" name="u" global="false" type="#string"/>
  <scm:complexType id="TT" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="empty">
    <scm:attributeUse required="true" ref="AN"/>
    <scm:attributeUse required="false" ref="AU"/>
  </scm:complexType>
  <scm:element id="ET" name="t" global="false" type="TT" block="0" final="0"/>
  <scm:element id="ER" name="r" global="false" type="TT" block="0" final="0"/>
  <scm:modelGroup id="GG" compositor="sequence">
    <scm:elementParticle ref="ET" minOccurs="0" maxOccurs="unbounded"/>
    <scm:elementParticle ref="EG" minOccurs="0" maxOccurs="unbounded"/>
    <scm:elementParticle ref="ER" minOccurs="0" maxOccurs="unbounded"/>
  </scm:modelGroup>
  <scm:complexType id="TG" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="element-only">
    <scm:modelGroupParticle ref="GG" minOccurs="1" maxOccurs="1"/>
  </scm:complexType>
  <scm:element id="EG" name="g" global="false" type="TG" block="0" final="0"/>
  <scm:key id="K" name="tk"><scm:selector xpath=".//t"/><scm:field xpath="@n"/></scm:key>
  <scm:unique id="CU" name="cu"><scm:selector xpath="t"/><scm:field xpath="@u"/></scm:unique>
  <scm:keyref id="KR" name="tr" key="K"><scm:selector xpath=".//r"/><scm:field xpath="@n"/></scm:keyref>
  <scm:element id="DB" name="db" global="true" type="TG" block="0" final="0">
    <scm:identityConstraint ref="K"/><scm:identityConstraint ref="KR"/><scm:identityConstraint ref="CU"/>
  </scm:element>
</scm:schema>
