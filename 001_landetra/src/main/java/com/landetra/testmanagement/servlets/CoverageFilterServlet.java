/*
 * Serves JSON requests that list, load, save, rename, update and delete saved coverage filters for
 * a Jira project. Filters come in two forms: personal ones, tied to one user key, and public ones,
 * shared within the project. doGet and doPost authenticate the caller, check the licence, then
 * dispatch on the op parameter to one private handler each; a missing or unknown op gets a bad
 * request. Each project-scoped handler resolves the project, checks the matching coverage-filter
 * permission and that the project is activated, and throws BadData on any failure. Every handler
 * catches all exceptions, logs them and answers with a bad request, so a caller cannot tell a
 * missing, forbidden or malformed input apart.
 */
package com.landetra.testmanagement.servlets;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.landetra.testmanagement.model.ao.CoveragePersonalFilter;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.service.CoverageFilterService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.LicenseUtil;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.ServletHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WarningUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverageFilterServlet extends HttpServlet {

    private static final long serialVersionUID = 8L;
    /**
     * Used only to let LicenseUtil render its response when the licence check fails.
     */
    private final TemplateRenderer _engine;
    /**
     * The Jira user manager; it and the SAL user manager below are both passed to
     * ServletHelper.checkAuthenticatedAccess to resolve the caller.
     */
    private final UserManager _jiraUserManager;
    private final com.atlassian.sal.api.user.UserManager _userManager;
    /**
     * Built in the constructor rather than injected, so every log line is tagged with this
     * servlet's class.
     */
    private final LoggerHelper _loggerHelper;
    /**
     * Consulted only by canCreatePublic, which gates every write to a public filter.
     */
    private final GlobalPermissionManager _globalPermissionManager;
    private final ProjectManager _projectManager;
    private final LoginUriProvider _loginUriProvider;
    /**
     * Used only by handleFilterLoadAll, to test whether a Jira filter referenced by a personal
     * coverage filter still exists for the caller.
     */
    private final FilterHelper _filterHelper;
    private final UrlHelper _urlHelper;
    /**
     * Stores and looks up the personal and public filters; handlers pass it project ids and user
     * keys, and it hands back the stored entities.
     */
    private final CoverageFilterService _coverageFilterService;
    private final PermissionAccessService _permissionAccess;

    /**
     * All collaborators are injected; the servlet keeps no per-request state in fields, so one
     * instance can serve concurrent requests.
     */
    public CoverageFilterServlet(TemplateRenderer engine, UserManager jiraUserManager, com.atlassian.sal.api.user.UserManager userManager, GlobalPermissionManager globalPermissionManager, ProjectManager projectManager, LoginUriProvider loginUriProvider, FilterHelper filterHelper, UrlHelper urlHelper, CoverageFilterService coverageFilterService, PermissionAccessService permissionAccess) {
        _engine = engine;
        _jiraUserManager = jiraUserManager;
        _userManager = userManager;
        _globalPermissionManager = globalPermissionManager;
        _projectManager = projectManager;
        _loginUriProvider = loginUriProvider;
        _filterHelper = filterHelper;
        _urlHelper = urlHelper;
        _coverageFilterService = coverageFilterService;
        _permissionAccess = permissionAccess;
        _loggerHelper = new LoggerHelper(CoverageFilterServlet.class);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        _loggerHelper.start("doGet");
        _loggerHelper.param(req, resp);

        // The access check runs first, but its redirect is honoured only after the licence check
        // below. When checkLicense returns false the method returns at once, so even an
        // unauthenticated request sees the licence response.
        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider
                , _urlHelper, _jiraUserManager, _userManager);

        if (!LicenseUtil.checkLicense(_engine, resp)) return;

        if (check.redirect != null) {
            resp.sendRedirect(check.redirect);
            return;
        }
        // Only two read operations are served over GET: filterload returns one filter's stored
        // rows, and filterall lists every filter of a project.
        String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("filterload")) {
                handleFilterLoad(check, resp, req);
            } else if (op.equals("filterall")) {
                handleFilterLoadAll(check, resp, req);
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        } else {
            ServletHelper.sendBadRequest(resp);
        }
        // The end marker is logged only on paths that reach here; the licence and redirect returns
        // above skip it.
        _loggerHelper.end("doGet");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        _loggerHelper.start("doPost");
        _loggerHelper.param(req, resp);


        ServletHelper.CheckResult check = ServletHelper.checkAuthenticatedAccess(req, _loginUriProvider
                , _urlHelper, _jiraUserManager, _userManager);

        if (!LicenseUtil.checkLicense(_engine, resp)) return;

        // Unlike doGet, an unauthenticated POST gets a not-authorised response instead of a
        // redirect to the login page.
        if (check.redirect != null) {
            ServletHelper.sendNotAuth(resp);
            return;
        }
        // All state-changing operations go through POST and read a JSON body, while
        // filtercheckpermission only reports a global permission.
        String op = req.getParameter("op");
        if (op != null) {
            if (op.equals("filtersave")) {
                handleFilterSave(check, resp, req);
            } else if (op.equals("filterrename")) {
                handleFilterRename(check, resp, req);
            } else if (op.equals("filterupdate")) {
                handleFilterUpdate(check, resp, req);
            } else if (op.equals("filterdelete")) {
                handleFilterDelete(check, resp, req);
            } else if (op.equals("filtercheckpermission")) {
                handleFilterPermission(check, resp, req);
            } else {
                ServletHelper.sendBadRequest(resp);
            }
        } else {
            ServletHelper.sendBadRequest(resp);
        }
        _loggerHelper.end("doPost");
    }

    private void handleFilterLoad(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterLoad");
        _loggerHelper.param(check, resp, req);

        try {

            // These come from query parameters, not a JSON body. id and projectId must parse as
            // longs, otherwise Long.valueOf throws NumberFormatException and the catch answers
            // with a bad request.
            String filterId = req.getParameter("id");
            String filterIsPublic = req.getParameter("isPublic");
            String projectId = req.getParameter("projectId");

            if (filterId == null || projectId == null) throw new BadData();

            Project prj = _projectManager.getProjectObj(Long.valueOf(projectId));

            if (prj == null) {
                throw new BadData();
            }

            // Activation is checked before the read permission here, the reverse of the other
            // handlers; both failures end the same way, as a bad request.
            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }

            if (!_permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.COVERAGE_FILTER_READ)) {
                throw new BadData();
            }

            JSONArray result;

            // The string must be exactly "true" to select the public branch; any other value,
            // "TRUE" included, loads a personal filter instead.
            if (filterIsPublic.equals("true")) {
                // The filter must appear in this project's public list before it is read. Without
                // this, a caller with read access to one project could load any public filter by
                // id.
                if (!isPublicFilterOfProject(Long.valueOf(filterId), Long.valueOf(projectId))) {
                    throw new BadData();
                }
                CoveragePublicFilter publicFilter = _coverageFilterService.getPublicFilter(Long.valueOf(filterId));
                result = new JSONArray(publicFilter.getFilterJsonObject());
            } else {
                // The lookup takes the caller's key, and the owner key is compared again
                // afterwards. A filter owned by someone else raises a bare Exception, which ends
                // in the same bad request.
                CoveragePersonalFilter personalFilter = _coverageFilterService.getPersonalFilter(Long.valueOf(filterId), check.appUser.getKey());
                if (!personalFilter.getUserKey().equals(check.appUser.getKey())) {
                    throw new Exception();
                }
                // The stored text is parsed as a JSON array and returned as is: the saved request
                // rows, not the name or id.
                result = new JSONArray(personalFilter.getFilterJsonObject());
            }
            // A successful load writes only the rows array; all other outcomes go through the
            // catch block below.
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterLoad");
        }
    }

    private void handleFilterLoadAll(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterLoadAll");
        _loggerHelper.param(check, resp, req);

        try {
            // Here the read permission is checked before activation, and only projectId is
            // required; the caller's key comes from the authenticated check.
            String projectId = req.getParameter("projectId");

            if (projectId == null) {
                throw new BadData();
            }


            Project prj = _projectManager.getProjectObj(Long.valueOf(projectId));
            if (prj == null) {
                throw new BadData();
            }

            if (!_permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.COVERAGE_FILTER_READ)) {
                throw new BadData();
            }

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }


            // Personal filters are limited to the caller's key within this project, while every
            // public filter of the project is listed.
            List<CoveragePersonalFilter> personalFilters = _coverageFilterService.getAllPersonalFilters(check.appUser.getKey(), Long.valueOf(projectId));
            List<CoveragePublicFilter> publicFilters = _coverageFilterService.getAllPublicFilters(Long.valueOf(projectId));

            ArrayList<CoveragePublicFilter> CoveragePublicFilterWithPermission = new ArrayList<>();

            // Each entry gets name, id and an enabled flag; the stored rows themselves are not
            // sent back.
            JSONArray personalFilterArray = new JSONArray();

            for (CoveragePersonalFilter filter : personalFilters) {
                // The try is per filter, so one filter whose stored JSON cannot be parsed, or
                // whose row lacks jiraFilterId, is left out of the list instead of failing the
                // whole response.
                try {
                    JSONObject filterObject = new JSONObject();
                    filterObject.put("name", filter.getName());
                    filterObject.put("id", filter.getID());
                    JSONArray filterJsonArray = new JSONArray(filter.getFilterJsonObject());
                    // A filter stays enabled unless some row names a Jira filter that
                    // checkIfFilterExists rejects for this user. For example, rows with
                    // jiraFilterId "" and "10200" skip the first row and check only 10200; if that
                    // check fails, enabled becomes false.
                    boolean filterEnabled = true;
                    for (int i = 0; i < filterJsonArray.length(); i++) {
                        JSONObject filterRow = filterJsonArray.getJSONObject(i);
                        // get throws JSONException when a row has no jiraFilterId key, and the
                        // catch below then drops the filter. A non-numeric id also fails, at
                        // parseLong.
                        String personalFilterId = filterRow.get("jiraFilterId").toString();
                        if (StringUtils.isNotEmpty(personalFilterId)) {
                            long personalJiraFilterId = Long.parseLong(personalFilterId);
                            if (!this._filterHelper.checkIfFilterExists(check.appUser, personalJiraFilterId)) {
                                filterEnabled = false;
                            }
                        }
                    }

                    filterObject.put("enabled", filterEnabled);
                    personalFilterArray.put(filterObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Public filters get the same enabled rule, but each referenced id is looked up
            // through Jira's SearchRequestManager as the calling user. A null result, meaning the
            // filter is not found or not visible to this user, disables the entry.
            JSONArray publicFilterArray = new JSONArray();
            for (CoveragePublicFilter filter : publicFilters) {
                try {
                    JSONObject filterObject = new JSONObject();
                    filterObject.put("name", filter.getName());
                    filterObject.put("id", filter.getID());
                    JSONArray filterJsonArray = new JSONArray(filter.getFilterJsonObject());
                    boolean filterEnabled = true;
                    for (int i = 0; i < filterJsonArray.length(); i++) {
                        JSONObject filterRow = filterJsonArray.getJSONObject(i);
                        String publicFilterId = filterRow.get("jiraFilterId").toString();
                        if (StringUtils.isNotEmpty(publicFilterId)) {
                            // The manager is fetched from ComponentAccessor for every row, since
                            // it is not one of the injected fields.
                            SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
                            long publicJiraFilterId = Long.parseLong(publicFilterId);
                            SearchRequest searchRequest = searchRequestManager.getSearchRequestById(check.appUser, publicJiraFilterId);
                            if (searchRequest == null) {
                                filterEnabled = false;
                            }
                        }
                    }

                    filterObject.put("enabled", filterEnabled);
                    publicFilterArray.put(filterObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (CoveragePublicFilter filter : publicFilters) {
                try {
                    JSONArray filterJSON = new JSONArray(filter.getFilterJsonObject());
                    JSONObject filterJSONObject = (JSONObject) filterJSON.get(0);
                    String jiraFilterId = filterJSONObject.get("jiraFilterId").toString();
                    if (StringUtils.isNotEmpty(jiraFilterId)) {
                        SearchRequestManager searchRequestManager = ComponentAccessor.getComponentOfType(SearchRequestManager.class);
                        long longFilterId = Long.parseLong(jiraFilterId);
                        SearchRequest searchRequest = searchRequestManager.getSearchRequestById(check.appUser, longFilterId);
                        if (searchRequest != null) {
                            CoveragePublicFilterWithPermission.add(filter);
                        }
                    } else {
                        CoveragePublicFilterWithPermission.add(filter);
                    }
                } catch (JSONException | NumberFormatException e) {
                    _loggerHelper.error(e);
                    e.printStackTrace();
                }

            }

            // The response has the shape {"personal":[...],"public":[...]}, and each element
            // carries name, id and enabled.
            JSONObject result = new JSONObject();
            result.put("personal", personalFilterArray);
            result.put("public", publicFilterArray);

            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterLoadAll");
        }
    }

    private void handleFilterSave(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterSave");
        _loggerHelper.param(check, resp, req);

        try {
            // Any of these fields missing or of the wrong type makes the JSONObject getters throw,
            // which the catch turns into a bad request. The cast of name fails the same way if the
            // value is not a string.
            JSONObject obj = ServletHelper.readJsonBody(req);
            Long projectId = obj.getLong("projectId");
            String name = (String) obj.get("name");
            Boolean isPublic = obj.getBoolean("isPublic");
            JSONArray jsonRequests = obj.getJSONArray("requests");
            JSONArray additionFields = obj.getJSONArray("additionalFields");


            Project prj = _projectManager.getProjectObj(projectId);

            if (prj == null) {
                throw new BadData();
            }

            // Saving needs the write permission on the project; whether the target is public is
            // checked later, against a global permission.
            if (!_permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.COVERAGE_FILTER_WRITE)) {
                throw new BadData();
            }

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }

            JSONObject result = new JSONObject();

            // An empty rows array is not treated as an error status: it comes back as a normal
            // JSON body with error.requestsEmpty set, and nothing is stored.
            if (jsonRequests.length() == 0) {
                JSONObject error = new JSONObject();
                error.put("requestsEmpty", true);
                result.put("error", error);
                ServletHelper.writeJsonBody(resp, result);
                return;
            }

            // Public filters also need Jira's global CREATE_SHARED_OBJECTS permission; the same
            // gate guards rename, update and delete of public filters.
            if (isPublic && !canCreatePublic(check)) {
                throw new ServletHelper.BadData();
            }

            if (isPublic) {
                // Name uniqueness is checked within the project for public filters, and within the
                // user and project for personal ones. A clash returns error.exists in a normal
                // body and stores nothing.
                if (_coverageFilterService.checkForPublicFilterName(name, projectId)) {
                    JSONObject error = new JSONObject();
                    error.put("exists", true);
                    result.put("error", error);
                } else {
                    // The rows and additional fields are stored as their JSON text;
                    // handleFilterLoad parses that text back into an array.
                    CoveragePublicFilter publicFilter = _coverageFilterService.addPublicFilter(name, projectId, jsonRequests.toString(), additionFields.toString());
                    result.put("isPublic", true);
                    result.put("id", publicFilter.getID());
                    result.put("name", publicFilter.getName());
                    // A new filter is always reported as enabled, without checking the Jira
                    // filters its rows reference; handleFilterLoadAll computes the flag afresh on
                    // each listing.
                    result.put("enabled", true);
                }
            } else {
                if (_coverageFilterService.checkForPersonalFilterName(check.appUser.getKey(), name, projectId)) {
                    JSONObject error = new JSONObject();
                    error.put("exists", true);
                    result.put("error", error);
                } else {
                    CoveragePersonalFilter personalFilter = _coverageFilterService.addPersonalFilter(name, projectId, check.appUser.getKey(), jsonRequests.toString(), additionFields.toString());
                    result.put("isPublic", false);
                    result.put("id", personalFilter.getID());
                    result.put("name", personalFilter.getName());
                    result.put("enabled", true);
                }
            }
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterSave");
        }
    }

    private void handleFilterRename(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterRename");
        _loggerHelper.param(check, resp, req);

        try {
            JSONObject obj = ServletHelper.readJsonBody(req);
            Long projectId = obj.getLong("projectId");
            Long id = obj.getLong("id");
            String name = (String) obj.get("name");
            Boolean isPublic = obj.getBoolean("isPublic");


            Project prj = _projectManager.getProjectObj(projectId);
            if (prj == null) {
                throw new BadData();
            }

            if (!_permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.COVERAGE_FILTER_WRITE)) {
                throw new BadData();
            }

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }

            JSONObject result = new JSONObject();

            // For public filters the global permission check comes before the project membership
            // check, and both come before any name lookup or write.
            if (isPublic && !canCreatePublic(check)) {
                throw new ServletHelper.BadData();
            }

            if (isPublic && !isPublicFilterOfProject(id, projectId)) {
                throw new BadData();
            }

            if (isPublic) {
                // Unlike save, the name check also receives the filter's own id.
                if (_coverageFilterService.checkForPublicFilterName(id, name, projectId)) {
                    JSONObject error = new JSONObject();
                    error.put("exists", true);
                    result.put("error", error);
                } else {
                    CoveragePublicFilter publicFilter = _coverageFilterService.renamePublicFilter(id, name);
                    result.put("id", publicFilter.getID());
                    result.put("name", publicFilter.getName());
                    result.put("isPublic", true);
                }
            } else {
                if (_coverageFilterService.checkForPersonalFilterName(id, check.appUser.getKey(), name, projectId)) {
                    JSONObject error = new JSONObject();
                    error.put("exists", true);
                    result.put("error", error);
                } else {
                    // Renaming a personal filter passes the caller's key, so the service looks the
                    // filter up under that user.
                    CoveragePersonalFilter personalFilter = _coverageFilterService.renamePersonalFilter(id, name, check.appUser.getKey());
                    result.put("id", personalFilter.getID());
                    result.put("name", personalFilter.getName());
                    result.put("isPublic", false);
                }
            }
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterRename");
        }
    }

    /**
     * The request carries new rows and additional fields but no name; the filter keeps its
     * existing name and only its stored content changes.
     */
    private void handleFilterUpdate(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterUpdate");
        _loggerHelper.param(check, resp, req);

        try {
            JSONObject obj = ServletHelper.readJsonBody(req);
            Long projectId = obj.getLong("projectId");
            Long id = obj.getLong("id");
            Boolean isPublic = obj.getBoolean("isPublic");
            JSONArray jsonRequests = obj.getJSONArray("requests");
            JSONArray additionalFields = obj.getJSONArray("additionalFields");

            Project prj = _projectManager.getProjectObj(projectId);

            if (prj == null) {
                throw new BadData();
            }

            if (!_permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.COVERAGE_FILTER_WRITE)) {
                throw new BadData();
            }

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }

            JSONObject result = new JSONObject();

            // As in save, an empty rows array returns error.requestsEmpty in a normal body and
            // leaves the filter unchanged.
            if (jsonRequests.length() == 0) {
                JSONObject error = new JSONObject();
                error.put("requestsEmpty", true);
                result.put("error", error);
                ServletHelper.writeJsonBody(resp, result);
                return;
            }

            if (isPublic && !canCreatePublic(check)) {
                throw new ServletHelper.BadData();
            }

            if (isPublic && !isPublicFilterOfProject(id, projectId)) {
                throw new BadData();
            }

            if (isPublic) {
                // Unlike save and rename, update makes no name-uniqueness check, since the name
                // does not change; the response echoes the id and current name.
                CoveragePublicFilter publicFilter = _coverageFilterService.updatePublicFilter(id, jsonRequests.toString(), additionalFields.toString());
                result.put("isPublic", true);
                result.put("id", publicFilter.getID());
                result.put("name", publicFilter.getName());
            } else {
                CoveragePersonalFilter personalFilter = _coverageFilterService.updatePersonalFilter(id, check.appUser.getKey(), jsonRequests.toString(), additionalFields.toString());
                result.put("isPublic", false);
                result.put("id", personalFilter.getID());
                result.put("name", personalFilter.getName());
            }
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterUpdate");
        }
    }

    private void handleFilterDelete(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterDelete");
        _loggerHelper.param(check, resp, req);

        try {
            JSONObject obj = ServletHelper.readJsonBody(req);
            Long projectId = obj.getLong("projectId");
            Long id = obj.getLong("id");
            Boolean isPublic = obj.getBoolean("isPublic");

            Project prj = _projectManager.getProjectObj(projectId);

            if (prj == null) {
                throw new BadData();
            }

            // Deleting needs the separate COVERAGE_FILTER_DELETE permission rather than the write
            // permission used by save, rename and update.
            if (!_permissionAccess.hasAccess(check.appUser, prj,
                    PermissionAccessService.AccessByPrj.COVERAGE_FILTER_DELETE)) {
                throw new BadData();
            }

            if (!WarningUtil.isProjectActivated(_permissionAccess, prj)) {
                throw new BadData();
            }

            JSONObject result = new JSONObject();
            if (isPublic && !canCreatePublic(check)) {
                throw new ServletHelper.BadData();
            }
            if (isPublic && !isPublicFilterOfProject(id, projectId)) {
                throw new BadData();
            }
            if (isPublic) {
                // The filter is read before it is deleted so that the response can still report
                // its id and name afterwards.
                CoveragePublicFilter filter = _coverageFilterService.getPublicFilter(id);
                _coverageFilterService.deletePublicFilter(id);
                result.put("isPublic", true);
                result.put("id", filter.getID());
                result.put("name", filter.getName());
            } else {
                // The personal lookup and delete both take the caller's key, so ownership is left
                // to the service rather than checked here.
                CoveragePersonalFilter filter = _coverageFilterService.getPersonalFilter(id, check.appUser.getKey());
                _coverageFilterService.deletePersonalFilter(id, check.appUser.getKey());
                result.put("isPublic", false);
                result.put("id", filter.getID());
                result.put("name", filter.getName());
            }
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterDelete");
        }
    }

    /**
     * Takes no project and reads no body; it reports only whether the caller holds the global
     * permission needed to write public filters.
     */
    private void handleFilterPermission(ServletHelper.CheckResult check, HttpServletResponse resp, HttpServletRequest req) throws IOException {
        _loggerHelper.start("handleFilterPermission");
        _loggerHelper.param(check, resp, req);

        try {
            JSONObject result = new JSONObject();
            // The response is {"filterPermission": true|false}.
            result.put("filterPermission", canCreatePublic(check));
            ServletHelper.writeJsonBody(resp, result);
        } catch (Exception ex) {
            _loggerHelper.error(ex);
            ServletHelper.sendBadRequest(resp);
        } finally {
            _loggerHelper.end("handleFilterPermission");
        }
    }

    /**
     * Returns false for a null argument. Otherwise it scans the project's public filters for the
     * id, which ties a public filter id to the project whose permissions were just checked. The id
     * is unboxed with longValue so the comparison is by number, not by Long reference.
     */
    private boolean isPublicFilterOfProject(Long filterId, Long projectId) {
        if (filterId == null || projectId == null) return false;
        for (CoveragePublicFilter filter : _coverageFilterService.getAllPublicFilters(projectId)) {
            if (filter.getID() == filterId.longValue()) return true;
        }
        return false;
    }

    /**
     * The single gate for creating, renaming, updating and deleting public filters; it depends on
     * the user alone and ignores the project.
     */
    private boolean canCreatePublic(ServletHelper.CheckResult check) {
        return _globalPermissionManager.hasPermission(GlobalPermissionKey.CREATE_SHARED_OBJECTS, check.appUser);
    }

    /**
     * A checked exception without a message, thrown only to jump to a handler's catch block, which
     * logs it and answers with a bad request.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 25L;
    }

}
