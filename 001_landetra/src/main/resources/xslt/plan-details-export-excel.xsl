<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the last executions of the project's test plans (ResultSummariesExportData:
  executions/projectName, executions/execution with its plan and its result, the full
  ResultDataSummary with tests and their steps) into a SpreadsheetML 2003 workbook: one row per
  executed test step (one row for a test without steps), with its plan, execution and test.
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
            <Worksheet ss:Name="Last Executions">
                <Table>
                    <Row ss:StyleID="header">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Project'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="executions/projectName"/></xsl:call-template>
                    </Row>
                    <Row/>
                    <Row ss:StyleID="header">
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Plan'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Execution'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Execution Status'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Assignee'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Key'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Folder'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Status'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Executed By'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Test Completed'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Name'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Expected Result'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Status'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Executed By'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Step Run'"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="'Failure Message'"/></xsl:call-template>
                    </Row>
                    <xsl:for-each select="executions/execution/result">
                        <xsl:choose>
                            <xsl:when test="tests">
                                <xsl:apply-templates select="tests"/>
                            </xsl:when>
                            <xsl:otherwise>
                                <Row>
                                    <xsl:call-template name="execution-cells"/>
                                </Row>
                            </xsl:otherwise>
                        </xsl:choose>
                    </xsl:for-each>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <xsl:template match="tests">
        <xsl:choose>
            <xsl:when test="steps">
                <xsl:for-each select="steps">
                    <Row>
                        <xsl:for-each select="../..">
                            <xsl:call-template name="execution-cells"/>
                        </xsl:for-each>
                        <xsl:for-each select="..">
                            <xsl:call-template name="test-cells"/>
                        </xsl:for-each>
                        <Cell><Data ss:Type="Number"><xsl:value-of select="position()"/></Data></Cell>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
                        <xsl:call-template name="cell"><xsl:with-param name="text" select="expectedResult"/></xsl:call-template>
                        <xsl:call-template name="cell">
                            <xsl:with-param name="text"><xsl:call-template name="test-state"/></xsl:with-param>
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
                    <xsl:for-each select="..">
                        <xsl:call-template name="execution-cells"/>
                    </xsl:for-each>
                    <xsl:call-template name="test-cells"/>
                    <Cell/><Cell/><Cell/><Cell/><Cell/><Cell/>
                    <xsl:call-template name="cell"><xsl:with-param name="text" select="failureMessage"/></xsl:call-template>
                </Row>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- The plan and execution columns; the context is a result element. -->
    <xsl:template name="execution-cells">
        <xsl:call-template name="cell"><xsl:with-param name="text" select="../plan/name"/></xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="name"/></xsl:call-template>
        <xsl:call-template name="cell">
            <xsl:with-param name="text"><xsl:call-template name="summary-state"/></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="assignee"/></xsl:call-template>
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
            <xsl:with-param name="text"><xsl:call-template name="test-state"/></xsl:with-param>
        </xsl:call-template>
        <xsl:call-template name="cell"><xsl:with-param name="text" select="executedBy"/></xsl:call-template>
        <xsl:call-template name="cell">
            <xsl:with-param name="text"><xsl:call-template name="date"><xsl:with-param name="value" select="finished"/></xsl:call-template></xsl:with-param>
        </xsl:call-template>
    </xsl:template>

    <xsl:template name="summary-state">
        <xsl:choose>
            <xsl:when test="passed = 'true'">Passed</xsl:when>
            <xsl:when test="failed = 'true'">Failed</xsl:when>
            <xsl:when test="running = 'true'">Running</xsl:when>
            <xsl:when test="aborted = 'true'">Aborted</xsl:when>
            <xsl:when test="notrun = 'true'">Not run</xsl:when>
        </xsl:choose>
    </xsl:template>

    <xsl:template name="test-state">
        <xsl:choose>
            <xsl:when test="passed = 'true'">Passed</xsl:when>
            <xsl:when test="failed = 'true'">Failed</xsl:when>
            <xsl:when test="skipped = 'true'">Skipped</xsl:when>
            <xsl:when test="notrun = 'true'">Not run</xsl:when>
        </xsl:choose>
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

</xsl:stylesheet>
