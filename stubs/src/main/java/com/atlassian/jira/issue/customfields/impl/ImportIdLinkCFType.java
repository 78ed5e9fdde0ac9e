// Stand-in for the host's import id custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Import Id: its value is the id an issue had in the system it was imported from.
 */
public class ImportIdLinkCFType extends NamedCustomFieldType<String, String>
{
    public ImportIdLinkCFType()
    {
        super("Import Id");
    }
}
