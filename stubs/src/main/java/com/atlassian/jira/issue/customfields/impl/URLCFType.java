// Stand-in for the host's URL field custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * URL Field: its value is a URL.
 */
public class URLCFType extends NamedCustomFieldType<String, String>
{
    public URLCFType()
    {
        super("URL Field");
    }
}
