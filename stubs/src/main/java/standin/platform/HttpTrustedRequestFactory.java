// Stand-in for the host's shared-access trusted request factory, on java.net.http, written from this project's calls.
package standin.platform;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * Creates real HTTP requests (java.net.http), all sent through one client.
 */
public class HttpTrustedRequestFactory implements TrustedRequestFactory
{
    private final HttpClient client;

    public HttpTrustedRequestFactory()
    {
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Override
    public TrustedRequest createTrustedRequest(Request.MethodType methodType, String url)
    {
        return new HttpTrustedRequest(client, methodType, url);
    }
}
