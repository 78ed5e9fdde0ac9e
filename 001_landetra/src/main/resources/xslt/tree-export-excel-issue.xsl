<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the export of a single test (TreesExportData: trees/tree/issue) into a SpreadsheetML 2003
  workbook: the test's main fields, its other fields, its test steps, parameters and links.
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
            </Styles>
            <Worksheet ss:Name="Test">
                <Table>
                    <xsl:apply-templates select="trees/tree/issue[string(key) != '']"/>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <xsl:template match="issue">
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Key'"/><xsl:with-param name="value" select="key"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Summary'"/><xsl:with-param name="value" select="summary"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Issue Type'"/><xsl:with-param name="value" select="issueType"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Status'"/><xsl:with-param name="value" select="status"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Priority'"/><xsl:with-param name="value" select="priority"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Path'"/><xsl:with-param name="value" select="combinedPath"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Description'"/><xsl:with-param name="value" select="description"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'URL'"/><xsl:with-param name="value" select="url"/></xsl:call-template>

        <xsl:if test="attributes/attribute">
            <Row/>
            <Row ss:StyleID="header">
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Field'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Value'"/></xsl:call-template>
            </Row>
            <xsl:for-each select="attributes/attribute">
                <xsl:call-template name="field"><xsl:with-param name="name" select="name"/><xsl:with-param name="value" select="value"/></xsl:call-template>
            </xsl:for-each>
        </xsl:if>

        <Row/>
        <Row ss:StyleID="header">
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Name'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Description'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Expected Result'"/></xsl:call-template>
        </Row>
        <xsl:for-each select="teststeps/teststep">
            <Row>
                <Cell><Data ss:Type="Number"><xsl:value-of select="position()"/></Data></Cell>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="result"/></xsl:call-template>
            </Row>
        </xsl:for-each>

        <xsl:if test="parameters/parameter">
            <Row/>
            <Row ss:StyleID="header">
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Parameter'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Value'"/></xsl:call-template>
            </Row>
            <xsl:for-each select="parameters/parameter">
                <xsl:call-template name="field"><xsl:with-param name="name" select="key"/><xsl:with-param name="value" select="value"/></xsl:call-template>
            </xsl:for-each>
        </xsl:if>

        <xsl:if test="links/link">
            <Row/>
            <Row ss:StyleID="header">
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Link'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Key'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Summary'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Status'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Priority'"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="'URL'"/></xsl:call-template>
            </Row>
            <xsl:for-each select="links/link">
                <Row>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="linkName"/></xsl:call-template>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="issueKey"/></xsl:call-template>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="issueSummary"/></xsl:call-template>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="status"/></xsl:call-template>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="priority"/></xsl:call-template>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="issueUrl"/></xsl:call-template>
                </Row>
            </xsl:for-each>
        </xsl:if>
    </xsl:template>

    <xsl:template name="field">
        <xsl:param name="name"/>
        <xsl:param name="value"/>
        <Row>
            <Cell ss:StyleID="header"><Data ss:Type="String"><xsl:value-of select="$name"/></Data></Cell>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="$value"/></xsl:call-template>
        </Row>
    </xsl:template>

    <xsl:template name="cell">
        <xsl:param name="text"/>
        <Cell><Data ss:Type="String"><xsl:value-of select="$text"/></Data></Cell>
    </xsl:template>

</xsl:stylesheet>
