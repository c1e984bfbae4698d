<xsl:stylesheet version="3.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/books">
    <xsl:for-each select="book">
      <xsl:sort select="@year" data-type="number"/>
      <xsl:value-of select="@year, title, format-number(price, '0.00')" separator=" | "/>
      <xsl:text>&#10;</xsl:text>
    </xsl:for-each>
    <xsl:text>Total: </xsl:text>
    <xsl:value-of select="format-number(sum(book/price), '0.00')"/>
  </xsl:template>
</xsl:stylesheet>
