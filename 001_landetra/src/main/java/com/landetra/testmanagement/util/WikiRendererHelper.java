/*
 * Declares wiki operations: checking a field's renderer, rendering field text, and rendering free
 * text to HTML.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.issue.Issue;

/**
 * Interface for rendering wiki text.
 *
 */
public interface WikiRendererHelper
{
    boolean isFieldWiki(Issue issue, String field) throws Exception;
    String renderWiki(Issue issue, String field, String text) throws Exception;
    String getHtmlForText(String text);
}
