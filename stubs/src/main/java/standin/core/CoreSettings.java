// Stand-in for the host's core settings (data file and home folder), written from this project's calls.
package standin.core;

import java.nio.file.Path;

/**
 * The settings of the host's core: the JSON data file that fills the store (null: the sample data
 * that ships with the stand-in) and the host's home folder.
 */
public class CoreSettings
{
    private final Path dataFile;

    private final Path homeFolder;

    public CoreSettings(Path dataFile, Path homeFolder)
    {
        this.dataFile = dataFile;
        this.homeFolder = homeFolder;
    }

    /** The data file, or null for the sample data. */
    public Path getDataFile()
    {
        return dataFile;
    }

    public Path getHomeFolder()
    {
        return homeFolder;
    }

    /** The store filled from the data file (or the sample data). */
    public HostStore loadStore()
    {
        return dataFile == null ? HostStore.loadSample() : HostStore.load(dataFile);
    }
}
