// Stand-in for the host's issue service, written from this project's calls.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService
{
    IssueInputParameters newIssueInputParameters();

    CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters);

    IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult);

    class IssueResult
    {
        private final MutableIssue issue;

        private final ErrorCollection errorCollection;

        public IssueResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue()
        {
            return issue;
        }

        public ErrorCollection getErrorCollection()
        {
            return errorCollection;
        }

        public boolean isValid()
        {
            return errorCollection == null || !errorCollection.hasAnyErrors();
        }
    }

    class CreateValidationResult extends IssueResult
    {
        public CreateValidationResult(MutableIssue issue, ErrorCollection errorCollection)
        {
            super(issue, errorCollection);
        }
    }
}
