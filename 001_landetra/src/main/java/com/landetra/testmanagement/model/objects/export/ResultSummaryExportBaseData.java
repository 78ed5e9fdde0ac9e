/*
 * Shared base for result summaries, written under a testplan root, holding the result list that
 * the plan and single variants both inherit.
 */
package com.landetra.testmanagement.model.objects.export;

import com.landetra.testmanagement.model.objects.ResultDataSummary;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the base export data for a results summary.
 */
@XmlRootElement(name = "testplan")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultSummaryExportBaseData {

    /**
     * Each summary is written as a repeated result element.
     */
    @XmlElement
    public List<ResultDataSummary> result;
}
