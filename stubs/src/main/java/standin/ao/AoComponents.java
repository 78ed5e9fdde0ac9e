// Stand-in for the host's Active Objects: the list of its working implementations, written from this project's calls.
package standin.ao;

import java.util.List;

/**
 * The Active Objects area's implementations. H2ActiveObjects needs its database URL: the start
 * creates it with H2ActiveObjects.forHome(home) (or inMemory(name) for tests) and registers the
 * instance, rather than letting the container construct it.
 */
public final class AoComponents
{
    public static final List<Class<?>> IMPLEMENTATIONS = List.of(H2ActiveObjects.class);

    private AoComponents()
    {
    }
}
