/*
 * Starts the host built by StandInHost.forTests() once for the whole class, serves it on a port
 * the system picks, and checks over HTTP that the plug-in was loaded and that its REST resources,
 * servlets and search answer. The tests share the static container and server, so startHost must
 * run before any test and stopServer after all of them. Every request goes through get, which
 * sends Basic credentials whose password equals the user name. Expected texts are read from the
 * container's own I18nHelper and plug-in descriptor, so the checks follow the bundled messages and
 * version rather than fixed wording.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.util.I18nHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landetra.testmanagement.model.service.LicenseValidator;

import standin.host.HostServer;
import standin.host.PluginContainer;

/**
 * The stand-in host on the sample data, served on a free port: the plug-in is loaded and wired,
 * and its REST resources and servlets answer with its licence error, since no licence is installed.
 */
class StandInHostTest
{
    /**
     * Base path of the plug-in's resources; versioned paths such as "1.0/plans/DEMO" are appended
     * to it.
     */
    private static final String REST = "/rest/com.landetra.jira.plugins.testmanagement/";

    private static final ObjectMapper JSON = new ObjectMapper();

    private static PluginContainer container;

    private static HostServer server;

    @BeforeAll
    static void startHost() throws Exception
    {
        container = StandInHost.forTests();
        // Port 0 lets the system choose a free port, which get reads back through
        // server.getPort().
        server = HostServer.start(container, 0);
    }

    @AfterAll
    static void stopServer() throws Exception
    {
        server.stop();
    }

    @Test
    void startsOnTheSampleData() throws Exception
    {
        // Resolving the validator from the container shows that the plug-in's components were
        // wired.
        assertNotNull(container.getComponent(LicenseValidator.class));
        assertEquals(200, get("/", "admin").statusCode());
    }

    @Test
    void restResourceAnswersTheLicenceError() throws Exception
    {
        HttpResponse<String> response = get(REST + "1.0/plans/DEMO", "admin");
        String licenceError = container.getComponent(I18nHelper.class).getText("com.landetra.testmanagement.rest.error.license");
        assertEquals(403, response.statusCode());
        // The looked-up text must differ from its key, so that the body comparison below checks a
        // real message.
        assertNotEquals("com.landetra.testmanagement.rest.error.license", licenceError);
        assertEquals(licenceError, response.body());
    }

    @Test
    void pageServletRendersTheLicenceErrorPage() throws Exception
    {
        HttpResponse<String> response = get("/plugins/servlet/com.landetra.jira.plugins.testmanagement/definition", "tester");
        assertEquals(200, response.statusCode());
        // orElse("") makes a missing Content-Type header fail the assertion instead of throwing.
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(response.body().contains(container.getComponent(I18nHelper.class).getText("com.landetra.testmanagement.template.license.licenseerror.title")));
    }

    @Test
    void versionComesFromTheDescriptor() throws Exception
    {
        JsonNode version = JSON.readTree(get(REST + "1.0/version", "admin").body());
        assertEquals(container.getPlugin().getPluginInformation().getVersion(), version.get("version").asText());
    }

    @Test
    void licenceStatusIsThatNoLicenceIsInstalled() throws Exception
    {
        // The two API versions report the missing licence with different fields and words: "Not
        // Active" under 1.0 and "None" under 2.0.
        assertEquals("Not Active", JSON.readTree(get(REST + "1.0/licensestatus", "admin").body()).get("licenseStatus").asText());
        assertEquals("None", JSON.readTree(get(REST + "2.0/license", "admin").body()).get("status").asText());
    }

    @Test
    void searchFindsSampleIssuesByJql() throws Exception
    {
        // The percent-encoded JQL reads "project = DEMO AND summary ~ password"; two sample issues
        // match, and DEMO-2 comes first.
        JsonNode result = JSON.readTree(get("/rest/api/2/search?jql=project%20%3D%20DEMO%20AND%20summary%20~%20password", "admin").body());
        assertEquals(2, result.get("total").asInt());
        assertEquals("DEMO-2", result.get("issues").get(0).get("key").asText());
        assertEquals("Sign in with a wrong password", result.get("issues").get(0).get("fields").get("summary").asText());
    }

    /** GET with the user's sample-data password (the user's name). */
    private static HttpResponse<String> get(String path, String user) throws Exception
    {
        // For "admin" this encodes "admin:admin" for the Basic Authorization header.
        String credentials = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
        // The host's context path sits between the port and the requested path.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + HostServer.CONTEXT_PATH + path))
                .header("Authorization", "Basic " + credentials).GET().build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
