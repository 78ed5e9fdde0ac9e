/*
 * Treats null and whitespace-only strings alike as empty, so "  " counts as empty.
 */
package com.landetra.testmanagement.importer.junit.importutil;

public final class Helper
{
    private Helper()
    {
    }

    public static boolean nullOrEmpty(String str)
    {
        return str == null || str.trim().isEmpty();
    }
}
