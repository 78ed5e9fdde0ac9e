// Stand-in for the host's template renderer, written from this project's calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Renders a Velocity template from the classpath into a writer. The host adds its own values to
 * each context (the current user's i18n helper as $i18n). A missing template is an error.
 */
public interface TemplateRenderer
{
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;

    void render(String templateName, Writer writer) throws IOException;
}
