/*
 * Holds one test plan's summary flags and its test and step counts, for XML or JSON output.
 * assignSummaryState turns the plan's summary state into exactly one true flag. The nested items
 * objects carry the counts for tests and for steps.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.util.EnumConstants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultDataStatistics {

    @XmlElement
    public long id;
    @XmlElement
    public String name;
    @XmlElement
    public boolean failed = false;
    @XmlElement
    public boolean passed = false;
    @XmlElement
    public boolean running = false;
    @XmlElement
    public boolean notrun = false;
    @XmlElement
    public boolean aborted = false;
    /**
     * Unlike the other flags, finished has no initializer, so it starts false. assignSummaryState
     * never sets it.
     */
    @XmlElement
    public boolean finished;
    @XmlElement
    public ResultDataStatisticsItems tests;
    @XmlElement
    public ResultDataStatisticsItems steps;


    /**
     * Only ever sets a flag to true and never clears one, so the caller should use a fresh object
     * per plan. A state other than the four handled leaves every flag false. plan is read only in
     * the RUNNING branch.
     */
    public void assignSummaryState(TestPlan plan, EnumConstants.SummaryState planState) {
        if (planState.equals(EnumConstants.SummaryState.FAILED)) {
            failed = true;
        } else if (planState.equals(EnumConstants.SummaryState.PASSED)) {
            passed = true;
        } else if (planState.equals(EnumConstants.SummaryState.RUNNING)) {
            // A plan still marked RUNNING but already deleted is reported as aborted instead of
            // running.
            if (plan.getDeleted()) {
                aborted = true;
            } else {
                running = true;
            }
        }  else if (planState.equals(EnumConstants.SummaryState.NOT_RUN)) {
            notrun = true;
        }
    }
}
