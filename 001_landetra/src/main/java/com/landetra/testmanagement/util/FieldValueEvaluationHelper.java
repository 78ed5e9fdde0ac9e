/*
 * Wraps one raw custom field value and turns it into a list of key/display pairs, with one method
 * for each kind of field. Each method casts the stored value without checking it, so the caller
 * must pick the method that matches the value's real type. The group, multi-select and multi-user
 * methods catch any exception and return the pairs gathered so far, which may be none. The label
 * and cascading methods catch nothing, so a wrong type or null value throws to the caller.
 */
package com.landetra.testmanagement.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class FieldValueEvaluationHelper
{

    private final Object value;

    public FieldValueEvaluationHelper(Object value)
    {
        this.value = value;
    }

    /**
     * Builds a simple mutable map entry; every method below uses it for its pairs.
     */
    public static Map.Entry<String, String> createPair(String key, String value)
    {
        return new AbstractMap.SimpleEntry<>(key, value);
    }

    public ArrayList<Map.Entry<String, String>> getValuesForLabelsCFType()
    {
        ArrayList<Map.Entry<String, String>> values = new ArrayList<>();
        // A null value or a value that is not a Set of Label throws here, because this method has
        // no try block.
        for (Label labelObj : (Set<Label>) value)
        {
            String label = labelObj.getLabel();
            // Labels have no separate id, so the label text is used as both key and display.
            values.add(createPair(label, label));
        }
        return values;
    }

    public ArrayList<Map.Entry<String, String>> getValuesForMultiGroupCFType()
    {
        ArrayList<Map.Entry<String, String>> values = new ArrayList<>();
        try
        {
            Collection<Group> groups = (Collection<Group>) value;
            for (Group group : groups)
            {
                values.add(createPair(group.getName(), group.getName()));
            }
        }
        catch (Exception ignored)
        {
        }
        return values;

    }

    public ArrayList<Map.Entry<String, String>> getValuesForMultiSelectCFType()
    {
        ArrayList<Map.Entry<String, String>> values = new ArrayList<>();
        try
        {
            Collection<Option> options = (Collection<Option>) value;
            for (Option opt : options)
            {
                // The key is the option id as a string and the display is the option text. An
                // option with id 10 and text "High" gives ("10", "High").
                values.add(createPair(opt.getOptionId().toString(), opt.getValue()));
            }
        }
        catch (Exception ignored)
        {
        }
        return values;
    }

    public ArrayList<Map.Entry<String, String>> getValuesForMultiUserCFType()
    {
        ArrayList<Map.Entry<String, String>> values = new ArrayList<>();
        try
        {
            Collection<Object> users = (Collection<Object>) value;
            for (Object userObj : users)
            {
                // ApplicationUser entries pair the user key with the display name. Anything else
                // uses its toString for both, so mixed collections still give one pair per entry.
                if (userObj instanceof ApplicationUser)
                {
                    ApplicationUser appUser = (ApplicationUser) userObj;
                    values.add(createPair(appUser.getKey(), appUser.getDisplayName()));
                }
                else
                {
                    values.add(createPair(userObj.toString(), userObj.toString()));
                }
            }
        }
        catch (Exception ignored)
        {
        }
        return values;
    }

    public ArrayList<Map.Entry<String, String>> getValuesForCascadingSelectCFType()
    {
        ArrayList<Map.Entry<String, String>> values = new ArrayList<>();
        Map<String, Option> selects = (Map<String, Option>) value;
        // The parent option is read from PARENT_KEY. The child, stored under "1", is only looked
        // up when a parent exists. A parent with id 10 "Europe" and a child with id 11 "Berlin"
        // give [("10", "Europe"), ("11", "Berlin")]. With no parent the list is empty.
        Option opt = selects.get(CascadingSelectCFType.PARENT_KEY);
        if (opt != null)
        {
            values.add(createPair(opt.getOptionId().toString(), opt.getValue()));
            opt = selects.get("1"); //child option
            if (opt != null)
            {
                values.add(createPair(opt.getOptionId().toString(), opt.getValue()));
            }
        }
        return values;
    }

}
