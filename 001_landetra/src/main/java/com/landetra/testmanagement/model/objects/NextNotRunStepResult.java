/*
 * Groups one test result summary and one step result summary with lists of tests, steps and
 * parameters, all as public fields. It has no logic of its own.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.ResultSummaryParameter;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NextNotRunStepResult {

    public ResultSummaryTest test;

    public ResultSummaryStep step;

    public List<ResultSummaryTest> testList;

    public List<ResultSummaryStep> stepList;

    public List<ResultSummaryParameter> parameters;
}
