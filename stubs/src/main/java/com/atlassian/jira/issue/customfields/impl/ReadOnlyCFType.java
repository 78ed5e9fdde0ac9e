// Stand-in for the host's text field (read only) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Text Field (read only): its value is a text that users do not edit.
 */
public class ReadOnlyCFType extends NamedCustomFieldType<String, String>
{
    public ReadOnlyCFType()
    {
        super("Text Field (read only)");
    }
}
