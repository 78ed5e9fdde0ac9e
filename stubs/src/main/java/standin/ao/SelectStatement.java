// Stand-in for the host's Active Objects: a query compiled to SQL, written from this project's calls.
package standin.ao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * The SQL of a Query with its values:
 * SELECT [DISTINCT] columns FROM table [alias] [JOIN table [alias] ON ...] [WHERE ...] [GROUP BY ...]
 * [ORDER BY ...] [OFFSET ? ROWS] [FETCH FIRST ? ROWS ONLY]. The where, join, group and order texts are
 * the caller's own; their values and the paging numbers are bound as parameters. A selected column
 * that is a plain name is qualified with the alias (or the table) of the queried entity, so that it
 * stays unambiguous beside a joined table.
 */
final class SelectStatement
{
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    /**
     * Words that H2 reads as its own value functions even when NON_KEYWORDS names them (USER is
     * CURRENT_USER). Where a table of the query has a column of that name, the bare word in the
     * caller's text is that column, so it is passed to H2 quoted.
     */
    private static final Set<String> VALUE_FUNCTION_WORDS = Set.of("USER", "CURRENT_USER", "SESSION_USER",
            "SYSTEM_USER", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "LOCALTIME", "LOCALTIMESTAMP",
            "CURRENT_SCHEMA", "CURRENT_CATALOG", "CURRENT_PATH", "CURRENT_ROLE");

    private final String sql;
    private final List<Object> parameters;

    private SelectStatement(String sql, List<Object> parameters)
    {
        this.sql = sql;
        this.parameters = parameters;
    }

    String getSql()
    {
        return sql;
    }

    List<Object> getParameters()
    {
        return parameters;
    }

    /**
     * @param table the table of the entity type the caller asked for, used unless the query names
     *              another with from
     */
    static SelectStatement of(H2ActiveObjects activeObjects, EntityTable table, Query query)
    {
        EntityTable fromTable = query.getTable() != null ? activeObjects.table(query.getTable()) : table;
        List<EntityTable> tables = new ArrayList<>();
        tables.add(fromTable);
        for (Class<? extends RawEntity<?>> joined : query.getJoins().keySet())
        {
            tables.add(activeObjects.table(joined));
        }
        Set<String> columnNames = new HashSet<>();
        for (EntityTable involved : tables)
        {
            columnNames.add(EntityTable.ID);
            involved.getColumns().forEach(column -> columnNames.add(column.getName()));
        }

        String fromAlias = alias(query, fromTable);
        String qualifier = fromAlias != null ? fromAlias : EntityTable.quote(fromTable.getName());
        StringBuilder sql = new StringBuilder("SELECT ");
        if (query.isDistinct())
        {
            sql.append("DISTINCT ");
        }
        sql.append(selectList(query.getFields(), qualifier));
        sql.append(" FROM ").append(EntityTable.quote(fromTable.getName()));
        if (fromAlias != null)
        {
            sql.append(' ').append(fromAlias);
        }
        for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins().entrySet())
        {
            EntityTable joinedTable = activeObjects.table(join.getKey());
            sql.append(" JOIN ").append(EntityTable.quote(joinedTable.getName()));
            String joinedAlias = alias(query, joinedTable);
            if (joinedAlias != null)
            {
                sql.append(' ').append(joinedAlias);
            }
            if (join.getValue() != null)
            {
                sql.append(" ON ").append(callerText(join.getValue(), columnNames));
            }
        }
        List<Object> parameters = new ArrayList<>();
        if (query.getWhereClause() != null && !query.getWhereClause().isBlank())
        {
            sql.append(" WHERE ").append(callerText(query.getWhereClause(), columnNames));
            parameters.addAll(Arrays.asList(query.getWhereParams()));
        }
        if (query.getGroupClause() != null && !query.getGroupClause().isBlank())
        {
            sql.append(" GROUP BY ").append(callerText(query.getGroupClause(), columnNames));
        }
        if (query.getOrderClause() != null && !query.getOrderClause().isBlank())
        {
            sql.append(" ORDER BY ").append(callerText(query.getOrderClause(), columnNames));
        }
        if (query.getOffset() > 0)
        {
            sql.append(" OFFSET ? ROWS");
            parameters.add(query.getOffset());
        }
        if (query.getLimit() >= 0)
        {
            sql.append(" FETCH FIRST ? ROWS ONLY");
            parameters.add(query.getLimit());
        }
        return new SelectStatement(sql.toString(), parameters);
    }

    /**
     * The statement that counts the rows of this one.
     */
    SelectStatement toCount()
    {
        return new SelectStatement("SELECT COUNT(*) FROM (" + sql + ") COUNTED_ROWS", parameters);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String alias(Query query, EntityTable table)
    {
        return query.getAlias((Class) table.getType());
    }

    private static String selectList(String fields, String qualifier)
    {
        if (fields == null || fields.isBlank() || fields.trim().equals("*"))
        {
            return qualifier + ".*";
        }
        StringBuilder list = new StringBuilder();
        for (String field : fields.split(","))
        {
            String trimmed = field.trim();
            if (trimmed.isEmpty())
            {
                continue;
            }
            if (list.length() > 0)
            {
                list.append(", ");
            }
            list.append(PLAIN_NAME.matcher(trimmed).matches() ? qualifier + "." + trimmed : trimmed);
        }
        return list.toString();
    }

    /**
     * The caller's SQL text as written, except that a bare word which H2 would read as one of its
     * value functions, and which is a column of the query's tables, is quoted.
     */
    static String callerText(String text, Set<String> columnNames)
    {
        StringBuilder result = new StringBuilder(text.length() + 8);
        int length = text.length();
        int index = 0;
        while (index < length)
        {
            char character = text.charAt(index);
            if (character == '\'' || character == '"')
            {
                int end = text.indexOf(character, index + 1);
                end = end < 0 ? length : end + 1;
                result.append(text, index, end);
                index = end;
            }
            else if (Character.isLetter(character) || character == '_')
            {
                int end = index + 1;
                while (end < length && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
                {
                    end++;
                }
                String word = text.substring(index, end);
                String upper = word.toUpperCase(Locale.ROOT);
                boolean qualified = index > 0 && text.charAt(index - 1) == '.';
                if (!qualified && VALUE_FUNCTION_WORDS.contains(upper) && columnNames.contains(upper)
                        && !followedByParenthesis(text, end))
                {
                    result.append(EntityTable.quote(upper));
                }
                else
                {
                    result.append(word);
                }
                index = end;
            }
            else
            {
                result.append(character);
                index++;
            }
        }
        return result.toString();
    }

    private static boolean followedByParenthesis(String text, int index)
    {
        while (index < text.length() && Character.isWhitespace(text.charAt(index)))
        {
            index++;
        }
        return index < text.length() && text.charAt(index) == '(';
    }
}
