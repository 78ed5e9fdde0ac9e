// Stand-in for the host's shared-access application properties, written from this project's calls.
package standin.core;

import com.atlassian.sal.api.ApplicationProperties;

public class HostSalApplicationProperties implements ApplicationProperties
{
    private final HostStore store;

    public HostSalApplicationProperties(HostStore store)
    {
        this.store = store;
    }

    @Override
    public String getBaseUrl()
    {
        return store.getBaseUrl();
    }

    @Override
    public String getDisplayName()
    {
        return store.getDisplayName();
    }
}
