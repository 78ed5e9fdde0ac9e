// Stand-in for the host's URL codec, written from this project's calls.
package com.atlassian.jira.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodes texts for URLs in UTF-8.
 */
public class JiraUrlCodec
{
    private JiraUrlCodec()
    {
    }

    /**
     * Form encoding: a space becomes "+".
     */
    public static String encode(String value)
    {
        return encode(value, false);
    }

    /**
     * With encodeSpacesAsPercent a space becomes "%20", as a URL path needs.
     */
    public static String encode(String value, boolean encodeSpacesAsPercent)
    {
        if (value == null)
        {
            return null;
        }
        String encoded = URLEncoder.encode(value, StandardCharsets.UTF_8);
        return encodeSpacesAsPercent ? encoded.replace("+", "%20") : encoded;
    }
}
