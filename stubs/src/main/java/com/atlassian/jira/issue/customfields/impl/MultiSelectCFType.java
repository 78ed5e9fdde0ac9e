// Stand-in for the host's select list (multiple choices) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Collection;

import standin.fields.NamedCustomFieldType;

/**
 * Select List (multiple choices): its value is several options.
 */
public class MultiSelectCFType extends NamedCustomFieldType<Collection<Option>, Option>
{
    public MultiSelectCFType()
    {
        super("Select List (multiple choices)");
    }

    @Override
    public String getStringFromSingularObject(Option singularObject)
    {
        return singularObject == null ? null : singularObject.getValue();
    }
}
