// Stand-in for the host's text field (multi-line) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Text Field (multi-line): its value is a text of several lines.
 */
public class TextAreaCFType extends NamedCustomFieldType<String, String>
{
    public TextAreaCFType()
    {
        super("Text Field (multi-line)");
    }
}
