/*
 * Exercises FieldRetrievalHelper on issues from the container's store.
 * getAvailableFieldsWithValuesRendered gives HTML per field, getAvailableFieldsWithValues gives
 * plain text, and getCoverageFilterFields gives the fields the coverage view offers. Both value
 * maps are keyed by field display name, so the assertions look values up by names such as
 * "Labels". The last test checks that HTMLLinkExtractor turns relative links in exported HTML into
 * absolute ones.
 */
package com.landetra.testmanagement.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.model.service.FieldValueRetrievalService;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The additional field columns of the coverage view and its export: the fields offered and the
 * values of an issue's fields, rendered for the page or plain.
 */
class FieldRetrievalHelperTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final FieldManager fieldManager = container.getComponent(FieldManager.class);

    private ApplicationUser admin;

    @BeforeEach
    void signIn()
    {
        admin = container.signIn("admin", "admin");
    }

    @Test
    void renderedValuesOfAnIssuesFields()
    {
        Map<String, String> values = rendered(container.getStore().getIssueByKey("DEMO-1"));

        // The assignee is rendered as a link to the user's profile URL, followed by a trailing
        // space.
        assertEquals("<a href=\"" + container.getComponent(UrlHelper.class).createUrlFor(container.getStore().getUserByName("tester")) + "\">Tess Tester</a> ",
                values.get("Assignee"));
        assertEquals("Backend", values.get("Component/s"));
        assertEquals("2.0", values.get("Fix Version/s"));
        assertEquals("login, smoke", values.get("Labels"));
        // A missing resolution is rendered as the localised "unresolved" text, not left empty.
        assertEquals(text("com.landetra.testmanagement.template.project.tree.unresolved"), values.get("Resolution"));
        assertEquals("Linux, Windows", values.get("Platforms"));
        assertEquals("Europe, Berlin", values.get("Location"));
        assertEquals("Dev Eloper", values.get("Reviewer"));
        assertEquals("3", values.get("Story Points"));
        assertEquals("regression", values.get("Test Tags"));
        // These fields are left out of the map entirely.
        assertFalse(values.containsKey("Summary") || values.containsKey("Priority") || values.containsKey("Issue Type") || values.containsKey("Test Notes"));
        // An issue without a security level yields an empty string, while SEC-1 shows its level
        // name.
        assertEquals(List.of("", "Internal"), List.of(values.get("Security Level"), rendered(container.getStore().getIssueByKey("SEC-1")).get("Security Level")));
    }

    @Test
    void renderedValuesAreEscapedAndMarkInactiveUsers()
    {
        IssueService issueService = container.getComponent(IssueService.class);
        // The new issue has a reporter but no assignee, and values containing < and &, to check
        // escaping. The story-point value "2.50" checks number formatting.
        IssueService.CreateValidationResult validation = issueService.validateCreate(admin, issueService.newIssueInputParameters()
                .setProjectId(10000L).setIssueTypeId("10000").setSummary("Escaped values").setReporterId("former")
                .addCustomFieldValue("labels", "a<b").addCustomFieldValue("customfield_10107", "x&y").addCustomFieldValue("customfield_10104", "2.50"));
        Issue issue = issueService.create(admin, validation).getIssue();

        Map<String, String> rendered = rendered(issue);
        // The plain variant receives a WikiRendererHelper, while rendered passes null.
        Map<String, String> plain = FieldRetrievalHelper.getAvailableFieldsWithValues(fieldManager, issue, admin,
                container.getComponent(FieldValueRetrievalService.class), container.getComponent(UrlHelper.class),
                container.getComponent(BlackListFieldService.class), container.getComponent(WikiRendererHelper.class));

        assertEquals("Unassigned", rendered.get("Assignee"));
        // Labels are escaped in both variants, but Test Tags only in the rendered one. "2.50"
        // comes out as "2.5" in both.
        assertEquals(List.of("a&lt;b", "a&lt;b"), List.of(rendered.get("Labels"), plain.get("Labels")));
        assertEquals(List.of("x&amp;y", "x&y"), List.of(rendered.get("Test Tags"), plain.get("Test Tags")));
        assertEquals(List.of("2.5", "2.5"), List.of(rendered.get("Story Points"), plain.get("Story Points")));
        // An issue without components renders the localised "none" text. The plain reporter value
        // is just the display name.
        assertEquals(List.of(text("com.landetra.testmanagement.template.project.tree.none"), "Former Colleague"),
                List.of(rendered.get("Component/s"), plain.get("Reporter")));
        // An inactive reporter gets the localised inactive marker after the profile link.
        assertEquals(true, rendered.get("Reporter").endsWith("</a> " + text("com.landetra.testmanagement.template.project.tree.inactive")));
    }

    @Test
    void coverageOffersFixedSystemFieldsAndTextNumberAndLabelFields()
    {
        List<String> ids = FieldRetrievalHelper.getCoverageFilterFields(fieldManager).stream().map(Field::getId).collect(Collectors.toList());

        // The eight system fields come first, in this fixed order. The custom fields after them
        // are sorted before comparison because their order is not asserted.
        assertEquals(List.of("assignee", "components", "created", "duedate", "fixVersions", "labels", "reporter", "resolution"), ids.subList(0, 8));
        assertEquals(List.of("customfield_10104", "customfield_10107"), ids.subList(8, ids.size()).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void exportedDescriptionLinksGetTheBaseOnceAndKeepTheirText()
    {
        UrlHelper urlHelper = container.getComponent(UrlHelper.class);
        String link = "<a href=\"/secure/ViewProfile.jspa?name=tester\">Tess</a>";
        String absoluteLink = "<a href=\"" + urlHelper.getBaseUrl() + "/secure/ViewProfile.jspa?name=tester\">Tess</a>";

        // as the export makes it for an issue's rendered description
        assertEquals("<p>" + absoluteLink + " and " + absoluteLink + "</p>",
                new HTMLLinkExtractor(urlHelper).fixHTMLLinks("<p>" + link + " and " + link + "</p>"));
    }

    private Map<String, String> rendered(Issue issue)
    {
        // Passes no wiki renderer for the rendered variant.
        return FieldRetrievalHelper.getAvailableFieldsWithValuesRendered(fieldManager, issue, admin,
                container.getComponent(FieldValueRetrievalService.class), container.getComponent(UrlHelper.class),
                container.getComponent(BlackListFieldService.class), null);
    }

    private String text(String key)
    {
        return container.getComponent(I18nHelper.class).getText(key);
    }
}
