// Stand-in for the host's Active Objects query, written from this project's calls.
package net.java.ao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A select query: the selected columns, the where text with its values, aliases, joins, order,
 * grouping and paging. The where, join, order and group texts are SQL as the caller writes them.
 */
public class Query
{
    public enum QueryType
    {
        SELECT
    }

    private final QueryType type;
    private final String fields;
    private boolean distinct;
    private Class<? extends RawEntity<?>> table;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new LinkedHashMap<>();
    private final Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    private String orderClause;
    private String groupClause;
    private int limit = -1;
    private int offset = -1;

    /**
     * @param fields the selected columns separated by commas; null or "*" selects every column
     */
    public Query(QueryType type, String fields)
    {
        this.type = type;
        this.fields = fields;
    }

    public static Query select()
    {
        return new Query(QueryType.SELECT, null);
    }

    public static Query select(String fields)
    {
        return new Query(QueryType.SELECT, fields);
    }

    public Query distinct()
    {
        distinct = true;
        return this;
    }

    public Query from(Class<? extends RawEntity<?>> table)
    {
        this.table = table;
        return this;
    }

    public Query where(String clause, Object... params)
    {
        whereClause = clause;
        whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias)
    {
        aliases.put(table, alias);
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join, String on)
    {
        joins.put(join, on);
        return this;
    }

    public Query order(String clause)
    {
        orderClause = clause;
        return this;
    }

    public Query group(String clause)
    {
        groupClause = clause;
        return this;
    }

    public Query limit(int limit)
    {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset)
    {
        this.offset = offset;
        return this;
    }

    public QueryType getType()
    {
        return type;
    }

    public String getFields()
    {
        return fields;
    }

    public boolean isDistinct()
    {
        return distinct;
    }

    public Class<? extends RawEntity<?>> getTable()
    {
        return table;
    }

    public String getWhereClause()
    {
        return whereClause;
    }

    public Object[] getWhereParams()
    {
        return whereParams.clone();
    }

    public String getAlias(Class<? extends RawEntity<?>> table)
    {
        return aliases.get(table);
    }

    /**
     * The joined entity types with their ON texts, in the order joined.
     */
    public Map<Class<? extends RawEntity<?>>, String> getJoins()
    {
        return Collections.unmodifiableMap(joins);
    }

    public String getOrderClause()
    {
        return orderClause;
    }

    public String getGroupClause()
    {
        return groupClause;
    }

    /**
     * @return the row limit, or -1 when none is set
     */
    public int getLimit()
    {
        return limit;
    }

    /**
     * @return the rows skipped, or -1 when none is set
     */
    public int getOffset()
    {
        return offset;
    }
}
