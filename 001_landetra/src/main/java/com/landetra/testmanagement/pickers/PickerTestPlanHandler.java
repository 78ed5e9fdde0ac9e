/*
 * Serves test plan picker requests as JSON. handleTestPlans first resolves an optional project key
 * and checks PROJECT_READ on it. It then either searches plan names by term or looks up
 * comma-separated plan ids among that project's plans from TestPlanService. After that it checks
 * PLAN_READ and pages the result with PaginationHelper before writing totalCount, maxResults and
 * results. A failed check, a JSON error or a write error each lead to a bad request.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.TestPlanService;
import com.landetra.testmanagement.util.PaginationHelper;
import com.landetra.testmanagement.util.ServletHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerTestPlanHandler {

    protected final PermissionAccessService _permissionAccess;
    private final ProjectManager _projectManager;
    private final TestPlanService _testPlanService;

    /**
     * Thrown for a rejected request and caught below, which sends a bad request.
     */
    private class BadData extends Exception {
        private static final long serialVersionUID = 104L;
    }

    public PickerTestPlanHandler(PermissionAccessService permissionAccessService, ProjectManager projectManager, TestPlanService testPlanService) {
        _permissionAccess = permissionAccessService;
        _projectManager = projectManager;
        _testPlanService = testPlanService;
    }

    /**
     * Page size handed to PaginationHelper for test plan results.
     */
    protected static final int MAX_RESULTS = 50;

    /**
     * A term takes precedence over plan ids. With a project but neither term nor key, the empty
     * starting list is paged and written.
     */
    public void handleTestPlans(ServletHelper.CheckResult check, HttpServletResponse resp, String term, String page, String key, String projectKey) {
        try {
            List<TestPlan> testPlans = new ArrayList<>();
            Project project = null;
            if (projectKey != null) {
                // An unknown key leaves project null, and that null is passed on to the access
                // check.
                project = _projectManager.getProjectObjByKey(projectKey);
                if (!_permissionAccess.hasAccess(check.appUser, project, PermissionAccessService.AccessByPrj.PROJECT_READ))
                    throw new BadData();
            }
            // Without a project key, the request must carry plan ids in key or it is rejected
            // before any lookup.
            if (project == null && key == null)
                throw new BadData();

            if (term != null) {
                testPlans = handleTestPlansSearch(term, project);
            } else if (key != null) {
                String[] keys = key.split(",");
                testPlans = handleTestPlansGet(keys, project);
            }
            // PLAN_READ is checked after the lookup. On failure, a bad request is sent.
            if (testPlans == null || !_permissionAccess.hasAccess(check.appUser, project, PermissionAccessService.AccessByPrj.PLAN_READ))
                throw new BadData();
            // A missing page parameter means page 1.
            PaginationHelper<TestPlan> pagination = new PaginationHelper<TestPlan>(testPlans, page == null ? 1 : Integer.valueOf(page), MAX_RESULTS);
            JSONObject json = new JSONObject();
            json.put("totalCount", pagination.getTotal());
            json.put("maxResults", pagination.getPageSize());
            json.put("results", createTestPlansJSON(pagination.getPage()));
            ServletHelper.writeJsonBody(resp, json);
        } catch (JSONException e) {
            e.printStackTrace();
            ServletHelper.sendBadRequest(resp);
        } catch (IOException e) {
            e.printStackTrace();
            ServletHelper.sendBadRequest(resp);
        } catch (BadData badData) {
            badData.printStackTrace();
            ServletHelper.sendBadRequest(resp);
        }
    }

    /**
     * Case-insensitive substring match on plan names. For example, "reg" matches "Regression". The
     * project is passed unchanged to getTestPlans and is null when only plan ids were given.
     */
    protected ArrayList<TestPlan> handleTestPlansSearch(String term, Project project) {
        if (term == null) {
            return null;
        }
        List<TestPlan> testPlans = _testPlanService.getTestPlans(project);
        final ArrayList<TestPlan> filteredTestPlans = new ArrayList<TestPlan>();

        for (TestPlan testPlan : testPlans) {
            if (testPlan.getName().toLowerCase().contains(term.toLowerCase()))
                filteredTestPlans.add(testPlan);
        }
        return filteredTestPlans;
    }

    /**
     * Ids are compared as decimal strings, so key "12,7" selects the plans with ID 12 and 7, while
     * "012" does not match 12. Results follow the service's order, and unmatched ids are skipped.
     */
    protected ArrayList<TestPlan> handleTestPlansGet(String[] testPlanIds, Project project) {
        if (testPlanIds == null || testPlanIds.length == 0) {
            return null;
        }
        List<String> testPlanIdsList = Arrays.asList(testPlanIds);
        List<TestPlan> testPlans = _testPlanService.getTestPlans(project);
        final ArrayList<TestPlan> filteredTestPlans = new ArrayList<TestPlan>();

        for (TestPlan testPlan : testPlans) {
            String idAsString = String.valueOf(testPlan.getID());
            if (testPlanIdsList.contains(idAsString)) {
                filteredTestPlans.add(testPlan);
            }
        }
        return filteredTestPlans;
    }

    /**
     * Each plan becomes an object with only id and name. A JSONException ends the loop, and the
     * entries built so far are returned.
     */
    public static JSONArray createTestPlansJSON(List<TestPlan> testPlans) {
        JSONArray projectsJSON = new JSONArray();
        try {
            for (TestPlan testPlan : testPlans) {
                JSONObject testPlanJSON = new JSONObject();
                testPlanJSON.put("id", testPlan.getID());
                testPlanJSON.put("name", testPlan.getName());

                projectsJSON.put(testPlanJSON);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return projectsJSON;
    }
}
