/*
 * Builds absolute links to Jira pages, icons, REST resources and this plugin's own servlet pages.
 * Most builders prefix a path with the base URL from ApplicationProperties, then append fixed
 * segments and an identifier such as a key, an id or an encoded name. Most builders that take an
 * object reject null with InvalidParameterException before reading it. Servlet links share the
 * prefix from getPluginServletBase, so definition, plan, execution and landing links differ only
 * in the endpoint segment and query. Project avatars come from AvatarService and web resources
 * from the resource URL provider.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.jira.web.util.FileIconBean;
import com.atlassian.sal.api.ApplicationProperties;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;

public class UrlHelperImpl
    implements UrlHelper
{
    /**
     * Source of the base URL. Every builder reads it on each call and does not keep its own copy.
     */
    private final ApplicationProperties _applicationProperties;
    /**
     * Used only by createIconUrlFor(Project), which needs an absolute avatar link that the avatar
     * service builds itself.
     */
    private final AvatarService _avatarService;

    public UrlHelperImpl(ApplicationProperties applicationProperties,
            AvatarService avatarService)
    {
        _applicationProperties = applicationProperties;
        _avatarService = avatarService;
    }

    public String getBaseUrl()
    {
        return _applicationProperties.getBaseUrl();
    }

    public String getPluginServletUrl()
    {
        // The servlet base ends in a slash, so callers can append an endpoint name such as "plan"
        // directly.
        return _applicationProperties.getBaseUrl() + getPluginServletBase();
    }

    public String getPluginServletUrlWithoutSlash()
    {
        // Same prefix but without the trailing slash, for callers that add their own separator.
        return _applicationProperties.getBaseUrl()
                + getPluginServletBaseWithoutSlash();
    }

    public String getIssueNavigatorUrl()
    {
        return _applicationProperties.getBaseUrl() + "/issues/";
    }

    @Override
    public String createUrlFor(Issue issue)
    {
        // Null is rejected before the key is read, so callers get InvalidParameterException with
        // the parameter name.
        if (issue == null)
        {
            throw new InvalidParameterException("issue");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append("/browse/");
        // The key is appended unencoded. For example, key PRJ-7 gives the base URL followed by
        // /browse/PRJ-7.
        sb.append(issue.getKey());

        return sb.toString();
    }
    
    public String createIconUrlFor(Status status)
    {
        if (status == null)
        {
            throw new InvalidParameterException("status");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        // The status icon path is appended as returned, so the result is absolute only if that
        // path is relative to the base URL.
        sb.append(status.getIconUrlHtml());

        return sb.toString();
    }
    
    public String createIconUrlFor(Priority priority)
    {
        if (priority == null)
        {
            throw new InvalidParameterException("priority");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append(priority.getIconUrl());

        return sb.toString();
    }

    @Override
    public String createUrlFor(Project project)
    {
        // Defaults to the definition page. For example, project ABC gives the servlet base
        // followed by definition?detail=ABC.
        return createUrlFor(project, "definition");
    }

    @Override
    public String createUrlFor(Project project, String endpoint)
    {
        if (project == null)
        {
            throw new InvalidParameterException("project");
        }

        if (endpoint == null)
        {
            throw new InvalidParameterException("endpoint");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        // The endpoint text is inserted as given, and the project key becomes the unencoded detail
        // query value.
        sb.append(getPluginServletBase() + endpoint + "?detail=");
        sb.append(project.getKey());

        return sb.toString();
    }
    
    public String createUrlFor(ApplicationUser user) {
        if (user == null)
        {
            throw new InvalidParameterException("user");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append("/secure/ViewProfile.jspa?name=");
        // The username is encoded so that characters such as spaces or ampersands cannot break the
        // name query parameter.
        sb.append(JiraUrlCodec.encode(user.getUsername(), true));

        return sb.toString();
    }
    
    public String createUrlFor(User user) {
        if (user == null)
        {
            throw new InvalidParameterException("user");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append("/secure/ViewProfile.jspa?name=");
        // Same profile link as the ApplicationUser overload, but built from the directory user's
        // getName.
        sb.append(JiraUrlCodec.encode(user.getName(), true));

        return sb.toString();
    }

    @Override
    public String createUrlFor(Project project, TestPlan plan)
    {
        if (project == null)
        {
            throw new InvalidParameterException("project");
        }

        if (plan == null)
        {
            throw new InvalidParameterException("plan");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        // Adds the plan id as a second parameter. For example, project ABC and plan 12 give
        // ...plan?detail=ABC&plan=12.
        sb.append(getPluginServletBase() + "plan?detail=");
        sb.append(project.getKey());
        sb.append("&plan=");
        sb.append(plan.getID());

        return sb.toString();
    }

    public String createIconUrlFor(Project project)
    {
        if (project == null)
        {
            throw new InvalidParameterException("project");
        }

        // The avatar service already returns an absolute URL, so no base prefix is added here.
        // String.valueOf turns the returned URI into text.
        return String.valueOf(_avatarService.getProjectAvatarAbsoluteURL(project, Avatar.Size.MEDIUM));
    }
    
    public String createIconUrlFor(Issue issue)
    {
        if (issue == null)
        {
            throw new InvalidParameterException("issue");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        // The issue type's icon path is appended to the base URL. The issue type itself is not
        // checked for null.
        sb.append(issue.getIssueTypeObject().getIconUrl());

        return sb.toString();
    }
    
    public String createStatusIconUrlFor(Issue issue)
    {
        if (issue == null)
        {
            throw new InvalidParameterException("issue");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append(issue.getStatusObject().getIconUrlHtml());

        return sb.toString();
    }
    
    @Override
    public String createPriorityIconUrlFor(Issue issue)
    {
        if (issue == null)
        {
            throw new InvalidParameterException("issue");
        }

        // Issues can lack a priority. That case is rejected with the same "issue" parameter name,
        // because there is no icon to link to.
        if(issue.getPriorityObject() == null)
        {
            throw new InvalidParameterException("issue");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append(issue.getPriorityObject().getIconUrlHtml());

        return sb.toString();
    }

    @Override
    public String createLandingPage(Endpoint endpoint)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        
        // Endpoints are compared by identity. Any endpoint not listed below, null included, falls
        // through to the landing root "landing/".
        if (endpoint == Endpoint.DEFINITION)
        {
            sb.append(getPluginServletBase() + "landing/definition");
        }
        else if (endpoint == Endpoint.PLAN)
        {
            sb.append(getPluginServletBase() + "landing/plan");
        }
        else if (endpoint == Endpoint.EXECUTION)
        {
            sb.append(getPluginServletBase() + "landing/execution");
        }
        else if (endpoint == Endpoint.COVERAGE)
            {
                sb.append(getPluginServletBase() + "landing/coverage");
            }
        else
        {
            sb.append(getPluginServletBase() + "landing/");
        }

        return sb.toString();
    }

    @Override
    public String createExecutionPageUrl(Project project)
    {
        if (project == null)
        {
            throw new InvalidParameterException("project");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        // Same shape as the project definition link, but aimed at the execution page. Project ABC
        // gives execution?detail=ABC.
        sb.append(getPluginServletBase() + "execution?detail=");
        sb.append(project.getKey());

        return sb.toString();
    }

    @Override
    public String createAttachmentUrl(Attachment attachment)
    {
        if (attachment == null)
        {
            throw new InvalidParameterException("attachment");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append("/secure/attachment/");
        // Id and file name form the path. For example, id 42 and "my report.pdf" give
        // /secure/attachment/42/ followed by the encoded file name.
        sb.append(attachment.getId()).append("/");
        sb.append(JiraUrlCodec.encode(attachment.getFilename(), true));

        return sb.toString();
    }

    @Override
    public String createAttachmentDownloadAllUrl(Issue issue)
    {
        if (issue == null)
        {
            throw new InvalidParameterException("issue");
        }

        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append("/secure/attachmentzip/");
        // Links a zip of all of an issue's attachments, named by numeric issue id. Id 10001 gives
        // /secure/attachmentzip/10001.zip.
        sb.append(issue.getId()).append(".zip");

        return sb.toString();
    }

    @Override
    public String createFileIconUrl(FileIconBean.FileIcon fileIcon)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        sb.append("/images/icons/attach/");
        // A null icon falls back to the generic file.gif, so a link is always produced.
        if (fileIcon != null)
        {
            sb.append(fileIcon.getIcon());
        }
        else
        {
            sb.append("file.gif");
        }

        return sb.toString();
    }
    
    @Override
    public String createUrlForAttachment(long attachmentId) {
        // Plugin REST resource, version 2.0, for one attachment by numeric id. The download link
        // below reuses it and adds /download.
        return _applicationProperties.getBaseUrl() +
                "/rest/com.landetra.jira.plugins.testmanagement/2.0/attachments/" + attachmentId;
    }
    
    @Override
    public String createUrlForDownloadAttachment(long attachmentId) {
        return createUrlForAttachment(attachmentId) + "/download";
    }
    
    
    @Override
    public String createUrlForIssue(long issueId) {
        // Core REST API v2 issue resource. The id is appended as a number with no null check
        // needed for a primitive.
        return _applicationProperties.getBaseUrl() +
                "/rest/api/2/issue/" + issueId;
    }
    
    @Override
    public String createUrlForStatus(String statusId) {
        // Status, issue type and priority ids are strings appended as given. A null id would
        // appear as the text "null".
        return _applicationProperties.getBaseUrl() +
                "/rest/api/2/status/" + statusId;
    }
    
    @Override
    public String createUrlForIssueType(String issueTypeId) {
        return _applicationProperties.getBaseUrl() +
                "/rest/api/2/issuetype/" + issueTypeId;
    }
    
    @Override
    public String createUrlForPriority(String priorityId) {
        return _applicationProperties.getBaseUrl() +
                "/rest/api/2/priority/" + priorityId;
    }

    @Override
    public String createUrlForFilter(SearchRequest searchRequest) {
        return _applicationProperties.getBaseUrl() + "/rest/api/2/filter/" +
                searchRequest.getId();
    }

    @Override
    public String createViewUrlForFilter(SearchRequest searchRequest) {
        // Opens the filter in the issue navigator rather than the REST filter resource above.
        return _applicationProperties.getBaseUrl() + "/issues/?filter=" +
                searchRequest.getId();
    }
    
    @Override
    public String createSearchUrlForFilter(SearchRequest searchRequest) throws UnsupportedEncodingException {
        // The filter's JQL is form-encoded as UTF-8, so "project = ABC" becomes project+%3D+ABC.
        // UTF-8 is always supported, so the declared exception is not raised in practice.
        return _applicationProperties.getBaseUrl() + "/rest/api/2/search?jql=" +
                URLEncoder.encode(searchRequest.getQuery().getQueryString(), "UTF-8");
    }
    
    @Override
    public String createUrlFor(Version version) {
        return _applicationProperties.getBaseUrl() + "/rest/api/2/version/" +
                version.getId();
    }

    @Override
    public String createUrlFor(Project project, String attachmentId,
            AttachmentType attachmentType, String filename) {
        
        // All four parts are required, because each one becomes a path segment of the download
        // link.
        if (project == null)
        {
            throw new InvalidParameterException("project");
        }

        if (attachmentId == null)
        {
            throw new InvalidParameterException("attachmentId");
        }
        
        if (attachmentType == null)
        {
            throw new InvalidParameterException("attachmentType");
        }
        
        if (filename == null)
        {
            throw new InvalidParameterException("filename");
        }
        
        StringBuffer sb = new StringBuffer();
        sb.append(_applicationProperties.getBaseUrl());
        // Older plugin REST path, version 1.0. Segments are the project key, the lower-case
        // attachment type, the attachment id and the encoded file name, in that order.
        sb.append("/rest/com.landetra.jira.plugins.testmanagement/1.0/attachment/");
        sb.append(project.getKey());
        sb.append("/");
        sb.append(attachmentType.toLowercaseString());
        sb.append("/");
        sb.append(attachmentId);
        sb.append("/");
        sb.append(JiraUrlCodec.encode(filename, true));

        return sb.toString();
        
    }
    
    public String getRelativeResourceUrl(String resourceKey) {
        // The resource URL provider is called with an empty second argument, and its result is
        // prefixed with the base URL.
        return this.getBaseUrl() + ComponentAccessor.getWebResourceUrlProvider().getResourceUrl(resourceKey, "");
    }

    private String getPluginServletBase()
    {
        // Shared prefix for every servlet link. The trailing slash lets endpoint names be
        // concatenated without a separator.
        return "/plugins/servlet/com.landetra.jira.plugins.testmanagement/";
    }
    
    private String getPluginServletBaseWithoutSlash()
    {
        return "/plugins/servlet/com.landetra.jira.plugins.testmanagement";
    }

}
