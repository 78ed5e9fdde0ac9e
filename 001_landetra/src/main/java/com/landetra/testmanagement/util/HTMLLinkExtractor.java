package com.landetra.testmanagement.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites anchor tags matched by regex. Each pattern is compiled once per instance and reused
 * across calls.
 */
public class HTMLLinkExtractor
{
    private final Pattern patternTag, patternHTTPLink, patternHTTPSLink, patternLinkTitle;

    private static final String HTML_A_TAG_PATTERN =
            "(?i)<a([^>]+)>(.+?)</a>";

    private static final String HTML_A_HREF_HTTP_TAG_PATTERN =
            "\\s*(?i)href\\s*=\\s*(\"/([^\"]*\")|'/[^']*'|([^'\">\\s]+))";

    private static final String HTML_A_HREF_HTTPS_TAG_PATTERN =
            "\\s*(?i)href\\s*=\\s*(\"http([^\"]*secure[^\"]*\")|'http[^']*secure[^']*')";

    private static final String HTML_A_HREF_TITLE_TAG_PATTERN =
            "\\s*title\\s*=\\s*(\"([^\"]*\")|'[^']*')";
    private final UrlHelper urlHelper;

    public HTMLLinkExtractor(UrlHelper urlHelper)
    {

        this.urlHelper= urlHelper;
        patternTag = Pattern.compile(HTML_A_TAG_PATTERN);
        patternHTTPLink = Pattern.compile(HTML_A_HREF_HTTP_TAG_PATTERN);
        patternHTTPSLink = Pattern.compile(HTML_A_HREF_HTTPS_TAG_PATTERN);
        patternLinkTitle = Pattern.compile(HTML_A_HREF_TITLE_TAG_PATTERN);
    }

    /**
     * Rewrites relative links to absolute ones and replaces link texts with the link titles
     *
     * @param html
     *            html content
     * @return String html
     */
    public String fixHTMLLinks(String html)
    {

        // The matcher scans the original input while the result is built separately, so
        // replacements never shift the positions being scanned.
        Matcher matcherTag = patternTag.matcher(html);
        StringBuffer result = new StringBuffer();
        //Check all occurance
        while (matcherTag.find())
        {

            String href = matcherTag.group(1); // href
            String linkText = matcherTag.group(2); // link text
            String newHref = href;
            String newLinkText = linkText;


            // All three attribute matchers run on the tag's attribute text (group 1), not on the
            // whole document.
            Matcher matcherLinkHTTP = patternHTTPLink.matcher(href);
            Matcher matcherLinkHTTPS = patternHTTPSLink.matcher(href);

            Matcher matcherLinkTitle = patternLinkTitle.matcher(href);

            String title=linkText;
            // If several title attributes match, the last one wins.
            while (matcherLinkTitle.find())
            {
                title=replaceInvalidChar(matcherLinkTitle.group(1));
            }

            //check only http link
            while (matcherLinkHTTP.find())
            {
                String linkComplete = replaceInvalidChar(matcherLinkHTTP.group(1));

                int secureIndex=linkComplete.indexOf("/secure");
                if (secureIndex < 0)
                {
                    continue;
                }
                String linkCut=linkComplete.substring(secureIndex,linkComplete.length());
                String newLink=new StringBuilder(linkCut).insert(0, this.urlHelper.getBaseUrl()).toString();

                // Only this tag's attribute text and link text are changed, not the whole document.
                newHref=newHref.replace(linkComplete,newLink);
                newLinkText=title;
            }

            //check only https link
            while (matcherLinkHTTPS.find())
            {

                newLinkText=title;
            }

            String tag=html.substring(matcherTag.start(), matcherTag.start(1)) + newHref
                    + html.substring(matcherTag.end(1), matcherTag.start(2)) + newLinkText
                    + html.substring(matcherTag.end(2), matcherTag.end());
            matcherTag.appendReplacement(result, Matcher.quoteReplacement(tag));
        }
        matcherTag.appendTail(result);
        return result.toString();
    }

    private String replaceInvalidChar(String link) {

        // replaceAll takes a regex, but quote characters have no special meaning there, so both
        // are removed literally.
        link=link.replaceAll("'","");
        link=link.replaceAll("\"","");

        return link;

    }
}
