/*
 * Holds two ResultData entries, one for tests and one for steps, bound as XML elements and JSON
 * properties.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class ExecutionResultSummaryData {
    @XmlElement
    public ResultData tests;
    @XmlElement
    public ResultData steps;
    /**
     * Gives tests and steps separate ResultData instances from ResultData.createResultData,
     * instead of the null that both fields hold after the plain constructor.
     */
    public static ExecutionResultSummaryData createSummaryData() {
        ExecutionResultSummaryData resultSummaryData = new ExecutionResultSummaryData();
        resultSummaryData.tests = ResultData.createResultData();
        resultSummaryData.steps = ResultData.createResultData();
        return resultSummaryData;
    }
}
