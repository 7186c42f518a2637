<?xml version="1.0" encoding="ISO-8859-1"?>
<!-- GT4InfoGatherer: the elements the index returned (wrapped in <info>) in the shape
     GT2InfoGatherer writes: each element, and each attribute inside it, one name and value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="ISO-8859-1"/>

	<xsl:template match="/info">
		<info>
			<xsl:for-each select="*">
				<attribute><name><xsl:value-of select="local-name()"/></name><value><xsl:value-of select="normalize-space(.)"/></value></attribute>
				<xsl:for-each select=".//@*">
					<attribute><name><xsl:value-of select="local-name()"/></name><value><xsl:value-of select="."/></value></attribute>
				</xsl:for-each>
			</xsl:for-each>
		</info>
	</xsl:template>
</xsl:stylesheet>
