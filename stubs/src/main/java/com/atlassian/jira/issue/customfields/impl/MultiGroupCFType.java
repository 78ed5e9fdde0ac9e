// Stand-in for the host's group picker (multiple groups) custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Collection;

import standin.fields.NamedCustomFieldType;

/**
 * Group Picker (multiple groups): its value is groups.
 */
public class MultiGroupCFType extends NamedCustomFieldType<Collection<Group>, Group>
{
    public MultiGroupCFType()
    {
        super("Group Picker (multiple groups)");
    }
}
