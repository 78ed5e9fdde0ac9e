/*
 * Counts of items by outcome, each with a matching percentage, for XML or JSON output. Nothing
 * here derives the percentages from the counts or checks that the counts add up to total.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataStatisticsItems {

    @XmlElement
    public int total = 0;
    @XmlElement
    public int failed = 0;
    /**
     * Each percentage field has no initializer and stays 0.0 until a caller sets it.
     */
    @XmlElement
    public double failedPercentage;
    @XmlElement
    public int passed = 0;
    @XmlElement
    public double passedPercentage;
    @XmlElement
    public int notrun = 0;
    @XmlElement
    public double notrunPercentage;
    @XmlElement
    public int skipped = 0;
    @XmlElement
    public double skippedPercentage;
    @XmlElement
    public int running = 0;
    @XmlElement
    public double runningPercentage;
}
