// Stand-in for the host's home folder, written from this project's calls.
package standin.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import com.atlassian.jira.config.util.JiraHome;

/** The host's home folder from the core settings; made when missing. */
public class HostHome implements JiraHome
{
    private final File home;

    public HostHome(CoreSettings settings)
    {
        try
        {
            this.home = Files.createDirectories(settings.getHomeFolder()).toAbsolutePath().toFile();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("Cannot make the host's home folder " + settings.getHomeFolder(), e);
        }
    }

    @Override
    public File getHome()
    {
        return home;
    }
}
