// Stand-in for the host's object utilities, written from this project's calls.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * True for a value that is not null and, where it is a text, collection, map or array, not empty.
     */
    public static boolean isNotEmpty(Object value)
    {
        if (value == null)
        {
            return false;
        }
        if (value instanceof CharSequence)
        {
            return ((CharSequence) value).length() > 0;
        }
        if (value instanceof Collection)
        {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map)
        {
            return !((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray())
        {
            return java.lang.reflect.Array.getLength(value) > 0;
        }
        return true;
    }
}
