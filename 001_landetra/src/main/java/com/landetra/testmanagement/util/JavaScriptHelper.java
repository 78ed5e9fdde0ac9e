package com.landetra.testmanagement.util;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Turns values into text that a template can place into JavaScript code.
 */
public class JavaScriptHelper {

    /**
     * The JavaScript literal "true" or "false".
     */
    public static String toJavascript(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Escapes quotes, backslashes, slashes and control characters so that the text can stand
     * between single or double quotes of a JavaScript string. Null stays null.
     */
    public static String escapeForJavaScriptString(String text) {
        return StringEscapeUtils.escapeEcmaScript(text);
    }
}
