// Stand-in for the host's renderable text custom field type, written from this project's calls.
package com.atlassian.jira.issue.customfields.impl;

import standin.fields.NamedCustomFieldType;

/**
 * Renderable Text: its value is a text that renders as wiki text.
 */
public class RenderableTextCFType extends NamedCustomFieldType<String, String>
{
    public RenderableTextCFType()
    {
        super("Renderable Text");
    }
}
