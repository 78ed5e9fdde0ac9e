/*
 * Combines a summary of test and step results with the test plan execution data, for XML and JSON
 * binding.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)

public class ExecutionResultData {
    @XmlElement
    public ExecutionResultSummaryData summary;
    @XmlElement
    public TestPlanExecutionData execution;
}
