// Stand-in for the host's plug-in manager option type, written from this project's calls.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent. The stand-in host only ever answers with an absent one (see the
 * plug-in licence manager).
 */
public final class Option<T>
{
    private static final Option<Object> NONE = new Option<>();

    private Option()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none()
    {
        return (Option<T>) NONE;
    }

    public boolean isDefined()
    {
        return false;
    }

    /**
     * @throws NoSuchElementException as there is no value
     */
    public T get()
    {
        throw new NoSuchElementException("The option holds no value.");
    }
}
