<?xml version="1.0"?>
<!-- A substitution group with a lax wildcard, an xs:all group, type alternatives on attribute kind,
     and a complex type with simple content by extension. -->
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" xsdVersion="1.1">
  <scm:element id="H" name="head" global="true" type="#anySimpleType" abstract="true" block="0" final="0"/>
  <scm:element id="M1" name="m1" global="true" type="#string" block="0" final="0"><scm:substitutionGroup ref="H"/></scm:element>
  <scm:element id="M2" name="m2" global="true" type="#integer" block="0" final="0"><scm:substitutionGroup ref="H"/></scm:element>
  <scm:wildcard id="W" processContents="lax" constraint="any"/>
  <scm:element id="LA" name="a" global="false" type="#string" block="0" final="0"/>
  <scm:element id="LB" name="b" global="false" type="#string" block="0" final="0"/>
  <scm:modelGroup id="G1" compositor="sequence">
    <scm:elementParticle ref="H" minOccurs="1" maxOccurs="2"/>
    <scm:elementWildcard ref="W" minOccurs="0" maxOccurs="1"/>
  </scm:modelGroup>
  <scm:complexType id="T1" name="subsType" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="element-only">
    <scm:modelGroupParticle ref="G1" minOccurs="1" maxOccurs="1"/>
  </scm:complexType>
  <scm:element id="S" name="subs" global="true" type="T1" block="0" final="0"/>
  <scm:modelGroup id="G2" compositor="all">
    <scm:elementParticle ref="LA" minOccurs="1" maxOccurs="1"/>
    <scm:elementParticle ref="LB" minOccurs="0" maxOccurs="1"/>
  </scm:modelGroup>
  <scm:complexType id="T2" name="allType" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="element-only">
    <scm:modelGroupParticle ref="G2" minOccurs="1" maxOccurs="1"/>
  </scm:complexType>
  <scm:element id="AL" name="all" global="true" type="T2" block="0" final="0"/>
  <scm:attribute id="K" name="kind" global="false" type="#string"/>
  <scm:complexType id="T3" name="kinded" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="mixed">
    <scm:attributeUse required="false" ref="K"/>
  </scm:complexType>
  <scm:complexType id="T4" name="intKinded" base="T3" derivationMethod="restriction" block="0" final="0" variety="simple" simpleType="#integer">
    <scm:attributeUse required="false" ref="K"/>
  </scm:complexType>
  <scm:element id="CT" name="val" global="true" type="T3" block="0" final="0">
    <scm:alternativeType test="@kind = 'int'" type="T4"/>
    <scm:alternativeType test="true()" type="T3"/>
  </scm:element>
  <scm:simpleType id="ST" name="ext" variety="atomic" base="#string"/>
  <scm:complexType id="T5" name="extType" base="#string" derivationMethod="extension" block="0" final="0" variety="simple" simpleType="#string">
    <scm:attributeUse required="true" ref="K"/>
  </scm:complexType>
  <scm:element id="EX" name="ext" global="true" type="T5" block="0" final="0"/>
  <scm:complexType id="T6" name="mixedAll" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="mixed">
    <scm:modelGroupParticle ref="G2" minOccurs="0" maxOccurs="1"/>
  </scm:complexType>
  <scm:element id="MA" name="mixedAll" global="true" type="T6" block="0" final="0"/>
</scm:schema>
