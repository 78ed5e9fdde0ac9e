<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the report of one execution (ResultDataSummary: result with its tests, their steps and
  parameters) into a SpreadsheetML 2003 workbook: the execution's fields, then one row per test
  step (one row for a test without steps) with its test.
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
            <Worksheet ss:Name="Execution">
                <Table>
                    <xsl:apply-templates select="result"/>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <xsl:template match="result">
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Execution'"/><xsl:with-param name="value" select="name"/></xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Description'"/><xsl:with-param name="value" select="description"/></xsl:call-template>
        <xsl:call-template name="field">
            <xsl:with-param name="name" select="'Status'"/>
            <xsl:with-param name="value">
                <xsl:choose>
                    <xsl:when test="passed = 'true'">Passed</xsl:when>
                    <xsl:when test="failed = 'true'">Failed</xsl:when>
                    <xsl:when test="running = 'true'">Running</xsl:when>
                    <xsl:when test="aborted = 'true'">Aborted</xsl:when>
                    <xsl:when test="notrun = 'true'">Not run</xsl:when>
                </xsl:choose>
                <xsl:if test="deleted = 'true'"> (Deleted)</xsl:if>
            </xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="field"><xsl:with-param name="name" select="'Assignee'"/><xsl:with-param name="value" select="assignee"/></xsl:call-template>
        <xsl:call-template name="field">
            <xsl:with-param name="name" select="'Created'"/>
            <xsl:with-param name="value"><xsl:call-template name="date"><xsl:with-param name="value" select="created"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="field">
            <xsl:with-param name="name" select="'Started'"/>
            <xsl:with-param name="value"><xsl:call-template name="date"><xsl:with-param name="value" select="started"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="field">
            <xsl:with-param name="name" select="'Completed'"/>
            <xsl:with-param name="value"><xsl:call-template name="date"><xsl:with-param name="value" select="finished"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="field">
            <xsl:with-param name="name" select="'Components'"/>
            <xsl:with-param name="value"><xsl:call-template name="list"><xsl:with-param name="items" select="components"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="field">
            <xsl:with-param name="name" select="'Versions'"/>
            <xsl:with-param name="value"><xsl:call-template name="list"><xsl:with-param name="items" select="versions"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
        <Row/>
        <Row ss:StyleID="header">
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Key'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Folder'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Status'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Executed By'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Completed'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Issue Links'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Name'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Description'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Expected Result'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Parameters'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Status'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Executed By'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Run'"/></xsl:call-template>
            <xsl:call-template name="cell"><xsl:with-param name="text" select="'Failure Message'"/></xsl:call-template>
        </Row>
        <xsl:apply-templates select="tests"/>
    </xsl:template>

    <xsl:template match="tests">
        <xsl:choose>
            <xsl:when test="steps">
                <xsl:for-each select="steps">
                    <Row>
                        <xsl:for-each select="..">
                            <xsl:call-template name="test-cells"/>
                        </xsl:for-each>
                        <Cell><Data ss:Type="Number"><xsl:value-of select="position()"/></Data></Cell>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="expectedResult"/></xsl:call-template>
                        <xsl:call-template name="cell">
                            <xsl:with-param name="text">
                                <xsl:for-each select="parameters">
                                    <xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if>
                                    <xsl:value-of select="concat(key, ' = ', value)"/>
                                </xsl:for-each>
                            </xsl:with-param>
                        </xsl:call-template>
                        <xsl:call-template name="cell">
                            <xsl:with-param name="text"><xsl:call-template name="state"/></xsl:with-param>
                        </xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="executedBy"/></xsl:call-template>
                        <xsl:call-template name="cell">
                            <xsl:with-param name="text"><xsl:call-template name="date"><xsl:with-param name="value" select="run"/></xsl:call-template></xsl:with-param>
                        </xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="failureMessage"/></xsl:call-template>
                    </Row>
                </xsl:for-each>
            </xsl:when>
            <xsl:otherwise>
                <Row>
                    <xsl:call-template name="test-cells"/>
                    <Cell/><Cell/><Cell/><Cell/><Cell/><Cell/><Cell/><Cell/>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="failureMessage"/></xsl:call-template>
                </Row>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- The test columns; the context is a tests element. -->
    <xsl:template name="test-cells">
        <xsl:call-template name="cell"><xsl:with-param name="text" select="issueKey"/></xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
        <xsl:call-template name="cell">
            <xsl:with-param name="text">
                <xsl:for-each select="folders">
                    <xsl:if test="position() &gt; 1"> / </xsl:if>
                    <xsl:value-of select="."/>
                </xsl:for-each>
            </xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="cell">
            <xsl:with-param name="text"><xsl:call-template name="state"/></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="executedBy"/></xsl:call-template>
        <xsl:call-template name="cell">
            <xsl:with-param name="text"><xsl:call-template name="date"><xsl:with-param name="value" select="finished"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="cell">
            <xsl:with-param name="text">
                <xsl:for-each select="issueLinks/linkedIssues">
                    <xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if>
                    <xsl:value-of select="concat(../linkName, ' ', key)"/>
                </xsl:for-each>
            </xsl:with-param>
        </xsl:call-template>
    </xsl:template>

    <!-- The state of a test or step. -->
    <xsl:template name="state">
        <xsl:choose>
            <xsl:when test="passed = 'true'">Passed</xsl:when>
            <xsl:when test="failed = 'true'">Failed</xsl:when>
            <xsl:when test="skipped = 'true'">Skipped</xsl:when>
            <xsl:when test="notrun = 'true'">Not run</xsl:when>
        </xsl:choose>
    </xsl:template>

    <xsl:template name="list">
        <xsl:param name="items"/>
        <xsl:for-each select="$items">
            <xsl:if test="position() &gt; 1">, </xsl:if>
            <xsl:value-of select="."/>
        </xsl:for-each>
    </xsl:template>

    <!-- An XML date and time (2024-01-15T10:20:30.123+01:00) as 2024-01-15 10:20:30. -->
    <xsl:template name="date">
        <xsl:param name="value"/>
        <xsl:value-of select="translate(substring($value, 1, 19), 'T', ' ')"/>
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
