package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.util.EnumConstants;

import java.util.List;

/**
 * Reads and changes the test steps attached to an issue.
 */
public interface TestStepService {
    TestStep createTestStep(Issue issue, String name, String action, String result);

    /**
     * Called once per distinct issue by getTestsAndSteps; the list it returns is shared by every
     * tree item for that issue.
     */
    List<TestStep> getTestSteps(Issue issue);

    List<TestStep> getTestSteps(final Issue issue, final Integer limit);

    TestStep getTestStep(Issue issue, String name, String action, String result);

    int getTestStepAmount(Issue issue);

    TestStep updateTempTestStepWikiFields(Project project, String description, long tempTestStepId);

    TestStep getTestStep(long tempTestStepId);

    void deleteTestStep(Project project, Issue issue, long tempTestStepId);

    void modifyTestStep(long index, String name, String action, String result);

    Boolean moveTestStep(Issue issue, long originalIndex, int newOriginalIndex);

    TestStep checkTestStepName(String name, long issueId);

    Boolean checkName(final String stepName, final long issueId);

    /**
     * Same as the check above, but the step with id exeption is skipped.
     */
    Boolean checkName(final String stepName, final long issueId, final long exeption);

    EnumConstants.Result checkContentDataForErrors(String name, String action, String result, long issueId, Integer stepId);
}
