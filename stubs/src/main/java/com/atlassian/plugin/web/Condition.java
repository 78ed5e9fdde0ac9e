// Stand-in for the host's web fragment condition, written from this project's calls.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

/**
 * Decides whether a web fragment (a menu item or section) shows. The host calls init with the
 * condition's parameters from the descriptor, then shouldDisplay with the fragment's context: the
 * current user under "user" (an ApplicationUser, or null), the request under "request" and a
 * JiraHelper with the current project under "helper".
 */
public interface Condition
{
    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
