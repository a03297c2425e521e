<?xml version="1.0" encoding="UTF-8"?>
<!--
  Applied by RenderItemRenderer to the XML of a rendered item before it is cached and sent with the page:
  copies the item and leaves out who created and who last changed it.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="xml" encoding="UTF-8" omit-xml-declaration="yes"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="createdBy|lastModifiedBy"/>
</xsl:stylesheet>
