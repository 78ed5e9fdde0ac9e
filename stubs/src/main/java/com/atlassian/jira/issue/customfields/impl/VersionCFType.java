// Stand-in for the host's version picker custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.project.version.Version;

import java.util.Collection;

import standin.fields.NamedCustomFieldType;

/**
 * Version Picker: its value is versions of the issue's project.
 */
public class VersionCFType extends NamedCustomFieldType<Collection<Version>, Version>
{
    public VersionCFType()
    {
        super("Version Picker");
    }
}
