// Stand-in for the host program that loads and serves the plug-in, written from this project's calls.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import standin.ao.H2ActiveObjects;
import standin.core.CoreSettings;
import standin.host.HostServer;
import standin.host.PluginContainer;

/**
 * The stand-in host: loads the data file, opens the plug-in's database under the host home, starts
 * the host's components and the plug-in from its descriptor on the classpath, and serves them on
 * 127.0.0.1 under /jira (the host's base URL becomes that address). Settings are system properties:
 * <ul>
 * <li>{@value #DATA_FILE} the JSON data file (default: the sample data on the classpath)</li>
 * <li>{@value #HOME} the host home folder (default {@value #DEFAULT_HOME})</li>
 * <li>{@value #PORT} the port (default {@value #DEFAULT_PORT})</li>
 * </ul>
 */
public final class StandInHost
{
    public static final String DATA_FILE = "standin.data";

    public static final String HOME = "standin.home";

    public static final String PORT = "standin.port";

    public static final String DEFAULT_HOME = "target/standin-home";

    public static final int DEFAULT_PORT = 2990;

    private static final Logger LOG = Logger.getLogger(StandInHost.class.getName());

    private static PluginContainer testContainer;

    private StandInHost()
    {
    }

    public static void main(String[] arguments) throws Exception
    {
        Path home = Path.of(System.getProperty(HOME, DEFAULT_HOME));
        PluginContainer container = PluginContainer.start(new CoreSettings(dataFile(), home), H2ActiveObjects.forHome(home));
        HostServer server = HostServer.start(container, Integer.parseInt(System.getProperty(PORT, String.valueOf(DEFAULT_PORT))));
        container.getStore().setBaseUrl(server.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(() ->
        {
            try
            {
                server.stop();
            }
            catch (Exception e)
            {
                LOG.warning("Stopping the server failed: " + e);
            }
            container.close();
        }));
        LOG.info("Stand-in host serving " + container.getPlugin().getName() + " at " + container.getStore().getBaseUrl());
        server.join();
    }

    /**
     * The host for tests, without HTTP: started once per JVM on the data file of the system
     * property {@value #DATA_FILE} (default: the sample data), with a home folder in the temporary
     * folder and a database in memory. A test signs a user in with
     * {@link PluginContainer#signIn(String, String)} and takes the plug-in's wired components with
     * {@link PluginContainer#getComponent(Class)}; {@link HostServer#start(PluginContainer, int)}
     * serves it.
     */
    public static synchronized PluginContainer forTests()
    {
        if (testContainer == null)
        {
            try
            {
                Path home = Files.createTempDirectory("standin-home");
                testContainer = PluginContainer.start(new CoreSettings(dataFile(), home), H2ActiveObjects.inMemory("standin-tests"));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return testContainer;
    }

    private static Path dataFile()
    {
        String dataFile = System.getProperty(DATA_FILE);
        return dataFile == null || dataFile.isBlank() ? null : Path.of(dataFile);
    }
}
