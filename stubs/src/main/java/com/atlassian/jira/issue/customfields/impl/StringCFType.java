// Stand-in for the host's string custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * String: its value is a text.
 */
public class StringCFType extends NamedCustomFieldType<String, String>
{
    public StringCFType()
    {
        super("String");
    }
}
