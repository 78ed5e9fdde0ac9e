/*
 * Checks how the field value service turns one fixture issue's custom field values into ordered
 * lists of id and text pairs. Fields are looked up by id through the container's custom field
 * manager, and each test reads the service through the values helper. It compares the result
 * against lists built with pair, and it checks that a missing field, a missing issue or an empty
 * value gives an empty list.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The values of an issue's custom fields as id and text pairs, by field type, as the additional
 * field columns read them.
 */
class FieldValueRetrievalServiceTest
{
    private final PluginContainer container = StandInHost.forTests();

    private final FieldValueRetrievalService service = container.getComponent(FieldValueRetrievalService.class);

    private final Issue issue = container.getStore().getIssueByKey("DEMO-1");

    @Test
    void valuesArePairsOfIdAndText()
    {
        // List equality checks both the order of the pairs and both halves of each pair, so a
        // field with two parts must give them in this order.
        assertEquals(List.of(pair("10210", "Linux"), pair("10211", "Windows")), values("customfield_10103"));
        assertEquals(List.of(pair("10220", "Europe"), pair("10221", "Berlin")), values("customfield_10108"));
        // The id and the text of a pair can differ, as with this user, or be the same string, as
        // in the next two fields.
        assertEquals(List.of(pair("developer", "Dev Eloper")), values("customfield_10106"));
        assertEquals(List.of(pair("regression", "regression")), values("customfield_10107"));
        assertEquals(List.of(pair("Staging", "Staging")), values("customfield_10100"));
        // The expected text is formatted from the date the issue itself stores, so the check holds
        // whatever day the fixture was built. A date has no id, so its pair has a null key.
        Date targetDate = (Date) issue.getCustomFieldValue(field("customfield_10105"));
        assertEquals(List.of(pair(null, new SimpleDateFormat("yyyy-MM-dd").format(targetDate))), values("customfield_10105"));
    }

    @Test
    void missingValuesGiveNoPairs()
    {
        assertTrue(values("customfield_10101").isEmpty());
        // A null field or a null issue gives an empty list rather than an exception.
        assertTrue(service.getCustomFieldValues(null, issue).isEmpty());
        assertTrue(service.getCustomFieldValues(field("customfield_10100"), null).isEmpty());
    }

    private List<Map.Entry<String, String>> values(String fieldId)
    {
        // Every field is read from the same fixture issue, DEMO-1.
        return service.getCustomFieldValues(field(fieldId), issue);
    }

    private CustomField field(String fieldId)
    {
        return container.getComponent(CustomFieldManager.class).getCustomFieldObject(fieldId);
    }

    private static Map.Entry<String, String> pair(String id, String text)
    {
        // SimpleEntry compares key and value by equals and allows a null key, which the date case
        // needs.
        return new SimpleEntry<>(id, text);
    }
}
