/*
 * Declares how issue traces are gathered: for the issues matched by JQL, for a single issue, or
 * for a given issue list. It also declares how the trace JQL is built for a project and its
 * test-case issue types.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;

import java.util.ArrayList;
import java.util.List;

public interface IssueTraceService {

  /**
   * The link builder tags links from getLinkIn as IN and links from getLinkOut as OUT.
   */
  enum ISSUELINK_DIRECTION {
    IN, OUT, INOUT
  }

  List<IssueTraceRoot> getTraces(ApplicationUser currentUser, User user, String jql);

  IssueTraceRoot getTraces(ApplicationUser currentUser, User user, Issue issue);

  String getJqlForTrace(Project project, ArrayList<IssueType> testCaseIssueTypes);

  ArrayList<IssueTraceRoot> getTracesFromIssueList(ApplicationUser currentUser, ArrayList<Issue> issueList);
}
