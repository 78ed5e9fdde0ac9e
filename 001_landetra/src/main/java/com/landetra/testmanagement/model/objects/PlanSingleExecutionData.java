package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One row of the executions overview: a test plan, or a single issue run outside a plan, with the
 * first page of its executions. For a plan, name, statistics, deleted and lastExecutions are set;
 * for a single issue, key and summary.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class PlanSingleExecutionData {
    @XmlElement
    private long id;
    @XmlElement
    private long projectId;
    @XmlElement
    private String name;
    @XmlElement
    private String key;
    @XmlElement
    private String summary;
    @XmlElement
    private String url;
    @XmlElement
    private boolean deleted;
    @XmlElement
    private List<ResultSummaryDto> results;
    /**
     * The count of all executions, which can be more than results holds.
     */
    @XmlElement
    private int totalResults;
    @XmlElement
    private ResultDataStatisticsItems statistics;
    @XmlElement
    private LastExecutionsDTO lastExecutions;

    public void setId(long id) {
        this.id = id;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<ResultSummaryDto> getResults() {
        return results;
    }

    public void setResults(List<ResultSummaryDto> results) {
        this.results = results;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    public void setStatistics(ResultDataStatisticsItems statistics) {
        this.statistics = statistics;
    }

    public void setLastExecutions(LastExecutionsDTO lastExecutions) {
        this.lastExecutions = lastExecutions;
    }
}
