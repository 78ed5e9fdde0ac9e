// Stand-in for the host's Active Objects service over an embedded H2 database, written from this project's calls.
package standin.ao;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Keeps the plug-in's entities in an H2 database: a table per entity interface with an
 * auto-increment ID primary key, created on migrate or on first use of the entity type, and
 * extended by the columns it lacks. Entities are proxies holding their row's values.
 */
public class H2ActiveObjects implements ActiveObjects, AutoCloseable
{
    /**
     * Settings added to every JDBC URL: the project's SQL names the columns GROUP, KEY and USER as
     * they are, which H2 accepts once they are not keywords. (A bare USER, which H2 still reads as
     * CURRENT_USER, is quoted by SelectStatement.)
     */
    static final String DATABASE_SETTINGS = ";NON_KEYWORDS=GROUP,KEY,USER";

    private static final int MAXIMUM_CONNECTIONS = 32;

    private final JdbcConnectionPool connectionPool;
    private final Map<Class<?>, EntityTable> tables = new ConcurrentHashMap<>();

    /**
     * @param jdbcUrl an H2 URL, e.g. jdbc:h2:/home/data/plugin or jdbc:h2:mem:test; the settings
     *                the project's SQL needs are added to it, and an in-memory database is kept open
     *                until close
     */
    public H2ActiveObjects(String jdbcUrl)
    {
        String url = jdbcUrl + DATABASE_SETTINGS;
        if (jdbcUrl.startsWith("jdbc:h2:mem:") && !jdbcUrl.toUpperCase(Locale.ROOT).contains("DB_CLOSE_DELAY"))
        {
            url += ";DB_CLOSE_DELAY=-1";
        }
        // The stub keeps its entities in its own embedded H2 pool, signed in as sa with no
        // password; Active Objects in a host application works in that host's database instead.
        connectionPool = JdbcConnectionPool.create(url, "sa", "");
        connectionPool.setMaxConnections(MAXIMUM_CONNECTIONS);
    }

    /**
     * Opens the database file data/plugin under the host home.
     */
    public static H2ActiveObjects forHome(Path home)
    {
        return new H2ActiveObjects("jdbc:h2:" + home.resolve("data").resolve("plugin").toAbsolutePath());
    }

    /**
     * Opens an in-memory database of the given name, kept until close.
     */
    public static H2ActiveObjects inMemory(String name)
    {
        return new H2ActiveObjects("jdbc:h2:mem:" + name);
    }

