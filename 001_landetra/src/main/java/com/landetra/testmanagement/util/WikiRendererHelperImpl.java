/*
 * Renders issue field text through Jira's wiki renderer when the issue's field layout assigns that
 * renderer to the field, and returns the text unchanged otherwise. isFieldWiki reads the layout
 * item for the field, and renderWiki uses that answer to choose between rendering and passing the
 * text through. getHtmlForText always uses the wiki renderer, with a context built from a null
 * issue.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

import java.security.InvalidParameterException;

/**
 * Helper class for rendering wiki text.
 *
 */
public class WikiRendererHelperImpl
    implements WikiRendererHelper
{
    private final RendererManager _rendererManager;
    private final FieldLayoutManager _fieldLayoutManager;

    public WikiRendererHelperImpl(RendererManager rendererManager, FieldLayoutManager fieldLayoutManager)
    {
        _rendererManager = rendererManager;
        _fieldLayoutManager = fieldLayoutManager;
    }

    public boolean isFieldWiki(Issue issue, String field) throws Exception
    {
        if (issue == null)
            throw new InvalidParameterException("issue");
        if (field == null)
            throw new InvalidParameterException("field");

        FieldLayoutItem layoutitem = _fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(field);
        // A field that is absent from the issue's layout counts as not wiki, so renderWiki returns
        // its text unchanged.
        return layoutitem != null && layoutitem.getRendererType().equals("atlassian-wiki-renderer");
    }

    public String renderWiki(Issue issue, String field, String text) throws Exception
    {
        if (issue == null)
            throw new InvalidParameterException("issue");
        if (field == null)
            throw new InvalidParameterException("field");
        if (text == null)
            throw new InvalidParameterException("text");

        if (isFieldWiki(issue, field))
        {
            // Renders with the issue's own render context, so the output is tied to that issue.
            return _rendererManager.getRenderedContent("atlassian-wiki-renderer", text, issue.getIssueRenderContext());
        }

        return text;
    }

    @Override
    public String getHtmlForText(String text)
    {
        JiraRendererPlugin renderer = _rendererManager.getRendererForType("atlassian-wiki-renderer");
        // Looks up the wiki renderer on every call and renders with a context that has no issue.
        return renderer.render(text, new IssueRenderContext(null));
    }

}
