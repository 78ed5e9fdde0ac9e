<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the execution overview into a SpreadsheetML 2003 workbook: one row per execution, with
  the test plan it ran (ResultSummariesExportData: executions/execution/plan) or the single test
  it ran (ResultSummariesExportSingleData: executions/execution/single); a plan or test without
  executions gets one row of its own.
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
            <Worksheet ss:Name="Executions">
                <Table>
                    <Row ss:StyleID="header">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Project'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="executions/projectName"/></xsl:call-template>
                    </Row>
                    <Row/>
                    <Row ss:StyleID="header">
                        <xsl:choose>
                            <xsl:when test="executions/execution/single">
                                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Key'"/></xsl:call-template>
                                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test'"/></xsl:call-template>
                            </xsl:when>
                            <xsl:otherwise>
                                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Plan ID'"/></xsl:call-template>
                                <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Plan'"/></xsl:call-template>
                            </xsl:otherwise>
                        </xsl:choose>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Execution ID'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Execution'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Description'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Status'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Assignee'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Created'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Started'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Completed'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Components'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Versions'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Deleted'"/></xsl:call-template>
                    </Row>
                    <xsl:for-each select="executions/execution">
                        <xsl:choose>
                            <xsl:when test="result">
                                <xsl:for-each select="result">
                                    <Row>
                                        <xsl:for-each select="..">
                                            <xsl:call-template name="owner-cells"/>
                                        </xsl:for-each>
                                        <xsl:call-template name="number"><xsl:with-param name="value" select="id"/></xsl:call-template>
                                        <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
                                        <xsl:call-template name="cell"><xsl:with-param name="text" select="description"/></xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text">
                                                <xsl:choose>
                                                    <xsl:when test="passed = 'true'">Passed</xsl:when>
                                                    <xsl:when test="failed = 'true'">Failed</xsl:when>
                                                    <xsl:when test="running = 'true'">Running</xsl:when>
                                                    <xsl:when test="aborted = 'true'">Aborted</xsl:when>
                                                    <xsl:when test="notrun = 'true'">Not run</xsl:when>
                                                </xsl:choose>
                                            </xsl:with-param>
                                        </xsl:call-template>
                                        <xsl:call-template name="cell"><xsl:with-param name="text" select="assignee"/></xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text"><xsl:call-template name="date"><xsl:with-param name="value" select="created"/></xsl:call-template></xsl:with-param>
                                        </xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text"><xsl:call-template name="date"><xsl:with-param name="value" select="started"/></xsl:call-template></xsl:with-param>
                                        </xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text"><xsl:call-template name="date"><xsl:with-param name="value" select="finished"/></xsl:call-template></xsl:with-param>
                                        </xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text"><xsl:call-template name="list"><xsl:with-param name="items" select="components"/></xsl:call-template></xsl:with-param>
                                        </xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text"><xsl:call-template name="list"><xsl:with-param name="items" select="versions"/></xsl:call-template></xsl:with-param>
                                        </xsl:call-template>
                                        <xsl:call-template name="cell">
                                            <xsl:with-param name="text">
                                                <xsl:choose>
                                                    <xsl:when test="deleted = 'true'">Yes</xsl:when>
                                                    <xsl:otherwise>No</xsl:otherwise>
                                                </xsl:choose>
                                            </xsl:with-param>
                                        </xsl:call-template>
                                    </Row>
                                </xsl:for-each>
                            </xsl:when>
                            <xsl:otherwise>
                                <Row>
                                    <xsl:call-template name="owner-cells"/>
                                </Row>
                            </xsl:otherwise>
                        </xsl:choose>
                    </xsl:for-each>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <!-- The plan (id and name) or the single test (key and summary); the context is an execution element. -->
    <xsl:template name="owner-cells">
        <xsl:choose>
            <xsl:when test="single">
                <xsl:call-template name="cell"><xsl:with-param name="text" select="single/issueKey"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="single/issueSummary"/></xsl:call-template>
            </xsl:when>
            <xsl:otherwise>
                <xsl:call-template name="number"><xsl:with-param name="value" select="plan/id"/></xsl:call-template>
                <xsl:call-template name="cell"><xsl:with-param name="text" select="plan/name"/></xsl:call-template>
            </xsl:otherwise>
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
