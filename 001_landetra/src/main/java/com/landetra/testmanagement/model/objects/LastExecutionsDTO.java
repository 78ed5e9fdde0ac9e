/*
 * A write-only holder with no getters, so the JSON and XML binding reads its two fields directly,
 * as field access is chosen; it is filled through the setters and serialized as the lastExecutions
 * of PlanSingleExecutionData.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The statistics of a plan's last executions, with their number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class LastExecutionsDTO {
    @XmlElement
    private List<ResultDataStatistics> executions;
    @XmlElement
    private int total;

    public void setExecutions(List<ResultDataStatistics> executions) {
        this.executions = executions;
    }

    /**
     * total is kept apart from the list and is not derived from it, so calling setExecutions
     * leaves it unchanged.
     */
    public void setTotal(int total) {
        this.total = total;
    }
}
