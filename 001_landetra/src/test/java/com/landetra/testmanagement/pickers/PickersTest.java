/*
 * Calls the picker handlers directly, without HTTP. Each handler writes its JSON reply through
 * ServletHandlers.json, check(user) supplies the calling user, and the values and keys helpers
 * read the reply's "results" array in order. The issue and project pickers share the UrlHelper and
 * PermissionAccessService from a container built per test instance. The field and project tests
 * change the blacklist, project visibility and activation, and put them back in finally blocks so
 * that a failed assertion does not leak into other tests.
 */
package com.landetra.testmanagement.pickers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.landetra.testmanagement.servlets.ServletHandlers.check;
import static com.landetra.testmanagement.servlets.ServletHandlers.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.PermissionSettingsService;
import com.landetra.testmanagement.util.UrlHelper;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The pickers that the pages' selection fields call: issues found through the host's search and
 * issue index, users through the host's user search, fields without the blacklisted ones, and
 * projects.
 */
class PickersTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final UrlHelper urlHelper = container.getComponent(UrlHelper.class);

    private final PermissionAccessService access = container.getComponent(PermissionAccessService.class);

    @Test
    void issuePickerFindsByKeyAndSummaryWordsWithTheExactKeyFirst() throws Exception
    {
        ApplicationUser admin = container.signIn("admin", "admin");
        IssueService issueService = container.getComponent(IssueService.class);
        // A nanoTime suffix makes the word unique to this run's issue. For example,
        // "Picker123456789" becomes the query "picker1234", the lowercased first ten characters,
        // so the match works on a case-insensitive prefix of a summary word.
        String word = "Picker" + System.nanoTime();
        String key = issueService.create(admin, issueService.validateCreate(admin, issueService.newIssueInputParameters()
                .setProjectId(10000L).setIssueTypeId("10000").setSummary("Find the " + word + " issue"))).getIssue().getKey();
        PickerIssueHandler picker = new PickerIssueHandler(urlHelper, access, container.getComponent(ProjectManager.class));

        // The arguments after the response are the query text, the page "1" and a comma-separated
        // key list, which is null here.
        JSONObject found = json(response -> picker.handleIssues(check(admin), response, word.toLowerCase().substring(0, 10), "1", null));
        assertTrue(keys(found).contains(key), found.toString());
        // The admin's search for "password" reaches DEMO and SEC issues; the developer at the next
        // step gets only the DEMO ones, so the results are limited to what the user can see.
        assertTrue(keys(json(response -> picker.handleIssues(check(admin), response, "password", "1", null))).containsAll(List.of("DEMO-2", "DEMO-6", "SEC-1")));
        ApplicationUser developer = container.getStore().getUserByName("developer");
        assertEquals(List.of("DEMO-2", "DEMO-6"), keys(json(response -> picker.handleIssues(check(developer), response, "password", "1", null))));

        JSONObject exact = json(response -> picker.handleIssues(check(admin), response, "DEMO-1", "1", null));
        // An exact key comes first and is listed once, even though it could also match as text.
        assertEquals("DEMO-1", keys(exact).get(0));
        assertEquals(1, keys(exact).stream().filter("DEMO-1"::equals).count());
        // With only a key list given, the results come back as DEMO-1, DEMO-4, not in the
        // requested order, and totalCount counts them as 2.
        JSONObject byKeys = json(response -> picker.handleIssues(check(admin), response, null, null, "DEMO-4,DEMO-1"));
        assertEquals(List.of("DEMO-1", "DEMO-4"), keys(byKeys));
        assertEquals(List.of("Sign in with valid credentials", "Test", 2), List.of(byKeys.getJSONArray("results").getJSONObject(0).getString("summary"),
                byKeys.getJSONArray("results").getJSONObject(0).getString("type"), byKeys.getInt("totalCount")));
    }

    @Test
    void addLinkPickerLeavesOutTheExcludedIssueEvenWhenItsKeyIsTyped() throws Exception
    {
        ApplicationUser admin = container.signIn("admin", "admin");
        // The last constructor argument names the issue that this picker must never return.
        PickerIssueHandlerAddLink picker = new PickerIssueHandlerAddLink(urlHelper, access, container.getComponent(ProjectManager.class), "DEMO-1");

        assertFalse(keys(json(response -> picker.handleIssues(check(admin), response, "DEMO-1", "1", null))).contains("DEMO-1"));
    }

    @Test
    void userPickerFindsActiveUsersByNameOrKeys() throws Exception
    {
        ApplicationUser admin = container.signIn("admin", "admin");
        PickerUserHandler picker = new PickerUserHandler(container.getComponent(UserSearchService.class), container.getComponent(UserManager.class),
                container.getComponent(ProjectRoleManager.class));

        // The fourth and fifth arguments are a second filter and a comma-separated list of user
        // names; the last is a project id. "tess" finds the user named tester through the display
        // name "Tess Tester".
        JSONObject found = json(response -> picker.handleUser(check(admin), response, "tess", null, null, 10000L));
        assertEquals(List.of("tester"), values(found, "name"));
        assertEquals("Tess Tester", found.getJSONArray("results").getJSONObject(0).getString("displayname"));
        // The query "former" returns no results at all.
        assertTrue(values(json(response -> picker.handleUser(check(admin), response, "former", null, null, 10000L)), "name").isEmpty());
        // The name list keeps the requested order, and drops the repeated "tester" and the unknown
        // "nobody".
        assertEquals(List.of("tester", "admin"), values(json(response -> picker.handleUser(check(admin), response, null, null, "tester,admin,tester,nobody", 10000L)), "name"));
        // With an empty query and page 1, handle reports a maxResults of 50.
        assertEquals(50, picker.handle("", null, 1).get("maxResults"));
    }

    @Test
    void fieldPickerLeavesOutBlacklistedFieldsWhenSearching() throws Exception
    {
        FieldManager fieldManager = container.getComponent(FieldManager.class);
        BlackListFieldService blacklist = container.getComponent(BlackListFieldService.class);
        PickerFieldHandler picker = new PickerFieldHandler(fieldManager, blacklist);
        blacklist.addBlacklistField(fieldManager.getField("customfield_10101"));
        // The blacklist is a shared service, so the finally block removes the entry even when an
        // assertion fails.
        try
        {
            // The text search for "TEST" returns three fields and skips the blacklisted
            // customfield_10101.
            assertEquals(List.of("customfield_10100", "customfield_10102", "customfield_10107"), values(json(response -> picker.handleFields(response, "TEST", null, null)), "id"));
            // Explicit ids bypass the blacklist, and the results come back with "assignee" first,
            // not in the requested order.
            assertEquals(List.of("assignee", "customfield_10101"), values(json(response -> picker.handleFields(response, null, null, "customfield_10101,assignee")), "id"));
        }
        finally
        {
            blacklist.removeBlacklistField(fieldManager.getField("customfield_10101"));
        }
        // After removal, the same field is found again by text.
        assertTrue(values(json(response -> picker.handleFields(response, "notes", null, null)), "id").contains("customfield_10101"));
    }

    @Test
    void fieldPickerGivesAnEmptyPageBeyondTheLastPage() throws Exception
    {
        PickerFieldHandler picker = new PickerFieldHandler(container.getComponent(FieldManager.class), container.getComponent(BlackListFieldService.class));

        // "TEST" matches the three fields from the blacklist test, which fit on one page, so page
        // "2" yields an empty results array rather than an error.
        assertEquals(List.of(), values(json(response -> picker.handleFields(response, "TEST", "2", null)), "id"));
    }

    @Test
    void filterPickersFindSavedFiltersByNameOrId() throws Exception
    {
        ApplicationUser admin = container.signIn("admin", "admin");

        // Filters are found by name text, by exact name in the id list, or by numeric id.
        assertEquals(List.of("Demo tests"), values(json(response -> new PickerFilterHandler().handleFields(check(admin), response, "DEMO", null, null)), "name"));
        assertEquals(List.of("My open issues"), values(json(response -> new PickerFilterHandler().handleFields(check(admin), response, null, null, "My open issues")), "name"));
        assertEquals(List.of("Demo tests"), values(json(response -> new PickerFilterHandler().handleFields(check(admin), response, null, null, "10000")), "name"));
        // The coverage variant returns "Demo tests" (10000) before "My open issues" (10001) for
        // the ids "10001,10000", not in the requested order.
        assertEquals(List.of("Demo tests", "My open issues"),
                values(json(response -> new PickerFilterCoverageHandler().handleFields(check(admin), response, null, null, "10001,10000")), "name"));
    }

    @Test
    void projectPickersOfferReadableProjectsAndTheAdminsNotYetActivatedOnes() throws Exception
    {
        ApplicationUser admin = container.signIn("admin", "admin");
        ProjectManager projectManager = container.getComponent(ProjectManager.class);
        PermissionSettingsService settings = container.getComponent(PermissionSettingsService.class);
        boolean visibility = settings.getPermissionSettings().getProjectVisibility();
        // Records the visibility setting and whether project 10001 is activated, so that the
        // finally block can put both back.
        boolean activated = access.getProject(10001L) != null;
        PickerProjectHandlerAdmin adminPicker = new PickerProjectHandlerAdmin(urlHelper, settings, access, projectManager);
        try
        {
            settings.saveProjectVisibility(true);
            access.addProject(10001L);
            assertEquals(List.of("SEC"), values(json(response -> new PickerProjectHandler(urlHelper, access, projectManager).handleProjects(check(admin), response, "secured", null, null)), "key"));
            // While 10001 is activated, the admin picker's empty search does not offer SEC. After
            // removal, SEC is found by key.
            assertFalse(values(json(response -> adminPicker.handleProjects(check(admin), response, "", null, null)), "key").contains("SEC"));
            access.removeProject(10001L);
            assertEquals(List.of("SEC"), values(json(response -> adminPicker.handleProjects(check(admin), response, null, null, "SEC")), "key"));
            settings.saveProjectVisibility(false);
            // With project visibility off, the admin picker finds nothing for an empty query.
            assertEquals(0, json(response -> adminPicker.handleProjects(check(admin), response, "", null, null)).getInt("totalCount"));
        }
        finally
        {
            settings.saveProjectVisibility(visibility);
            // Project 10001 is re-added only if it was activated before the test.
            if (activated)
            {
                access.addProject(10001L);
            }
        }
    }

    private static List<String> keys(JSONObject json)
    {
        return values(json, "key");
    }

    /**
     * Collects the string property with the given name from each entry of "results", keeping their
     * order. No entries give an empty list, and org.json's getString throws when the property is
     * missing or not a string.
     */
    private static List<String> values(JSONObject json, String name)
    {
        List<String> values = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int index = 0; index < results.length(); index++)
        {
            values.add(results.getJSONObject(index).getString(name));
        }
        return values;
    }
}
