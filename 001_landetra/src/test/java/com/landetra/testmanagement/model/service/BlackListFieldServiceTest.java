/*
 * Checks the admin field blacklist by adding a system field and a custom field, and then reading
 * issue DEMO-1's rendered field values through FieldRetrievalHelper. Blacklisted fields must be
 * missing from those values, and the service must list each field under its own kind. Both entries
 * are removed in a finally block, and the values are read again to see them return.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.BlackListField;
import com.landetra.testmanagement.util.FieldRetrievalHelper;
import com.landetra.testmanagement.util.UrlHelper;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The field blacklist of the admin page: blacklisted system and custom fields leave the issues'
 * field values that the coverage columns and exports show.
 */
class BlackListFieldServiceTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final BlackListFieldService service = container.getComponent(BlackListFieldService.class);

    private final FieldManager fieldManager = container.getComponent(FieldManager.class);

    @Test
    void blacklistedFieldsLeaveTheIssuesValues()
    {
        ApplicationUser admin = container.signIn("admin", "admin");
        try
        {
            // A system field and, on the next line, a custom field, so both kinds of entry can be
            // checked.
            BlackListField assignee = service.addBlacklistField(fieldManager.getField("assignee"));
            BlackListField environment = service.addBlacklistField(fieldManager.getField("customfield_10100"));

            // The stored entry keeps the field's display name and whether it is a custom field.
            assertEquals(List.of("Assignee", false, "Test Environment", true),
                    List.of(assignee.getFieldName(), assignee.getIsCustom(), environment.getFieldName(), environment.getIsCustom()));
            // Adding a field that is already blacklisted gives null instead of a second entry.
            assertNull(service.addBlacklistField(fieldManager.getField("assignee")));
            assertTrue(ids(service.getAllBlackListJiraFields()).contains("assignee") && !ids(service.getAllBlackListJiraFields()).contains("customfield_10100"));
            assertTrue(ids(service.getAllBlackListCustomFields()).contains("customfield_10100") && !ids(service.getAllBlackListCustomFields()).contains("assignee"));
            // The rendered values are keyed by field display name; fields that are not
            // blacklisted, such as Reporter and Test Level, stay in.
            Map<String, String> values = values(admin);
            assertFalse(values.containsKey("Assignee") || values.containsKey("Test Environment"));
            assertTrue(values.containsKey("Reporter") && values.containsKey("Test Level"));
        }
        finally
        {
            // In a finally block, so a failed assertion does not leave the fields blacklisted;
            // each removal returns true because the entry exists.
            assertTrue(service.removeBlacklistField(fieldManager.getField("assignee")));
            assertTrue(service.removeBlacklistField(fieldManager.getField("customfield_10100")));
        }
        // Removing again returns false, since no entry is left.
        assertFalse(service.removeBlacklistField(fieldManager.getField("assignee")));
        assertNull(service.getBlacklistField(fieldManager.getField("customfield_10100")));
        assertTrue(values(admin).keySet().containsAll(List.of("Assignee", "Test Environment")));
    }

    private Map<String, String> values(ApplicationUser user)
    {
        // Reads the rendered values of DEMO-1 for the user, with the blacklist service passed in
        // to filter them and null as the last argument.
        return FieldRetrievalHelper.getAvailableFieldsWithValuesRendered(fieldManager, container.getStore().getIssueByKey("DEMO-1"), user,
                container.getComponent(FieldValueRetrievalService.class), container.getComponent(UrlHelper.class), service, null);
    }

    private static List<String> ids(List<BlackListField> fields)
    {
        return fields.stream().map(BlackListField::getFieldId).collect(Collectors.toList());
    }
}
