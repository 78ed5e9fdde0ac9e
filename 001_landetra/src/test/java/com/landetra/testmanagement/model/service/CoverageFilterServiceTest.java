/*
 * Checks how CoverageFilterService stores coverage views and reads them back. Column objects are
 * turned into a JSON array and stored with a JSON list of field names, and the view is then read
 * back by id. The cases compare columns, sources, link directions, execution counts, positions and
 * field ids after that round trip, and also cover invalid columns, per-project name checks for
 * public views and owner checks for personal views. admin is signed in before each test and is the
 * user for every conversion and read.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueLinkTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.rest.v2.search.FilterBean;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.CoveragePublicFilter;
import com.landetra.testmanagement.model.objects.CoverageViewColumnData;
import com.landetra.testmanagement.model.objects.CoverageViewColumnSourceData;
import com.landetra.testmanagement.model.objects.CoverageViewData;
import com.landetra.testmanagement.model.objects.CoverageViewIssueTypeData;
import com.landetra.testmanagement.model.objects.CoverageViewLinkTypeData;
import com.landetra.testmanagement.model.objects.FilterArg;
import com.landetra.testmanagement.model.objects.LinkTypeDirectionData;
import com.landetra.testmanagement.util.FilterHelper;
import com.landetra.testmanagement.util.ServletHelper;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * Coverage views as the coverage REST resource stores and reads them: columns turned into the
 * stored JSON and back, with their sources, link directions and added field columns.
 */
class CoverageFilterServiceTest
{
    /**
     * The project id every view here is stored under; checkForPublicFilterName with another id
     * shows that names are per project.
     */
    private static final long DEMO = 10000L;

    private final PluginContainer container = StandInHost.forTests();

    private final CoverageFilterService service = container.getComponent(CoverageFilterService.class);

    private ApplicationUser admin;

    @BeforeEach
    void signIn()
    {
        admin = container.signIn("admin", "admin");
    }

    @Test
    void storedViewReadsBackItsColumnsAndFields() throws Exception
    {
        // No direction, so the column uses all link types; only the issue types are limited.
        CoverageViewColumnData stories = column("Stories", null, null);
        stories.source.issueTypes = new CoverageViewIssueTypeData();
        stories.source.issueTypes.types = new ArrayList<>(List.of(IssueTypeJsonBean.shortBean(container.getStore().getIssueType("10001"),
                container.getComponent(JiraBaseUrls.class))));
        CoverageViewColumnData tests = column("Tests", "both", "issuetype = Test");
        tests.source.showExecutions = true;
        tests.source.executions = 3;
        // This column's source is the saved filter with id "10000" instead of a query.
        CoverageViewColumnData bugs = column("Bugs", "outward", null);
        bugs.source.filter = new FilterBean(null, "10000", null, null, null, null, null, null, false, null, null);

        // The columns go in as JSON text. The fields are given by display name and read back by
        // id, so "Assignee" becomes "assignee" and "Story Points" becomes "customfield_10104".
        String columns = service.convertColumnsToJSONArray(List.of(stories, tests, bugs), admin).toString();
        CoveragePublicFilter stored = service.addPublicFilter(unique("Coverage"), DEMO, columns, "[\"Assignee\",\"Story Points\"]");
        CoverageViewData view = service.getCoverageViewData(stored.getID(), true, admin);

        assertEquals(3, view.columns.size());
        assertTrue(view.columns.get(0).source.linkTypes.useAllLinkTypes);
        assertEquals("10001", view.columns.get(0).source.issueTypes.types.get(0).getId());
        assertEquals("issuetype = Test", view.columns.get(1).source.jql);
        assertEquals(3, view.columns.get(1).source.executions);
        assertTrue(view.columns.get(1).source.showExecutions);
        assertEquals("both", view.columns.get(1).source.linkTypes.types.get(0).direction);
        assertEquals("outward", view.columns.get(2).source.linkTypes.types.get(0).direction);
        assertEquals("10000", view.columns.get(2).source.filter.getId());
        // The execution count of 1 set by column survives even though showExecutions was never
        // set.
        assertEquals(1, view.columns.get(2).source.executions);
        // Positions are numbered from 1 in the order of the list passed in.
        assertEquals(List.of(1L, 2L, 3L), List.of(view.columns.get(0).position, view.columns.get(1).position, view.columns.get(2).position));
        assertEquals(List.of("assignee", "customfield_10104"), List.of(view.fields.get(0).getId(), view.fields.get(1).getId()));
    }

    @Test
    void linkTypeWithOneNameForBothDirectionsIsStoredAsInOut() throws Exception
    {
        CoverageViewColumnData relates = column("Related", "inward", null);
        // Swaps in the link type with id 10001, which the test name says has one name for both
        // directions.
        relates.source.linkTypes.types.get(0).link = IssueLinkTypeJsonBean.create(container.getComponent(IssueLinkTypeManager.class).getIssueLinkType(10001L), null);

        String columns = service.convertColumnsToJSONArray(List.of(relates), admin).toString();

        // Although the column asked for "inward", the stored JSON records "in-out", which reads
        // back as "both".
        assertTrue(columns.contains("\"directions\":\"in-out\""));
        CoverageViewData view = service.getCoverageViewData(service.addPublicFilter(unique("Related"), DEMO, columns, "[]").getID(), true, admin);
        assertEquals("both", view.columns.get(0).source.linkTypes.types.get(0).direction);
    }

