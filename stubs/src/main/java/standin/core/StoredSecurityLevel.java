// Stand-in for the host's stored issue security level, written from this project's calls.
package standin.core;

public class StoredSecurityLevel
{
    private Long id;

    private String name;

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