    @Override
    public void close()
    {
        if (connectionPool.getActiveConnections() == 0)
        {
            try (Connection connection = connectionPool.getConnection(); Statement statement = connection.createStatement())
            {
                statement.execute("SHUTDOWN");
            }
            catch (SQLException ignored)
            {
                // The database is already closed.
            }
        }
        connectionPool.dispose();
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities)
    {
        for (Class<? extends RawEntity<?>> entity : entities)
        {
            table(entity);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params)
    {
        EntityTable table = table(type);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (params != null)
        {
            for (DBParam param : params)
            {
                EntityColumn column = table.getColumn(param.getField());
                if (column == null)
                {
                    column = table.getColumn(EntityTable.toSqlName(param.getField()));
                }
                if (column == null)
                {
                    throw new IllegalArgumentException("No column " + param.getField() + " in " + table.getName());
                }
                columns.add(EntityTable.quote(column.getName()));
                values.add(column.toJava(param.getValue()));
            }
        }
        String sql = columns.isEmpty()
                ? "INSERT INTO " + EntityTable.quote(table.getName()) + " DEFAULT VALUES"
                : "INSERT INTO " + EntityTable.quote(table.getName()) + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        int id;
        try (Connection connection = connectionPool.getConnection();
                PreparedStatement statement = connection.prepareStatement(sql, new String[] {EntityTable.ID}))
        {
            bind(statement, values);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys())
            {
                keys.next();
                id = keys.getInt(1);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not create a row in " + table.getName(), e);
        }
        return getById(type, table, id);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key)
    {
        if (key == null)
        {
            return null;
        }
        return getById(type, table(type), ((Number) key).intValue());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type)
    {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query)
    {
        List<T> entities = new ArrayList<>();
        select(type, query, entities::add);
        @SuppressWarnings("unchecked")
        T[] array = (T[]) Array.newInstance(type, entities.size());
        return entities.toArray(array);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters)
    {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> int count(Class<T> type, Query query)
    {
        SelectStatement statement = SelectStatement.of(this, table(type), query).toCount();
        try (Connection connection = connectionPool.getConnection();
                PreparedStatement prepared = connection.prepareStatement(statement.getSql()))
        {
            bind(prepared, statement.getParameters());
            try (ResultSet resultSet = prepared.executeQuery())
            {
                resultSet.next();
                return resultSet.getInt(1);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not run " + statement.getSql(), e);
        }
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback)
    {
        // The entities streamed here are ordinary entity proxies whose setters and save work;
        // Active Objects hands the callback read-only entities.
        select(type, query, streamCallback::onRowRead);
    }

    @Override
    public void delete(RawEntity<?>... entities)
    {
        try (Connection connection = connectionPool.getConnection())
        {
            for (RawEntity<?> entity : entities)
            {
                EntityHandler handler = EntityHandler.of(entity);
                if (handler.getId() == null)
                {
                    throw new IllegalArgumentException("An entity without an ID cannot be deleted: " + entity);
                }
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM "
                        + EntityTable.quote(handler.getTable().getName()) + " WHERE " + EntityTable.quote(EntityTable.ID) + " = ?"))
                {
                    statement.setInt(1, handler.getId());
                    statement.executeUpdate();
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not delete entities", e);
        }
    }

    /**
     * The table of an entity type, created or extended in the database on first use.
     */
    EntityTable table(Class<?> type)
    {
        EntityTable table = tables.get(type);
        if (table == null)
        {
            synchronized (tables)
            {
                table = tables.get(type);
                if (table == null)
                {
                    table = new EntityTable(type);
                    createOrExtend(table);
                    tables.put(type, table);
                }
            }
        }
        return table;
    }

    Connection getConnection() throws SQLException
    {
        return connectionPool.getConnection();
    }

    /**
     * Writes the entity's changed values to its row.
     */
    void save(EntityHandler handler)
    {
        Map<String, Object> changes = handler.getChanges();
        if (changes.isEmpty())
        {
            return;
        }
        if (handler.getId() == null)
        {
            throw new IllegalStateException("An entity read without its ID cannot be saved: "
                    + handler.getTable().getType().getName());
        }
        List<String> assignments = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> change : changes.entrySet())
        {
            assignments.add(EntityTable.quote(change.getKey()) + " = ?");
            values.add(change.getValue());
        }
        values.add(handler.getId());
        String sql = "UPDATE " + EntityTable.quote(handler.getTable().getName()) + " SET " + String.join(", ", assignments)
                + " WHERE " + EntityTable.quote(EntityTable.ID) + " = ?";
        try (Connection connection = connectionPool.getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
        {
            bind(statement, values);
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not save " + handler.getTable().getName() + " " + handler.getId(), e);
        }
        handler.clearChanges();
    }

    /**
     * Reads every column of the entity's row into it, keeping the values it changed.
     */
    void load(EntityHandler handler)
    {
        EntityTable table = handler.getTable();
        try (Connection connection = connectionPool.getConnection();
                PreparedStatement statement = connection.prepareStatement(selectById(table)))
        {
            statement.setInt(1, handler.getId());
            try (ResultSet resultSet = statement.executeQuery())
            {
                if (resultSet.next())
                {
                    fill(handler, resultSet);
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not load " + table.getName() + " " + handler.getId(), e);
        }
        handler.setComplete();
    }

    private <T> T getById(Class<T> type, EntityTable table, int id)
    {
        try (Connection connection = connectionPool.getConnection();
                PreparedStatement statement = connection.prepareStatement(selectById(table)))
        {
            statement.setInt(1, id);
            try (ResultSet resultSet = statement.executeQuery())
            {
                if (!resultSet.next())
                {
                    return null;
                }
                EntityHandler handler = new EntityHandler(this, table);
                fill(handler, resultSet);
                handler.setComplete();
                return type.cast(newEntity(type, handler));
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read " + table.getName() + " " + id, e);
        }
    }

    private static String selectById(EntityTable table)
    {
        return "SELECT * FROM " + EntityTable.quote(table.getName()) + " WHERE " + EntityTable.quote(EntityTable.ID) + " = ?";
    }

    private <T> void select(Class<T> type, Query query, Consumer<T> consumer)
    {
        EntityTable table = table(type);
        SelectStatement statement = SelectStatement.of(this, table, query);
        try (Connection connection = connectionPool.getConnection();
                PreparedStatement prepared = connection.prepareStatement(statement.getSql()))
        {
            bind(prepared, statement.getParameters());
            try (ResultSet resultSet = prepared.executeQuery())
            {
                while (resultSet.next())
                {
                    EntityHandler handler = new EntityHandler(this, table);
                    fill(handler, resultSet);
                    consumer.accept(type.cast(newEntity(type, handler)));
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not run " + statement.getSql(), e);
        }
    }

    private static Object newEntity(Class<?> type, EntityHandler handler)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Puts the row's columns that belong to the entity's table into the entity.
     */
    private static void fill(EntityHandler handler, ResultSet resultSet) throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        EntityTable table = handler.getTable();
        for (int index = 1; index <= metaData.getColumnCount(); index++)
        {
            String label = metaData.getColumnLabel(index).toUpperCase(Locale.ROOT);
            if (label.equals(EntityTable.ID))
            {
                int id = resultSet.getInt(index);
                handler.setId(resultSet.wasNull() ? null : id);
                continue;
            }
            EntityColumn column = table.getColumn(label);
            if (column != null)
            {
                handler.putLoaded(column.getName(), column.read(resultSet, index));
            }
        }
    }

    private static void bind(PreparedStatement statement, List<Object> values) throws SQLException
    {
        for (int index = 0; index < values.size(); index++)
        {
            statement.setObject(index + 1, EntityColumn.toDatabase(values.get(index)));
        }
    }

    private void createOrExtend(EntityTable table)
    {
        try (Connection connection = connectionPool.getConnection(); Statement statement = connection.createStatement())
        {
            String tableName = EntityTable.quote(table.getName());
            Set<String> existing = existingColumns(connection, table.getName());
            if (existing.isEmpty())
            {
                // The table takes the entity's bare name, such as TREE_TYPE; Atlassian's Active
                // Objects puts an AO_ prefix and a hash of the plug-in key in front of each
                // plug-in table name.
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (")
                        .append(EntityTable.quote(EntityTable.ID)).append(" INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY");
                for (EntityColumn column : table.getColumns())
                {
                    sql.append(", ").append(EntityTable.quote(column.getName())).append(' ').append(column.getSqlType());
                }
                statement.execute(sql.append(')').toString());
            }
            else
            {
                for (EntityColumn column : table.getColumns())
                {
                    if (!existing.contains(column.getName()))
                    {
                        statement.execute("ALTER TABLE " + tableName + " ADD COLUMN IF NOT EXISTS "
                                + EntityTable.quote(column.getName()) + ' ' + column.getSqlType());
                    }
                }
            }
            for (EntityColumn column : table.getColumns())
            {
                if (column.isIndexed())
                {
                    statement.execute("CREATE INDEX IF NOT EXISTS " + EntityTable.quote("IX_" + table.getName() + "_" + column.getName())
                            + " ON " + tableName + " (" + EntityTable.quote(column.getName()) + ")");
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not create or extend the table " + table.getName(), e);
        }
    }

    private static Set<String> existingColumns(Connection connection, String tableName) throws SQLException
    {
        Set<String> columns = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND TABLE_NAME = ?"))
        {
            statement.setString(1, tableName);
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    columns.add(resultSet.getString(1));
                }
            }
        }
        return columns;
    }
}
