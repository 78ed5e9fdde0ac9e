/*
 * Declares lookups for Jira's agile setup: the story and epic issue types, the epic link type,
 * five agile custom fields, a test of whether an issue is an epic, and a listing of an epic's
 * issues.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.List;

public interface JiraAgileHelper
{
    IssueType getStoryIssueType();
    IssueType getEpicIssueType();
    IssueLinkType getEpicLinkType();

    CustomField getEpicNameCustomField();
    CustomField getEpicLinkCustomField();
    CustomField getEpicStatusCustomField();
    CustomField getEpicColorCustomField();
    CustomField getSprintCustomField();

    boolean isIssueEpic(Issue issue);
    List<Issue> getIssuesInEpic(Issue epic);
}
