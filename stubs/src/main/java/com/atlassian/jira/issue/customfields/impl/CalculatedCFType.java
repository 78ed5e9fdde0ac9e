// Stand-in for the host's calculated field custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Calculated Field: its value is a value that the host calculates; the data file stores it as text.
 */
public class CalculatedCFType extends NamedCustomFieldType<String, String>
{
    public CalculatedCFType()
    {
        super("Calculated Field");
    }
}
