// Stand-in for the host's text field (single line) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Text Field (single line): its value is a line of text.
 */
public class TextCFType extends NamedCustomFieldType<String, String>
{
    public TextCFType()
    {
        super("Text Field (single line)");
    }
}
