// Stand-in for the host's Active Objects creation parameter, written from this project's calls.
package net.java.ao;

/**
 * A column value that create writes into the new row.
 */
public class DBParam
{
    private final String field;
    private final Object value;

    public DBParam(String field, Object value)
    {
        this.field = field;
        this.value = value;
    }

    public String getField()
    {
        return field;
    }

    public Object getValue()
    {
        return value;
    }
}
