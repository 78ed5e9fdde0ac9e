/*
 * A serializable page of PlanSingleExecutionData rows whose three fields are bound directly, since
 * field access is chosen and there are no getters. A caller sets the page number, the page count
 * and the rows through the setters before the object is serialized.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One page of execution rows. currentPage is 1-based; pages is the page count.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class TestPlansDTO {
    @XmlElement
    private int currentPage;
    @XmlElement
    private int pages;
    @XmlElement
    private List<PlanSingleExecutionData> data;

    /**
     * The value is stored as given; keeping it within 1 to pages, and data matching that page, is
     * left to the caller.
     */
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setData(List<PlanSingleExecutionData> data) {
        this.data = data;
    }
}
