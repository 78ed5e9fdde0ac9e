// Stand-in for the host's select list (single choice) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

import standin.fields.NamedCustomFieldType;

/**
 * Select List (single choice): its value is one option.
 */
public class SelectCFType extends NamedCustomFieldType<Option, Option>
{
    public SelectCFType()
    {
        super("Select List (single choice)");
    }

    @Override
    public String getStringFromSingularObject(Option singularObject)
    {
        return singularObject == null ? null : singularObject.getValue();
    }
}