    @Test
    void columnWithoutLinkTypesReadsBackOverAllLinkTypes() throws Exception
    {
        CoverageViewColumnData tests = column("Tests", null, "issuetype = Test");
        // With linkTypes null instead of empty, the column still reads back as using all link
        // types.
        tests.source.linkTypes = null;

        String columns = service.convertColumnsToJSONArray(List.of(tests), admin).toString();
        CoverageViewData view = service.getCoverageViewData(service.addPublicFilter(unique("Query only"), DEMO, columns, "[]").getID(), true, admin);

        assertEquals("issuetype = Test", view.columns.get(0).source.jql);
        assertTrue(view.columns.get(0).source.linkTypes.useAllLinkTypes);
    }

    @Test
    void issueIsInAFilterWhoseQueryEndsInAnOrdering() throws Exception
    {
        Issue test = DefinitionTestFixture.createTest(container, container.getStore().getProjectByKey("DEMO"), admin, "Ordered");

        // A filter query ending in ORDER BY must still match the issue it selects.
        assertTrue(container.getComponent(FilterHelper.class).isIssueInFilter(admin, new FilterArg("project = DEMO ORDER BY key"), test));
    }

    @Test
    void invalidColumnsAreRefused() throws Exception
    {
        // A query that does not parse makes the conversion throw BadData.
        assertThrows(ServletHelper.BadData.class, () -> service.convertColumnsToJSONArray(List.of(column("Bad query", "inward", "issuetype = = Test")), admin));
        CoverageViewColumnData unknownFilter = column("Gone", "inward", null);
        // A filter id that does not resolve also throws BadData.
        unknownFilter.source.filter = new FilterBean(null, "99999", null, null, null, null, null, null, false, null, null);
        assertThrows(ServletHelper.BadData.class, () -> service.convertColumnsToJSONArray(List.of(unknownFilter), admin));
        // An unknown direction does not throw; the whole conversion returns null.
        assertNull(service.convertColumnsToJSONArray(List.of(column("Sideways", "sideways", null)), admin));
    }

    @Test
    void publicViewNamesAreUniqueInTheirProject()
    {
        String name = unique("Shared");
        // The name is stored trimmed of the spaces around it.
        CoveragePublicFilter first = service.addPublicFilter(" " + name + " ", DEMO, "[]", "[]");

        assertEquals(name, first.getName());
        // A true result means the name is taken; the check ignores case and looks only within the
        // given project.
        assertTrue(service.checkForPublicFilterName(name.toUpperCase(), DEMO));
        assertFalse(service.checkForPublicFilterName(name, 10001L));
        // The overload with an id leaves that filter itself out, so a view's own name does not
        // count as taken.
        assertFalse(service.checkForPublicFilterName(first.getID(), name, DEMO));
        CoveragePublicFilter second = service.addPublicFilter(unique("Other"), DEMO, "[]", "[]");
        // For another view's id, the same name counts as taken.
        assertTrue(service.checkForPublicFilterName(second.getID(), name, DEMO));
        assertEquals(name + "!", service.renamePublicFilter(first.getID(), name + "!").getName());
        // A name made only of spaces is refused with a RuntimeException.
        assertThrows(RuntimeException.class, () -> service.addPublicFilter("  ", DEMO, "[]", "[]"));
    }

    @Test
    void personalViewsBelongToTheirOwner()
    {
        String name = unique("Mine");
        long id = service.addPersonalFilter(name, DEMO, "admin", "[]", "[]").getID();

        assertTrue(service.checkForPersonalFilterName("admin", name, DEMO));
        assertFalse(service.checkForPersonalFilterName("tester", name, DEMO));
        // Another user cannot read, update or delete the view: the read and the update return
        // null, and the delete leaves the view as it was.
        assertNull(service.getPersonalFilter(id, "tester"));
        assertNull(service.updatePersonalFilter(id, "tester", "[{}]", "[]"));
        service.deletePersonalFilter(id, "tester");
        // The stored JSON is still the "[]" given on creation, so the other user's update changed
        // nothing.
        assertEquals("[]", service.getPersonalFilter(id, "admin").getFilterJsonObject());
        assertTrue(service.getAllPersonalFilters("admin", DEMO).stream().anyMatch(filter -> filter.getID() == id));
        service.deletePersonalFilter(id, "admin");
        assertNull(service.getPersonalFilter(id, "admin"));
    }

    /** A column over the link type "Tests" in the direction (or over all link types without one). */
    private CoverageViewColumnData column(String label, String direction, String jql)
    {
        CoverageViewColumnData column = new CoverageViewColumnData();
        column.label = label;
        column.source = new CoverageViewColumnSourceData();
        column.source.jql = jql;
        // Every column starts with one execution, which storedViewReadsBackItsColumnsAndFields
        // reads back unchanged for the column whose count it did not alter.
        column.source.executions = 1;
        column.source.linkTypes = new CoverageViewLinkTypeData();
        // A mutable list, so callers can change the entry it holds, as the in-out case does.
        column.source.linkTypes.types = new ArrayList<>();
        column.source.linkTypes.useAllLinkTypes = direction == null;
        if (direction != null)
        {
            LinkTypeDirectionData linkType = new LinkTypeDirectionData();
            linkType.link = IssueLinkTypeJsonBean.create(container.getComponent(IssueLinkTypeManager.class).getIssueLinkType(10000L), null);
            linkType.direction = direction;
            column.source.linkTypes.types.add(linkType);
        }
        return column;
    }

    /**
     * Appends System.nanoTime so names differ between cases and runs, since the name checks treat
     * an existing name in the project as taken.
     */
    private static String unique(String name)
    {
        return name + " " + System.nanoTime();
    }
}
