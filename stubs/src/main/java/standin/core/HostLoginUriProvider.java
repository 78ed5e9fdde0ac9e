// Stand-in for the host's login address provider, written from this project's calls.
package standin.core;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;

/** The host's login page under the base URL, with the address to return to after signing in. */
public class HostLoginUriProvider implements LoginUriProvider
{
    private final ApplicationProperties applicationProperties;

    public HostLoginUriProvider(ApplicationProperties applicationProperties)
    {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public URI getLoginUri(URI returnUri)
    {
        String destination = returnUri == null ? "" : "?destination=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8);
        return URI.create(applicationProperties.getBaseUrl() + "/login" + destination);
    }
}
