package com.landetra.testmanagement.util;

import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.security.InvalidParameterException;

// Wraps html content so that templates render it without escaping
public class HtmlContent {
    private String _content;

    /**
     * Null is rejected here, so getContent never returns null.
     */
    public HtmlContent(String content) {
        if(content == null) throw new InvalidParameterException("content");
        _content = content;
    }

    @HtmlSafe
    public String getContent() {
        return _content;
    }
}
