// Stand-in for the host's select list (cascading) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Map;

import standin.fields.NamedCustomFieldType;

/**
 * Select List (cascading): its value is a parent option and a child option.
 */
public class CascadingSelectCFType extends NamedCustomFieldType<Map<String, Option>, Option>
{
    /**
     * The key of the parent option in a value; the child option is under "1".
     */
    public static final String PARENT_KEY = null;

    /**
     * The key of the child option in a value.
     */
    public static final String CHILD_KEY = "1";

    public CascadingSelectCFType()
    {
        super("Select List (cascading)");
    }

    @Override
    public String getStringFromSingularObject(Option singularObject)
    {
        return singularObject == null ? null : singularObject.getValue();
    }
}
