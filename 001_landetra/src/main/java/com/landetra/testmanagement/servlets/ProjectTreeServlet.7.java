package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectSettings;
import com.landetra.testmanagement.model.ao.ProjectTreeFilter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.IssueOperationService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectSettingsService;
import com.landetra.testmanagement.model.service.ProjectTreeFilterService;
import com.landetra.testmanagement.model.service.ProjectTreeOperationService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTreeServlet extends HttpServlet
{

  private final PermissionAccessService _permissionAccess;
  private final ProjectManager _projectManager;
  private final ProjectSettingsService _projectSettingsService;
  private final ProjectTreeFilterService _projectTreeFilterService;
  private final IssueOperationService _issueOperationService;
  private final FieldLayoutManager _fieldLayoutManager;
  private final FieldManager _fieldManager;
  private final PermissionManager _permissionManager;
  private final RendererManager _rendererManager;
  private enum IGNORE_ISSUES { YES, NO }
  private enum EXPAND_ALL { YES, NO }
  private final ProjectTreeOperationService _projectTreeOperationService;
  private final ProjectTreeService _projectTreeService;
  private final UrlHelper _urlHelper;
  private final LoggerHelper loggerHelper;
  /**
   * Thrown only to jump into the surrounding catch, which logs and answers the failure.
   */
  private class BadData extends Exception
  {
    private static final long serialVersionUID = 4L;
  }
  private class AddIssueSessionData
  {
    public long projectId;
    public String issueType;
  }

  /**
   * A missing or non-numeric "prj", an inactive project or any later failure answers with a bad
   * request.
   */
  private void handleSwitchFilter(TypeParam typeParam, ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
    loggerHelper.start("handleSwitchFilter");
    loggerHelper.param(check, resp, req);
    try {
      long projectId = Long.valueOf(req.getParameter("prj"));
      Project prj = _projectManager.getProjectObj(projectId);
      if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
        throw new BadData();
      }
      ProjectTreeFilter filter = _projectTreeFilterService.switchActiveFilter(check.appUser, prj, typeParam.myType);
      JSONObject json = new JSONObject();
      json.put("user", filter.getUser());
      json.put("projectId", filter.getProject());
      json.put("activeFilter", filter.getActiveFilter());
      // JQL is returned only for an advanced filter that has a positive saved filter id.
      if (filter.getActiveFilter().equals(ProjectTreeFilterService.ActiveFilter.ADVANCED.toString()) && filter.getFilterId() > 0) {
        SearchRequestManager searchRequestManager = (SearchRequestManager) ComponentAccessor.getComponentOfType(SearchRequestManager.class);
        SearchRequest searchRequest = searchRequestManager.getSearchRequestById(check.appUser, filter.getFilterId());
        json.put("jql", searchRequest.getQuery().getQueryString());
      }
      ServletHelper.writeJsonBody(resp, json);
    } catch (Exception ex) {
      loggerHelper.error(ex);
      ServletHelper.sendBadRequest(resp);
    } finally {
      loggerHelper.end("handleSwitchFilter");
    }
  }

  /**
   * Merges a folder path into the nested opened tree of {"i": id, "c": children} nodes. It reuses
   * existing nodes and creates missing ones level by level. Example: path [5, 9] into [] gives
   * [{"i":5,"c":[{"i":9,"c":[]}]}]. Errors are only logged, so opened may be left partly extended.
   */
  private void addFolderPathToOpened(List<ProjectTreeFolder> projectTreeFolderList,
    JSONArray opened) throws JSONException
  {
    loggerHelper.start("addFolderPathToOpened");
    loggerHelper.param(projectTreeFolderList, opened);
    try
    {
      JSONArray level = opened;
      for (ProjectTreeFolder f : projectTreeFolderList)
      {
        JSONObject found = null;
        for (int i = 0; i < level.length(); ++i)
        {
          JSONObject o = level.getJSONObject(i);
          if (o.has("i") && o.getInt("i") == f.getID())
          {
            found = o;
            break;
          }
        }
        if (found == null)
        {
          JSONArray children = new JSONArray();
          found = new JSONObject();
          found.put("i", f.getID())
            .put("c", children);
          level.put(found);
          level = children;
        }
        else
        {
          // A node found without "c" gets an empty list, so the next path step always has a level
          // to search.
          JSONArray children = found.optJSONArray("c");
          if (children == null)
          {
            children = new JSONArray();
            found.put("c", children);
          }
          level = children;
        }
      }
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
    }
    finally
    {
      loggerHelper.end("addFolderPathToOpened");
    }

  }

  private JSONObject createJsonForFolderContentsAndOpenedFolders(
    TypeParam typeParam,
    ApplicationUser appUser,
    Project prj,
    ProjectTreeFolder folderParent,
    JSONArray jsonOpened,
    String numTreePrefix,
    IGNORE_ISSUES ignoreIssues,
    EXPAND_ALL expand,
    FilterArg filterArg
  )
    throws JSONException
  {
    loggerHelper.start("createJsonForFolderContentsAndOpenedFolders");
    loggerHelper.param(appUser, prj, folderParent, jsonOpened, numTreePrefix, ignoreIssues);
    try
    {
      List<ProjectTreeFolder> folders = _projectTreeService.getChildrenFolders(prj, folderParent, typeParam.myType);
      boolean filtered = FilterArg.isFilterSet(filterArg);
      boolean expandAll = (expand == EXPAND_ALL.YES);
      // With IGNORE_ISSUES.YES no items are loaded, so only folders are returned.
      List<ProjectTreeItem> items = (ignoreIssues == IGNORE_ISSUES.YES) ? new ArrayList<>() :
          _projectTreeService.getItemsInFolder(prj, folderParent, typeParam.myType, appUser);
      List<ProjectTreeItem> filteredItems = getFilteredItems(appUser, filterArg, items);
      JSONObject jsonResult = createJsonForFolderContents(
        prj, typeParam, appUser, folders, filteredItems, numTreePrefix);
      String msgFormat;
      // Root children are numbered by position alone; deeper levels append to the parent number.
      // Example: prefix "2", third folder gives "2.3".
      if (folderParent == typeParam.rootFolder)
      {
        msgFormat = "{1}";
      }
      else
      {
        msgFormat = "{0}.{1}";
      }
      // Recursion happens only when there are folders and something asks for them to be opened:
      // opened entries, expand-all or a filter.
      if (jsonResult.has("folders") && jsonResult.getJSONArray("folders").length() > 0
        && (jsonOpened.length() > 0 || expandAll || filtered))
      {
        // Keyed by the folder JSONObject itself. The lookup below uses the same instances taken
        // from jsonFolders, so entries match by instance rather than by id.
        HashMap<JSONObject, Boolean> toRemove = new HashMap<JSONObject, Boolean>();
        JSONArray jsonFolders = jsonResult.getJSONArray("folders");
        // One empty array is shared by every child recursed into without an opened subtree. The
        // recursion only reads jsonOpened, so the sharing holds only while nothing writes to it.
        JSONArray jsonEmptyOpened = new JSONArray();
        String prefix = null;
        for (int iFolder = 0; iFolder < jsonFolders.length(); ++iFolder)
        {
          if (numTreePrefix != null)
          {
            prefix = MessageFormat.format(msgFormat,
              numTreePrefix,
              iFolder + 1);
          }
          // A failure on one folder is logged and the remaining folders are still processed.
          try
          {
            JSONObject jsonFolder = jsonFolders.getJSONObject(iFolder);
            ProjectTreeFolder folder = null;
            long idFolder = jsonFolder.getLong("id");
            // No break here, so with duplicate ids the last matching folder wins.
            for (ProjectTreeFolder f : folders)
            {
              if (f.getID() == idFolder)
              {
                folder = f;
              }
            }
            if (folder != null)
            {
              boolean ignoreOpened = (expandAll || filtered);
              // With expandAll or a filter, the loop runs exactly once, using the folder's own id
              // as the opened id, so every folder is recursed into. Otherwise it walks the opened
              // entries and recurses only where an entry has "i" equal to this folder and a "c"
              // child list.
              for (int iOpen = 0;
                ignoreOpened && iOpen == 0 || !ignoreOpened && iOpen < jsonOpened.length();
                ++iOpen)
              {
                JSONObject jsonOpen = ignoreOpened ? null : jsonOpened.getJSONObject(iOpen);
                if ( ignoreOpened || jsonOpen.has("i"))
                {
                  long idOpen = ignoreOpened ? idFolder : jsonOpen.getLong("i");
                  if ( idOpen == idFolder && (ignoreOpened || jsonOpen.has("c")))
                  {
                    JSONArray jsonSubOpened;
                    if (jsonOpen != null && jsonOpen.has("c"))
                    {
                      jsonSubOpened = jsonOpen.getJSONArray("c");
                    }
                    else
                    {
                      jsonSubOpened = jsonEmptyOpened;
                    }
                    JSONObject jsonContents = createJsonForFolderContentsAndOpenedFolders(typeParam, appUser,
                      prj, folder, jsonSubOpened, prefix, ignoreIssues, expand, filterArg);
                    // A null result from a failed recursive call makes this line throw. The
                    // per-folder catch logs it and skips the folder.
                    if ((!jsonContents.has("folders")
                      || jsonContents.getJSONArray("folders").length() == 0)
                      && (!jsonContents.has("issues")
                        || jsonContents.getJSONArray("issues").length() == 0
                    ))
                    {
                      toRemove.put(jsonFolder, true);
                    }
                    // Without a filter, contents are always attached. With a filter, they are
                    // attached only when the first opened entry's "i" equals this folder. If
                    // jsonOpened is empty, the folder is still recursed into and may be removed,
                    // but it gets no "contents".
                    boolean byOpened = !FilterArg.isFilterSet(filterArg);
                    if (!byOpened && iOpen < jsonOpened.length())
                    {
                      JSONObject json = jsonOpened.getJSONObject(iOpen);
                      if (json.has("i"))
                      {
                        byOpened = json.getLong("i") == idFolder;
                      }
                    }
                    if (byOpened)
                    {
                      jsonFolder.put("contents", jsonContents);
                    }
                  }
                }
              }
            }
          }
          catch (Exception ex)
          {
            loggerHelper.error(ex);
          }
        }
        // Empty folders are pruned only when a filter is set. With IGNORE_ISSUES.YES every
        // "issues" array is empty, so any filtered folder without subfolders is dropped.
        if (filtered && toRemove.size() != 0)
        {
          JSONArray jsonNewFolders = new JSONArray();
          long folderListLength = jsonFolders.length();
          for (int iFolder = 0; iFolder < folderListLength; ++iFolder)
          {
            if (!toRemove.containsKey(jsonFolders.get(iFolder)))
            {
              jsonNewFolders.put(jsonFolders.get(iFolder));
            }
          }
          jsonResult.put("folders", jsonNewFolders);
        }
      }
      return jsonResult;
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
      return null;
    }
    finally
    {
      loggerHelper.end("createJsonForFolderContentsAndOpenedFolders");
    }
  }

  private JSONObject createJsonForFolderContents(Project prj, TypeParam typeParam, ApplicationUser appUser, List<ProjectTreeFolder> folders, List<ProjectTreeItem> items, String numFolderTreePrefix)
    throws JSONException
  {
    loggerHelper.start("createJsonForFolderContents");
    loggerHelper.param(appUser, folders, items, numFolderTreePrefix);
    try
    {
      JSONObject jsonTop = new JSONObject();
      JSONArray jsonFolders = new JSONArray();
      long num = 0;
      String prefix = null;
      String msgFormat;
      // An empty prefix means top level, so numbers are plain positions; a null prefix turns
      // numbering off and prefix stays null. Example: "" gives "1", "2"; "1.2" gives "1.2.1".
      if (numFolderTreePrefix != null && numFolderTreePrefix.length() == 0)
      {
        msgFormat = "{1}";
      }
      else
      {
        msgFormat = "{0}.{1}";
      }
      for (ProjectTreeFolder f : folders)
      {
        ++num;
        if (numFolderTreePrefix != null)
        {
          prefix = MessageFormat.format(msgFormat,
            numFolderTreePrefix,
            num);
        }
        jsonFolders.put(createJsonFor(f, prefix, prj, typeParam));
      }
      jsonTop.put("folders", jsonFolders);
      JSONArray jsonIssues = new JSONArray();
      for (ProjectTreeItem i : items)
      {
        jsonIssues.put(createJsonFor(typeParam, appUser, i));
      }
      jsonTop.put("issues", jsonIssues);
      return jsonTop;
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
      return null;
    }
    finally
    {
      loggerHelper.end("createJsonForFolderContents");
    }
  }

  /**
   * Returns null when the item is null, the issue is not found, the user lacks browse permission,
   * or any step throws.
   */
  private JSONObject createFolderIssuesJson(TypeParam typeParam, ServletHelper.CheckResult checkResult, ProjectTreeItem item, boolean withDescription, HashMap<String, String> statusRendered)
    throws JSONException
  {
    loggerHelper.start("createFolderIssuesJson");
    loggerHelper.param(checkResult, item, withDescription);
    try
    {
      if (item == null)
      {
        throw new BadData();
      }
      Issue issue = _issueOperationService.getIssueObject(
        Long.valueOf(item.getItem()), checkResult.appUser);
      if (issue != null && _permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, checkResult.appUser))
      {
        JSONObject json = new JSONObject();
        Field statusField = _fieldManager.getField("status");
        HashMap<String, Object> issueStatusHashMap = new HashMap<String, Object>();
        Priority issuePriority = issue.getPriorityObject();
        json.put("key", issue.getKey())
          .put("issueId", issue.getId())
          .put("icon_url", getIconUrlWithTestSteps(typeParam, issue.getId()))
          .put("issueType", issue.getIssueTypeObject().getName())
          .put("url", _urlHelper.createUrlFor(issue))
          .put("summary", issue.getSummary())
          .put("summary_url", ComponentAccessor.getApplicationProperties().getString(  "jira.baseurl") + "/browse/" + issue.getKey())
          .put("status", issue.getStatusObject().getName())
          .put("statusIconUrl", _urlHelper.createStatusIconUrlFor(issue));
        json.put("id", item.getID());
        if (statusField != null && (statusField instanceof NavigableField))
        {
          // rendered status HTML is cached per status id
          String statusId = issue.getStatusObject().getId();
          // statusRendered is supplied by the caller and filled here, so one map shared across
          // items renders each status only once.
          String statusHTML = statusRendered.get(issue.getStatusObject().getId());
          if ( statusHTML != null )
          {
            json.put("statusHTML", statusHTML);
          }
          else
          {
            String columnViewHtml = ((NavigableField) statusField).getColumnViewHtml(null, issueStatusHashMap, issue);
            statusRendered.put(statusId, columnViewHtml);
            json.put("statusHTML", columnViewHtml);
          }
        }
        if (issuePriority != null)
        {
          json.put("priority", issuePriority.getName())
            .put("priorityIconUrl", _urlHelper.createPriorityIconUrlFor(issue));
        }
        ProjectTreeDataIssue result = null;
        result = (withDescription) ?
          _projectTreeOperationService.getIssueDetailHtml(checkResult.appUser, item, EnumConstants.DETAILS.NO) :
          _projectTreeOperationService.getIssueDetail(checkResult.appUser, item, EnumConstants.DETAILS.NO);
        if (withDescription && result != null)
        {
          json.put("description", result.description)
            .put("description_html", result.description_html);
        }
        else
        {
          json.put("description", "")
            .put("description_html", "");
        }
        // When a layout item exists, this replaces the description_html set above, whether or not
        // withDescription was requested.
        FieldLayoutItem layoutitem=_fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("description");

        if (layoutitem != null) {
          json.put("description_html", _rendererManager.getRenderedContent(layoutitem, issue));
        }
        return json;
      }
    }
    catch (Exception ex)
    {
      loggerHelper.error(ex);
      return null;
    }
    finally
    {
      loggerHelper.end("createFolderIssuesJson");
    }
    // Reached when the issue is missing or the user may not browse it.
    return null;
  }

  private JSONObject createCreateIssueInitJsonFor(List<Project> projects, Collection<IssueType> issueTypes)
    throws JSONException
  {
    JSONObject jsonTop = new JSONObject();
    JSONArray jsonProjects = new JSONArray();
    for (Project p : projects)
    {
      JSONObject jsonPrj = new JSONObject();
      jsonPrj.put("id", p.getId())
        .put("name", p.getName());
      jsonProjects.put(jsonPrj);
    }
    jsonTop.put("projects", jsonProjects);
    jsonTop.put("issueTypes", createJsonFor(issueTypes));
    return jsonTop;
  }

  private JSONArray createJsonFor(Collection<IssueType> issueTypes)
    throws JSONException
  {
    JSONArray jsonTop = new JSONArray();
    for (IssueType t : issueTypes)
    {
      // Sub-task types are left out of the list offered for issue creation.
      if (!t.isSubTask())
      {
        JSONObject jsonType = new JSONObject();
        jsonType.put("id", t.getId())
          .put("name", t.getName());
        jsonTop.put(jsonType);
      }
    }
    return jsonTop;
  }

  private JSONObject createJSONForSessionData(AddIssueSessionData sessionData)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    json.put("projectId", sessionData.projectId);
    json.put("issueType", sessionData.issueType);
    return json;
  }

  private boolean isAutoNumbering(ProjectSettings settings)
  {
    return _projectSettingsService.isBooleanTrue(settings.getAutoNumbering(), true);
  }

  /**
   * Returns null when numbering is off. Root children get the position alone; otherwise the folder
   * prefix is joined with the position. Example: prefix "1.2", position 3 gives "1.2.3".
   */
  private String getTreeNumberPrefixForPosition(ProjectSettings settings, Project prj, ProjectTreeFolder folder, long position, TypeParam typeParam)
  {
    String prefix = determineTreeNumberingPrefixFor(settings, prj, folder, typeParam);
    if (prefix == null)
    {
      return null;
    }
    if (folder == typeParam.rootFolder)
    {
      return Long.toString(position);
    }
    return MessageFormat.format("{0}.{1}", prefix, position);
  }

  private String determineTreeNumberingPrefixFor(ProjectSettings settings, Project prj, ProjectTreeFolder folder, TypeParam typeParam)
  {
    if (settings != null && isAutoNumbering(settings))
    {
      return determineNumberingPrefixFor(prj, folder, typeParam);
    }
    return null;
  }

  /**
   * Builds the dotted number of a folder from its 1-based position among its siblings, recursing
   * up through parents. Returns "" for the root. Example: second child of the third top-level
   * folder gives "3.2".
   */
  private String determineNumberingPrefixFor(Project prj, ProjectTreeFolder folderToPrefix, TypeParam typeParam)
  {
    loggerHelper.start("determineNumberingPrefixFor");
    loggerHelper.param(prj, folderToPrefix, typeParam);
    try
    {
      List<ProjectTreeFolder> folders;
      boolean useRootId = (folderToPrefix == null || folderToPrefix.equals(typeParam.rootFolder));
      long parentId = (useRootId) ? typeParam.rootId : folderToPrefix.getParent();
      long folderToPrefixId = (useRootId) ? typeParam.rootId : folderToPrefix.getID();
      ProjectTreeFolder parent = typeParam.rootFolder;
      if (parentId == typeParam.rootId)
      {
        folders = _projectTreeService.getChildrenFolders(prj, typeParam.rootFolder, typeParam.myType);
      }
      else
      {
        // get parent folder (for recursive calls)
        parent = _projectTreeService.getFolder(prj, parentId);
        // A parent that resolves to the root instance ends the chain with an empty prefix.
        if (parent == typeParam.rootFolder)
        {
          return "";
        }
        folders = _projectTreeService.getChildrenFolders(prj, parent, typeParam.myType);
      }
      long pos = 0;
      for (ProjectTreeFolder f : folders)
      {
        // If the id is never found, pos ends as the sibling count.
        ++pos;
        if (f.getID() == folderToPrefixId)
        {
          break;
        }
      }
      // The root is compared by instance here, while line 518 uses equals.
      if (folderToPrefix == typeParam.rootFolder)
      {
        return "";
      }
      String prefix = determineNumberingPrefixFor(prj, parent, typeParam);
      String point = (!prefix.isEmpty()) ? "." : "";
      return MessageFormat.format("{0}{1}{2}", prefix, point, pos);
    }
    finally
    {
      loggerHelper.end("determineNumberingPrefixFor");
    }
  }

}
