/*
 * Drives the admin e-mail template page over HTTP against one server started for the whole class,
 * with every request sent as admin through Basic authentication. Operations are picked by the op
 * query parameter: save and reset are JSON POST bodies, while the page, load and loadInfo are
 * GETs. The container and server are static and shared by both tests, and stopServer resets the
 * template type the save test writes before shutting the server down.
 */
package com.landetra.testmanagement.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.objects.emailtemplate.EmailTemplateType;
import com.landetra.testmanagement.model.service.EmailTemplateService;

import standin.StandInHost;
import standin.host.HostServer;
import standin.host.PluginContainer;

/**
 * The e-mail templates admin page through the host: it loads, saves and resets a type's template
 * and shows the type's help; a saved text equal to the default is kept as no template.
 */
class AdminEmailTemplateServletTest
{
    private static final String PAGE = "/plugins/servlet/com.landetra.jira.plugins.testmanagement/adminemailtemplate";

    private static PluginContainer container;

    private static HostServer server;

    @BeforeAll
    static void startServer() throws Exception
    {
        container = StandInHost.forTests();
        // Port 0 is passed, and request builds its URL from getBaseUrl rather than from a fixed
        // port.
        server = HostServer.start(container, 0);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        // Clears the template type that the save test writes as templateType 2, as the service
        // check at the end of that test confirms.
        container.getComponent(EmailTemplateService.class).resetTemplate(EmailTemplateType.SINGLE_ASSIGNMENT_NOTIFICATION);
        server.stop();
    }

    @Test
    void templatesAreLoadedSavedAndReset() throws Exception
    {
        // The expected default is read from the classpath resource at the type's default path, as
        // UTF-8.
        String defaultText = IOUtils.toString(getClass().getResourceAsStream(EmailTemplateType.SINGLE_ASSIGNMENT_NOTIFICATION.getDefaultTextPath()), StandardCharsets.UTF_8);

        JSONObject saved = new JSONObject(post("save", "{\"templateType\":2,\"text\":\"<xsl:stylesheet/>\"}"));
        assertEquals("<xsl:stylesheet/>", saved.getString("text"));
        JSONObject loaded = new JSONObject(get("?op=load&templateType=2").body());
        assertEquals(2, loaded.getInt("type"));
        assertEquals("<xsl:stylesheet/>", loaded.getString("text"));
        // Load returns the type number, the stored text and the type's default text together.
        assertEquals(defaultText, loaded.getString("defaultText"));

        // The default with CRLF line endings and a trailing space is still treated as equal to the
        // default. The reply's text is empty, meaning no template is kept, so the comparison
        // ignores those differences.
        JSONObject sameAsDefault = new JSONObject(post("save", new JSONObject().put("templateType", 2).put("text", defaultText.replace("\n", "\r\n") + " ").toString()));
        assertEquals("", sameAsDefault.getString("text"));
        post("save", "{\"templateType\":2,\"text\":\"custom\"}");
        // Reset answers with an empty text, and the service afterwards holds an empty template for
        // the type.
        assertEquals("", new JSONObject(post("reset", "{\"templateType\":2}")).getString("text"));
        assertEquals("", container.getComponent(EmailTemplateService.class).getTemplate(EmailTemplateType.SINGLE_ASSIGNMENT_NOTIFICATION).getText());
    }

    @Test
    void pageAndHelpShowTheTypes() throws Exception
    {
        I18nHelper i18n = container.getComponent(I18nHelper.class);

        String page = get("").body();
        // The page shows one type's translated name and another type's translated title, both
        // resolved through the same I18nHelper.
        assertTrue(page.contains(i18n.getText(EmailTemplateType.ASSIGNMENT_NOTIFICATION.getI18nName()))
                && page.contains(i18n.getText(EmailTemplateType.SINGLE_ASSIGNMENT_NOTIFICATION.getI18nTitle())), page);
        String help = get("?op=loadInfo&templateType=1").body();
        assertTrue(help.contains(i18n.getText("com.landetra.testmanagement.email.template.info.element.plan_name")), help);
        // Sent without the get helper, because that helper asserts status 200 and an unknown op
        // must give 400.
        assertEquals(400, HttpClient.newHttpClient().send(request("?op=unknown").GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    private static HttpResponse<String> get(String query) throws Exception
    {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request(query).GET().build(), HttpResponse.BodyHandlers.ofString());
        // The body is the assertion message, so a failing status shows the server's reply.
        assertEquals(200, response.statusCode(), response.body());
        return response;
    }

    private static String post(String operation, String body) throws Exception
    {
        HttpResponse<String> response = HttpClient.newHttpClient().send(request("?op=" + operation).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static HttpRequest.Builder request(String query)
    {
        // Every request carries the Basic credentials itself, so no test relies on a session from
        // an earlier request.
        String credentials = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
        return HttpRequest.newBuilder(URI.create(server.getBaseUrl() + PAGE + query)).header("Authorization", "Basic " + credentials);
    }
}
