<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns the coverage export (CoverageExportData: result/header for each column, result/row for
  each issue of the first column, with the issues linked to it in the next column under
  linkedIssues/issue) into a SpreadsheetML 2003 workbook. A data column header has issueTypes and
  linkTypes; an execution column header (passedTests, failedTests, notExecutedTests) follows the
  data column whose issues' executions it shows.
  Each path from a first-column issue to an issue without further linked issues is one row; an
  issue shows on the first row of its group, the rows below it stay empty in its column.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns="urn:schemas-microsoft-com:office:spreadsheet"
                xmlns:ss="urn:schemas-microsoft-com:office:spreadsheet">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <!-- the data column headers, one for each level of linked issues -->
    <xsl:variable name="dataHeaders" select="/result/header[not(passedTests)]"/>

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
            <Worksheet ss:Name="Coverage">
                <Table>
                    <Row ss:StyleID="header">
                        <xsl:for-each select="result/header">
                            <xsl:call-template name="cell"><xsl:with-param name="text" select="label"/></xsl:call-template>
                        </xsl:for-each>
                    </Row>
                    <Row>
                        <xsl:for-each select="result/header">
                            <xsl:call-template name="cell">
                                <xsl:with-param name="text">
                                    <xsl:choose>
                                        <xsl:when test="passedTests">
                                            <xsl:value-of select="concat('Passed: ', passedTests, '&#10;Failed: ', failedTests, '&#10;Not executed: ', notExecutedTests)"/>
                                        </xsl:when>
                                        <xsl:otherwise>
                                            <xsl:value-of select="concat('Issue types: ', issueTypes, '&#10;Link types: ', linkTypes)"/>
                                        </xsl:otherwise>
                                    </xsl:choose>
                                </xsl:with-param>
                            </xsl:call-template>
                        </xsl:for-each>
                    </Row>
                    <xsl:for-each select="result/row[not(linkedIssues/issue)] | result/row//issue[not(linkedIssues/issue)]">
                        <xsl:call-template name="path-row"/>
                    </xsl:for-each>
                </Table>
            </Worksheet>
        </Workbook>
    </xsl:template>

    <!-- One row for the path that ends at this issue. -->
    <xsl:template name="path-row">
        <xsl:variable name="chain" select="ancestor-or-self::*[self::row or self::issue]"/>
        <Row>
            <xsl:for-each select="$dataHeaders">
                <xsl:variable name="level" select="position()"/>
                <xsl:variable name="issue" select="$chain[$level]"/>
                <!-- an issue shows only on the first row of its group -->
                <xsl:variable name="shown" select="$issue and not($chain[position() &gt; $level][preceding-sibling::issue])"/>
                <xsl:choose>
                    <xsl:when test="$shown">
                        <xsl:for-each select="$issue">
                            <xsl:call-template name="cell">
                                <xsl:with-param name="text"><xsl:call-template name="issue-text"/></xsl:with-param>
                            </xsl:call-template>
                        </xsl:for-each>
                    </xsl:when>
                    <xsl:otherwise>
                        <Cell/>
                    </xsl:otherwise>
                </xsl:choose>
                <xsl:if test="following-sibling::header[1][passedTests]">
                    <xsl:choose>
                        <xsl:when test="$shown">
                            <xsl:call-template name="cell">
                                <xsl:with-param name="text">
                                    <xsl:for-each select="$issue/execution">
                                        <xsl:if test="position() &gt; 1"><xsl:text>&#10;</xsl:text></xsl:if>
                                        <xsl:choose>
                                            <xsl:when test="passed">
                                                <xsl:value-of select="concat('Passed ', translate(substring(passed, 1, 19), 'T', ' '))"/>
                                            </xsl:when>
                                            <xsl:when test="failed">
                                                <xsl:value-of select="concat('Failed ', translate(substring(failed, 1, 19), 'T', ' '))"/>
                                            </xsl:when>
                                            <xsl:otherwise>Not executed</xsl:otherwise>
                                        </xsl:choose>
                                    </xsl:for-each>
                                </xsl:with-param>
                            </xsl:call-template>
                        </xsl:when>
                        <xsl:otherwise>
                            <Cell/>
                        </xsl:otherwise>
                    </xsl:choose>
                </xsl:if>
            </xsl:for-each>
        </Row>
    </xsl:template>

    <!-- The link names that lead to the issue, its key and summary, type, status, priority and additional fields. -->
    <xsl:template name="issue-text">
        <xsl:if test="linkTypeName">
            <xsl:text>(</xsl:text>
            <xsl:for-each select="linkTypeName">
                <xsl:if test="position() &gt; 1">, </xsl:if>
                <xsl:value-of select="."/>
            </xsl:for-each>
            <xsl:text>)&#10;</xsl:text>
        </xsl:if>
        <xsl:value-of select="concat(key, ' ', summary)"/>
        <xsl:text>&#10;</xsl:text>
        <xsl:for-each select="issueType | status | priority">
            <xsl:if test="position() &gt; 1">, </xsl:if>
            <xsl:value-of select="."/>
        </xsl:for-each>
        <xsl:for-each select="additionalFields/field">
            <xsl:value-of select="concat('&#10;', name, ': ', value)"/>
        </xsl:for-each>
    </xsl:template>

    <xsl:template name="cell">
        <xsl:param name="text"/>
        <Cell><Data ss:Type="String"><xsl:value-of select="$text"/></Data></Cell>
    </xsl:template>

</xsl:stylesheet>
