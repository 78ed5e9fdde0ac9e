/*
 * Same executions root as the plan variant, but each execution entry holds a single-issue summary
 * rather than a test plan summary.
 */
package com.landetra.testmanagement.model.objects.export;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents export data for a single results summary.
 */
@XmlRootElement(name = "executions")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultSummariesExportSingleData
{

    @XmlElement
    public String projectName;

    @XmlElement
    public List<ResultSummaryExportSingleData> execution;
}
