// Stand-in for the host's shared-access trusted request, on java.net.http, written from this project's calls.
package standin.platform;

import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.TrustedRequest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request with its method, body and headers, sent by execute; the answer's body comes back
 * when its status is 2xx. The stand-in host's trust token is the header TRUSTED_USER_HEADER with
 * the user's name, sent only to the host that addTrustedTokenAuthentication named.
 */
public final class HttpTrustedRequest implements TrustedRequest
{
    /** The header that names the user the request acts for. */
    public static final String TRUSTED_USER_HEADER = "X-Trusted-User";

    private static final Duration TIMEOUT = Duration.ofMinutes(2);

    private final HttpClient client;

    private final Request.MethodType methodType;

    private final URI uri;

    private final Map<String, String> headers = new LinkedHashMap<>();

    private String requestBody;

    HttpTrustedRequest(HttpClient client, Request.MethodType methodType, String url)
    {
        this.client = client;
        this.methodType = methodType;
        this.uri = URI.create(url);
    }

    @Override
    public void addTrustedTokenAuthentication(String host, String username)
    {
        if (host != null && host.equalsIgnoreCase(uri.getHost()))
        {
            headers.put(TRUSTED_USER_HEADER, username);
        }
    }

    @Override
    public void setRequestBody(String requestBody)
    {
        this.requestBody = requestBody;
    }

    @Override
    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    @Override
    public String execute() throws ResponseException
    {
        HttpRequest.BodyPublisher body = requestBody == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8);
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(TIMEOUT).method(methodType.name(), body);
        headers.forEach(builder::header);
        HttpResponse<String> response;
        try
        {
            response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new ResponseException(methodType + " " + uri + " failed: " + e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new ResponseException(methodType + " " + uri + " was interrupted.", e);
        }
        if (response.statusCode() / 100 != 2)
        {
            throw new ResponseException(methodType + " " + uri + " answered with status " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }
}
