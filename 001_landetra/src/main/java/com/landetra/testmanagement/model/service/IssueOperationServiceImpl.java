/*
 * Fetches issues through Jira's IssueManager by key or by id. Both overloads then pass the result
 * through one private check that returns an issue only when the user may browse it.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.security.InvalidParameterException;

public class IssueOperationServiceImpl
    implements IssueOperationService {

  private final IssueManager _issueManager;
  private final PermissionManager _permissionManager;

  public IssueOperationServiceImpl(
      IssueManager issueManager,
      PermissionManager permissionManager
  ) {
    _issueManager = issueManager;
    _permissionManager = permissionManager;
  }

  @Override
  public MutableIssue getIssueObject(String issueKey, ApplicationUser appUser) {
    MutableIssue issue = _issueManager.getIssueObject(issueKey);
    return getIssueObject(issue, appUser);
  }

  @Override
  public MutableIssue getIssueObject(Long issueId, ApplicationUser appUser) {
    MutableIssue issue = _issueManager.getIssueObject(issueId);
    return getIssueObject(issue, appUser);
  }

  /**
   * The user is checked first, so a null user throws even when no issue exists. A missing issue
   * and an issue without BROWSE_PROJECTS permission both come back as null, so callers cannot tell
   * the two cases apart.
   */
  private MutableIssue getIssueObject(MutableIssue issue, ApplicationUser appUser) {
    if (appUser == null) {
      throw new InvalidParameterException("appUser");
    }

    if (issue == null) {
      return null;
    }

    boolean hasPermission = _permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, appUser);
    return hasPermission ? issue : null;
  }
}
