// Stand-in for the host's template renderer, on Apache Velocity 1.7, written from this project's calls.
package standin.platform;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.JdkLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders the Velocity templates found on the classpath (by path, with or without a leading "/")
 * in UTF-8. Each context gets the current user's i18n helper (in the user's locale) as $i18n, then
 * the caller's values. A missing template or a template error is thrown as Velocity's exception.
 */
public class VelocityTemplateRenderer implements TemplateRenderer
{
    /** The context name of the current user's i18n helper. */
    public static final String I18N = "i18n";

    private final JiraAuthenticationContext authenticationContext;

    private final LocaleManager localeManager;

    private final I18nHelper.BeanFactory i18nFactory;

    private final VelocityEngine engine;

    public VelocityTemplateRenderer(JiraAuthenticationContext authenticationContext, LocaleManager localeManager,
            I18nHelper.BeanFactory i18nFactory)
    {
        this.authenticationContext = authenticationContext;
        this.localeManager = localeManager;
        this.i18nFactory = i18nFactory;
        engine = new VelocityEngine();
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty("classpath.resource.loader.cache", "true");
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, JdkLogChute.class.getName());
        engine.setProperty(RuntimeConstants.VM_LIBRARY, "");
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException
    {
        VelocityContext velocityContext = new VelocityContext();
        velocityContext.put(I18N, i18nFactory.getInstance(localeManager.getLocaleFor(authenticationContext.getLoggedInUser())));
        if (context != null)
        {
            for (Map.Entry<String, Object> entry : context.entrySet())
            {
                velocityContext.put(entry.getKey(), entry.getValue());
            }
        }
        Template template = engine.getTemplate(templatePath(templateName), "UTF-8");
        template.merge(velocityContext, writer);
        writer.flush();
    }

    @Override
    public void render(String templateName, Writer writer) throws IOException
    {
        render(templateName, null, writer);
    }

    private static String templatePath(String templateName)
    {
        String path = templateName;
        while (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        return path;
    }
}
