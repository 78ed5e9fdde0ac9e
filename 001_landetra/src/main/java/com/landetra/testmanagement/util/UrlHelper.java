/*
 * Declares the service that turns Jira and plugin objects into URLs: base and servlet URLs, pages
 * for issues, projects, users, plans and versions, icon URLs, and attachment and filter links.
 * Endpoint names the plugin's four page areas and supplies a lowercase string value for each.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.FileIconBean;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;

import java.io.UnsupportedEncodingException;

public interface UrlHelper {
  /**
   * getValue returns the lowercase string given to each constant, so PLAN gives plan;
   * createLandingPage takes an Endpoint directly.
   */
  enum Endpoint {
    DEFINITION("definition"), PLAN("plan"), EXECUTION("execution"), COVERAGE("coverage");

    private String value;

    Endpoint(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }

  String getBaseUrl();

  String getPluginServletUrl();

  String getPluginServletUrlWithoutSlash();

  String getIssueNavigatorUrl();

  String createUrlFor(Issue issue);

  String createUrlFor(Project project);

  /**
   * Takes the endpoint as a raw string, for which an Endpoint's getValue result can be passed.
   */
  String createUrlFor(Project project, String endpoint);

  String createUrlFor(ApplicationUser applicationUser);

  String createUrlFor(User user);

  String createUrlFor(Project project, TestPlan testPlan);

  String createUrlFor(Project project, String id, AttachmentType type, String sAttachmentFileName);

  String createUrlFor(Version version);

  String createIconUrlFor(Issue issue);

  String createIconUrlFor(Project project);

  String createStatusIconUrlFor(Issue issue);

  String createIconUrlFor(Priority priority);

  String createIconUrlFor(Status status);

  String createPriorityIconUrlFor(Issue issue);

  String createLandingPage(UrlHelper.Endpoint endpoint);

  String createExecutionPageUrl(Project project);

  String createAttachmentUrl(Attachment attachment);

  String createAttachmentDownloadAllUrl(Issue issue);

  String createFileIconUrl(FileIconBean.FileIcon filetype);

  /**
   * These methods take raw ids instead of loaded objects: numeric ids for attachments and issues,
   * string ids for status, issue type and priority.
   */
  String createUrlForAttachment(long id);
  String createUrlForDownloadAttachment(long id);
  String createUrlForIssue(long id);
  String createUrlForStatus(String id);
  String createUrlForIssueType(String id);
  String createUrlForPriority(String id);

  String createUrlForFilter(SearchRequest searchRequest);

  String createViewUrlForFilter(SearchRequest searchRequest);

  /**
   * The only method here that declares UnsupportedEncodingException, so its callers must handle
   * it.
   */
  String createSearchUrlForFilter(SearchRequest searchRequest) throws UnsupportedEncodingException;

  String getRelativeResourceUrl(String resourceKey);

}
