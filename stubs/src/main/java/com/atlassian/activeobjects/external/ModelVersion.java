// Stand-in for the host's Active Objects model version, written from this project's calls.
package com.atlassian.activeobjects.external;

/**
 * The version number of a plug-in's data model; upgrade tasks run in this order.
 */
public final class ModelVersion implements Comparable<ModelVersion>
{
    private final int version;

    private ModelVersion(int version)
    {
        this.version = version;
    }

    /**
     * @param version a whole number; null or blank means version 0, the model before any upgrade task
     */
    public static ModelVersion valueOf(String version)
    {
        return new ModelVersion(version == null || version.isBlank() ? 0 : Integer.parseInt(version.trim()));
    }

    @Override
    public int compareTo(ModelVersion other)
    {
        return Integer.compare(version, other.version);
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ModelVersion && ((ModelVersion) other).version == version;
    }

    @Override
    public int hashCode()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return Integer.toString(version);
    }
}
