// Stand-in for the host's sign-in (HTTP Basic against the data file's users), written from this project's calls.
package standin.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Signs each request's user in for the request: HTTP Basic credentials that match an active user
 * of the data file make that user the signed-in user (and the request's remote user); a request
 * without credentials is anonymous; wrong credentials answer 401.
 */
public final class SignInFilter implements Filter
{
    private static final String BASIC = "Basic ";

    private final PluginContainer container;

    public SignInFilter(PluginContainer container)
    {
        this.container = container;
    }

    @Override
    public void init(FilterConfig filterConfig)
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String authorization = httpRequest.getHeader("Authorization");
        ApplicationUser user = null;
        if (authorization != null)
        {
            String credentials = decode(authorization);
            int colon = credentials == null ? -1 : credentials.indexOf(':');
            user = colon < 0 ? null : container.signIn(credentials.substring(0, colon), credentials.substring(colon + 1));
            if (user == null)
            {
                HttpServletResponse httpResponse = (HttpServletResponse) response;
                httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in host\"");
                httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
        }
        else
        {
            container.signOut();
        }
        String remoteUser = user == null ? null : user.getName();
        try
        {
            chain.doFilter(new HttpServletRequestWrapper(httpRequest)
            {
                @Override
                public String getRemoteUser()
                {
                    return remoteUser;
                }
            }, response);
        }
        finally
        {
            container.signOut();
        }
    }

    /** The "name:password" of Basic credentials, or null when the header holds none. */
    private static String decode(String authorization)
    {
        if (!authorization.regionMatches(true, 0, BASIC, 0, BASIC.length()))
        {
            return null;
        }
        try
        {
            return new String(Base64.getDecoder().decode(authorization.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    @Override
    public void destroy()
    {
    }
}
