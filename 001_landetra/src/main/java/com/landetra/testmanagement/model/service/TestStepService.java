/*
 * Declares the step contract for test issues: create, read (all, or by page), count, edit,
 * reorder, delete and validate steps. The operation service calls getTestSteps(Issue) once per
 * distinct issue to count steps per plan, and it accepts a null step list from that call.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.List;

public interface TestStepService {
    TestStep createTestStep(Issue issue, String name, String action, String result);

    List<TestStep> getTestSteps(Issue issue);

    List<TestStep> getTestSteps(final Issue issue, final Integer page);

    TestStep getTestStep(Issue issue, String name, String action, String result);

    int getTestStepAmount(Issue issue);

    TestStep updateTempTestStepWikiFields(Project prj, String tempTestStepId, long newStepId);

    TestStep getTestStep(long testStepId);

    void deleteTestStep(Project project, Issue issue, long testStepId);

    void modifyTestStep(long testStepId, String name, String action, String result);

    /**
     * Returns a boxed Boolean, as checkName does, so callers must handle a possible null before
     * unboxing.
     */
    Boolean moveTestStep(Issue issue, long testStepId, int newPosition);

    TestStep checkTestStepName(String name, long issueId);

    Boolean checkName(final String stepName, final long issueId);

    /**
     * Same as the check above, but the step with id excludedStepId is skipped.
     */
    Boolean checkName(final String stepName, final long issueId, final long excludedStepId);

    EnumConstants.Result checkContentDataForErrors(String name, String action, String result, long issueId, Integer stepId);
}
