/*
 * Looks up a Jira issue by key or by numeric id on behalf of a given user.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueOperationService {

  MutableIssue getIssueObject(String issueKey, ApplicationUser appUser);

  MutableIssue getIssueObject(Long issueId, ApplicationUser appUser);
}
