// Stand-in for the host's labels custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.label.Label;

import java.util.Set;

import standin.fields.NamedCustomFieldType;

/**
 * Labels: its value is a set of labels.
 */
public class LabelsCFType extends NamedCustomFieldType<Set<Label>, Label>
{
    public LabelsCFType()
    {
        super("Labels");
    }
}
