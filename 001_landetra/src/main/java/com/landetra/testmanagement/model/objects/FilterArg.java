/*
 * Selects issues either by a saved filter id or by a JQL statement; each constructor sets one of
 * them and leaves the other unset.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.InvalidParameterException;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterArg {
    public final long filterId;
    public final String jqlStatement;
    public long folderIdChildrenRequired;
    /**
     * A filterId counts as set only when it is greater than this value.
     */
    public static final long INVALID_ID = -1;

    public FilterArg(long filterId) {
        this.filterId = filterId;
        this.jqlStatement = null;
        this.folderIdChildrenRequired = 0;
    }

    public FilterArg(String jqlStatement) {
        if (jqlStatement == null) {
            throw new InvalidParameterException("jqlStatement");
        }
        this.filterId = INVALID_ID;
        this.jqlStatement = jqlStatement;
        this.folderIdChildrenRequired = 0;
    }

    /**
     * Returns false for null; for example, FilterArg(5) counts as set and FilterArg(-1) does not.
     */
    public static boolean isFilterSet(FilterArg arg) {
        return arg != null && (arg.filterId > INVALID_ID || arg.jqlStatement != null);
    }

    public static boolean hasJql(FilterArg arg) {
        return arg != null && arg.jqlStatement != null;
    }
}
