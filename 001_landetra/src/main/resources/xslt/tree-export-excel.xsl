<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the trees export (TreesExportData: trees/tree/folders with nested folders and issues)
  into a SpreadsheetML 2003 workbook: one row per folder, then per test one row for each of its
  test steps (the test's own columns on the first of them).
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="urn:schemas-microsoft-com:office:spreadsheet"
                xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/">
        <xsl:processing-instruction name="mso-application">progid="Excel.Sheet"</xsl:processing-instruction>
        <Workbook>
            <Styles>
                <Style ss:ID="Default" ss:Name="Normal">
                    <Alignment ss:Vertical="Top" ss:WrapText="1"/>
                </Style>
                <Style ss:ID="header">
                    <Font ss:Bold="1"/>
                </Style>
                <Style ss:ID="folder">
                    <Font ss:Bold="1" ss:Italic="1"/>
                </Style>
            </Styles>
            <Worksheet ss:Name="Tests">
                <Table>
                    <Row ss:StyleID="header">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Folder'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Key'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Summary'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Issue Type'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Status'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Priority'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Description'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Name'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Description'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Expected Result'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Parameters'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Links'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'URL'"/></xsl:call-template>
                    </Row>
                    <xsl:for-each select="trees/tree">
                        <xsl:apply-templates select="folders" mode="folder"/>
                        <xsl:apply-templates select="issue[string(key) != '']" mode="issue"/>
                    </xsl:for-each>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <xsl:template match="*" mode="folder">
        <Row ss:StyleID="folder">
            <xsl:call-template name="cell">
                <xsl:with-param name="text">
                    <xsl:call-template name="folder-path"/>
                </xsl:with-param>
            </xsl:call-template>
            <Cell ss:Index="7"><Data ss:Type="String"><xsl:value-of select="description"/></Data></Cell>
        </Row>
        <xsl:apply-templates select="issues[string(key) != '']" mode="issue"/>
        <xsl:apply-templates select="folders" mode="folder"/>
    </xsl:template>

    <xsl:template match="*" mode="issue">
        <xsl:variable name="folder">
            <xsl:for-each select="..">
                <xsl:if test="self::folders">
                    <xsl:call-template name="folder-path"/>
                </xsl:if>
            </xsl:for-each>
        </xsl:variable>
        <Row>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="$folder"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="key"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="summary"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="issueType"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="status"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="priority"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
            <xsl:choose>
                <xsl:when test="teststeps/teststep">
                    <xsl:apply-templates select="teststeps/teststep[1]" mode="step"/>
                </xsl:when>
                <xsl:otherwise>
                    <Cell/><Cell/><Cell/><Cell/>
                </xsl:otherwise>
            </xsl:choose>
            <xsl:call-template name="cell">
                <xsl:with-param name="text">
                    <xsl:for-each select="parameters/parameter">
                        <xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if>
                        <xsl:value-of select="concat(key, ' = ', value)"/>
                    </xsl:for-each>
                </xsl:with-param>
            </xsl:call-template>
            <xsl:call-template name="cell">
                <xsl:with-param name="text">
                    <xsl:for-each select="links/link">
                        <xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if>
                        <xsl:value-of select="concat(linkName, ' ', issueKey, ' ', issueSummary)"/>
                    </xsl:for-each>
                </xsl:with-param>
            </xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="url"/></xsl:call-template>
        </Row>
        <xsl:for-each select="teststeps/teststep[position() &gt; 1]">
            <Row>
                <Cell ss:Index="8"><Data ss:Type="Number"><xsl:value-of select="position() + 1"/></Data></Cell>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="result"/></xsl:call-template>
            </Row>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="*" mode="step">
        <Cell><Data ss:Type="Number">1</Data></Cell>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="result"/></xsl:call-template>
    </xsl:template>

    <!-- The displayed names of this folder and the folders above it, from the top: "Project / 1) Login". -->
    <xsl:template name="folder-path">
        <xsl:for-each select="ancestor-or-self::folders">
            <xsl:if test="position() &gt; 1"> / </xsl:if>
            <xsl:choose>
                <xsl:when test="string(nameDisplay) != ''"><xsl:value-of select="nameDisplay"/></xsl:when>
                <xsl:otherwise><xsl:value-of select="name"/></xsl:otherwise>
            </xsl:choose>
        </xsl:for-each>
    </xsl:template>

    <xsl:template name="cell">
        <xsl:param name="text"/>
        <Cell><Data ss:Type="String"><xsl:value-of select="$text"/></Data></Cell>
    </xsl:template>

</xsl:stylesheet>
