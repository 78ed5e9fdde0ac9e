/*
 * Holds either a test result summary or a step result summary, never both. Each constructor
 * rejects null and leaves the other field null, so callers tell which one it holds by checking
 * which getter returns non-null.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.InvalidParameterException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultArg {

    private ResultSummaryTest _test;

    private ResultSummaryStep _step;

    public ResultArg(ResultSummaryTest test) {

        // Null fails at once with InvalidParameterException naming the argument, so getTest is
        // non-null for objects built through this constructor.
        if (test == null) {
            throw new InvalidParameterException("test");
        }

        this._test = test;
        this._step = null;
    }

    public ResultArg(ResultSummaryStep step) {

        // Same rule for steps: null is rejected, and a successful construction gives a non-null
        // getStep and a null getTest.
        if (step == null) {
            throw new InvalidParameterException("step");
        }

        this._test = null;
        this._step = step;
    }

    public ResultSummaryTest getTest() {
        return this._test;
    }

    public ResultSummaryStep getStep() {
        return this._step;
    }

}
