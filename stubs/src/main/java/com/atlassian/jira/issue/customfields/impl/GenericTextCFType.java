// Stand-in for the host's text custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Text: its value is a text.
 */
public class GenericTextCFType extends NamedCustomFieldType<String, String>
{
    public GenericTextCFType()
    {
        super("Text");
    }
}
