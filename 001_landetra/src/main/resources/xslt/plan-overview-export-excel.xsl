<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the test plan overview (TestPlansData: testplans/testplan, testplans/projectName) into a
  SpreadsheetML 2003 workbook: the project's name, then one row per test plan.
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
            <Worksheet ss:Name="Test Plans">
                <Table>
                    <Row ss:StyleID="header">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Project'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="testplans/projectName"/></xsl:call-template>
                    </Row>
                    <Row/>
                    <Row ss:StyleID="header">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'ID'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Plan'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Description'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Tests'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Steps'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'State'"/></xsl:call-template>
                    </Row>
                    <xsl:for-each select="testplans/testplan">
                        <Row>
                            <xsl:call-template name="number"><xsl:with-param name="value" select="id"/></xsl:call-template>
                            <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
                            <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
                            <xsl:call-template name="number"><xsl:with-param name="value" select="testCount"/></xsl:call-template>
                            <xsl:call-template name="number"><xsl:with-param name="value" select="stepCount"/></xsl:call-template>
                            <xsl:call-template name="cell">
                                <xsl:with-param name="text">
                                    <xsl:choose>
                                        <xsl:when test="deleted = 'true'">Deleted</xsl:when>
                                        <xsl:when test="copyFailed = 'true'">Copy failed</xsl:when>
                                        <xsl:when test="copying = 'true'">Copying</xsl:when>
                                        <xsl:otherwise>Valid</xsl:otherwise>
                                    </xsl:choose>
                                </xsl:with-param>
                            </xsl:call-template>
                        </Row>
                    </xsl:for-each>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <xsl:template name="cell">
        <xsl:param name="text"/>
        <Cell><Data ss:Type="String"><xsl:value-of select="$text"/></Data></Cell>
    </xsl:template>

    <!-- A number cell; an empty cell when the value is missing. -->
    <xsl:template name="number">
        <xsl:param name="value"/>
        <xsl:choose>
            <xsl:when test="string(number($value)) != 'NaN'">
                <Cell><Data ss:Type="Number"><xsl:value-of select="normalize-space($value)"/></Data></Cell>
            </xsl:when>
            <xsl:otherwise>
                <Cell/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

</xsl:stylesheet>
