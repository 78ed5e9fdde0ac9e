// Stand-in for the host's Active Objects upgrade runner, written from this project's calls.
package standin.ao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

/**
 * Runs a plug-in's upgrade tasks in model version order: each task newer than the stored model
 * version runs with the version before it, and the stored version then becomes the task's version.
 * The version is kept in the table MODEL_VERSION of the same database; a new database has version 0.
 */
public final class AoUpgrades
{
    private static final String VERSION_TABLE = "\"MODEL_VERSION\"";
    private static final String VERSION_COLUMN = "\"VERSION\"";

    private AoUpgrades()
    {
    }

    /**
     * @return the model version after the tasks that ran
     */
    public static ModelVersion run(H2ActiveObjects activeObjects, List<? extends ActiveObjectsUpgradeTask> upgradeTasks)
    {
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>(upgradeTasks);
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        ModelVersion current = readVersion(activeObjects);
        for (ActiveObjectsUpgradeTask task : tasks)
        {
            ModelVersion taskVersion = task.getModelVersion();
            if (taskVersion.compareTo(current) > 0)
            {
                task.upgrade(current, activeObjects);
                writeVersion(activeObjects, taskVersion);
                current = taskVersion;
            }
        }
        return current;
    }

    /**
     * @return the stored model version, 0 when none is stored
     */
    public static ModelVersion readVersion(H2ActiveObjects activeObjects)
    {
        try (Connection connection = activeObjects.getConnection(); Statement statement = connection.createStatement())
        {
            createTable(statement);
            try (ResultSet resultSet = statement.executeQuery("SELECT " + VERSION_COLUMN + " FROM " + VERSION_TABLE))
            {
                return ModelVersion.valueOf(resultSet.next() ? resultSet.getString(1) : null);
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not read the model version", e);
        }
    }

    private static void writeVersion(H2ActiveObjects activeObjects, ModelVersion version)
    {
        try (Connection connection = activeObjects.getConnection(); Statement statement = connection.createStatement())
        {
            createTable(statement);
            statement.executeUpdate("DELETE FROM " + VERSION_TABLE);
            try (PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO " + VERSION_TABLE + " (" + VERSION_COLUMN + ") VALUES (?)"))
            {
                insert.setString(1, version.toString());
                insert.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Could not store the model version " + version, e);
        }
    }

    private static void createTable(Statement statement) throws SQLException
    {
        statement.execute("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (" + VERSION_COLUMN + " CHARACTER VARYING(255))");
    }
}
