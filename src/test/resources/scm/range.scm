<?xml version="1.0"?>
<!-- An XSD 1.1 assertion that compares two typed (integer) children. -->
<scm:schema xmlns:scm="http://ns.welromex.com/schema-component-model" xsdVersion="1.1">
  <scm:element id="MN" name="min" global="false" type="#integer" block="0" final="0"/>
  <scm:element id="QT" name="qty" global="false" type="#integer" block="0" final="0"/>
  <scm:modelGroup id="G" compositor="sequence">
    <scm:elementParticle ref="MN" minOccurs="1" maxOccurs="1"/>
    <scm:elementParticle ref="QT" minOccurs="1" maxOccurs="1"/>
  </scm:modelGroup>
  <scm:complexType id="T" name="rangeType" base="#anyType" derivationMethod="restriction" block="0" final="0" variety="element-only">
    <scm:modelGroupParticle ref="G" minOccurs="1" maxOccurs="1"/>
    <scm:assertion test="min le qty"/>
  </scm:complexType>
  <scm:element id="R" name="range" global="true" type="T" block="0" final="0"/>
</scm:schema>
