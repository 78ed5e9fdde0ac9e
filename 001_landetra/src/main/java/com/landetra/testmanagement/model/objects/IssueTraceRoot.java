/*
 * Gathers the traces found for one issue, and rejects a null issue or a null trace with
 * InvalidParameterException.
 */
package com.landetra.testmanagement.model.objects;

import com.atlassian.jira.issue.Issue;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 *
 * @class  Class which holds all outward and inward trace issues for a specific Jira issue.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class IssueTraceRoot {
    private Issue _issue;
    /** The trace issues. */
    private ArrayList<IssueTrace> _traces;


    public IssueTraceRoot(Issue issue){
        if (issue == null) { throw new InvalidParameterException("issue"); }
        _issue = issue;
        _traces = new ArrayList<IssueTrace>();
    }
    public Issue getIssue() { return _issue; }
    /**
     * Returns the live list, so anything a caller adds to it skips the null check in addTrace.
     */
    public ArrayList<IssueTrace> getTraces() { return _traces; }
    public void addTrace(IssueTrace trace) {
        if (trace == null) { throw new InvalidParameterException("trace"); }
        _traces.add(trace);
    }
    /**
     * Replaces the whole list without any check, so after a null argument later addTrace calls
     * throw NullPointerException.
     */
    public void set_traces(ArrayList<IssueTrace> _traces) {
        this._traces = _traces;
    }
}
