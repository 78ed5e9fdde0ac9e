// Stand-in for the host's web layer (Jetty and Jersey under /jira), written from this project's calls.
package standin.host;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.internal.inject.Providers;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.w3c.dom.Element;

/**
 * Serves the running host on 127.0.0.1 under the context path /jira: the plug-in's REST modules
 * (Jersey, at /rest/PATH/VERSION/..., resources created by the container's injection, JSON through
 * Jackson with the JAXB annotations, multipart file parts), its servlets (at
 * /plugins/servlet/URL-PATTERN) and the host's own pages, each request signed in by HTTP Basic.
 */
public final class HostServer
{
    public static final String CONTEXT_PATH = "/jira";

    /**
     * Jersey warns of every resource registered as an instance that it is no provider; the
     * resources are served all the same. Held here so that the level stays set.
     */
    private static final Logger JERSEY_PROVIDERS = Logger.getLogger(Providers.class.getName());

    static
    {
        JERSEY_PROVIDERS.setLevel(Level.SEVERE);
    }

    private final Server server;

    private HostServer(Server server)
    {
        this.server = server;
    }

    /**
     * Starts serving the container's plug-in on the port (0: a free one).
     */
    public static HostServer start(PluginContainer container, int port) throws Exception
    {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath(CONTEXT_PATH);
        context.addFilter(new FilterHolder(new SignInFilter(container)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Element rest : container.getDescriptor().getModules("rest"))
        {
            ResourceConfig application = application();
            for (String packageName : PluginDescriptor.texts(rest, "package"))
            {
                container.findResources(packageName).forEach(resource -> application.register(container.createModule(resource)));
            }
            context.addServlet(new ServletHolder(rest.getAttribute("key"), new ServletContainer(application)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element servlet : container.getDescriptor().getModules("servlet"))
        {
            ServletHolder holder = new ServletHolder(servlet.getAttribute("key"), (Servlet) container.createModule(servlet.getAttribute("class")));
            for (String urlPattern : PluginDescriptor.texts(servlet, "url-pattern"))
            {
                context.addServlet(holder, "/plugins/servlet" + urlPattern);
            }
        }
        context.addServlet(new ServletHolder("host-pages", new ServletContainer(application().register(new HostPages(container)))), "/*");
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
        return new HostServer(server);
    }

    private static ResourceConfig application()
    {
        return new ResourceConfig().register(JacksonFeature.class).register(MultiPartFeature.class).register(new MultipartFormParamProvider.Binder());
    }

    /** The port it serves on. */
    public int getPort()
    {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The address it serves the host at, e.g. http://127.0.0.1:2990/jira. */
    public String getBaseUrl()
    {
        return "http://127.0.0.1:" + getPort() + CONTEXT_PATH;
    }

    /** Waits until the server stops. */
    public void join() throws InterruptedException
    {
        server.join();
    }

    public void stop() throws Exception
    {
        server.stop();
    }
}
