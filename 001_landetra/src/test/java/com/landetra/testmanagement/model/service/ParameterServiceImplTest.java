/*
 * Tests the parameter service, the plan value service, the parameter servlet and step conversion
 * on a single container built once in startHost. The signed-in admin, the DEMO project and any
 * data a test leaves behind are therefore shared by all tests, so each test creates its own test
 * issue through DefinitionTestFixture. define creates a parameter and then attaches it to a test
 * by id. planItem places a test in a fresh plan's tree, which gives plan values an item to belong
 * to.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.servlets.ServletHandlers;
import com.landetra.testmanagement.servlets.TestParameterServlet;
import com.landetra.testmanagement.util.ConverterHelper;
import com.landetra.testmanagement.util.ParameterIdentifierUtil;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The parameters of a test as the parameter servlet and resource define them, their values in a
 * test plan, and their identifiers resolved in the test's steps.
 */
class ParameterServiceImplTest
{
    private static PluginContainer container;

    private static ApplicationUser admin;

    private static Project project;

    private static ParameterService parameters;

    @BeforeAll
    static void startHost()
    {
        container = StandInHost.forTests();
        admin = container.signIn("admin", "admin");
        project = container.getComponent(ProjectManager.class).getProjectObjByKey("DEMO");
        parameters = container.getComponent(ParameterService.class);
    }

    @Test
    void parametersAreDefinedChangedAndDeleted()
    {
        MutableIssue test = createTest("Parameters job");
        Parameter browser = define(test, "Browser", "Firefox");
        Parameter user = define(test, "User", "alice");

        // The update changes key and value by parameter id. The listing keeps the creation order.
        parameters.updateParameter(user.getID(), "User name", "bob");
        assertEquals(List.of("Browser=Firefox", "User name=bob"), keysAndValues(parameters.getParameters(test.getId())));
        assertEquals(2, parameters.getParameterAmount(test));
        // Lookup by key ignores case and returns a parameter equal to the one defined.
        assertEquals(user, parameters.getParameterByKey(test, "USER NAME"));
        // The parameter's set, reached by the parameter's id, belongs to the test issue.
        assertEquals(test.getId().longValue(), parameters.getParamSet(browser.getID()).getTestIssueID());

        parameters.deleteParameter(browser.getID());
        assertEquals(List.of("User name=bob"), keysAndValues(parameters.getParameters(test, null)));
        // After deletion, both lookups by the deleted id return null.
        assertNull(parameters.getParameter(browser.getID()));
        assertNull(parameters.getParamSet(browser.getID()));
        // Deleting by test id removes every parameter left on that test.
        parameters.deleteParameters(test.getId());
        assertEquals(0, parameters.getParameterAmount(test));
    }

    @Test
    void keyClashesIgnoreCaseAndBlanksButNotTheParametersOwnKey()
    {
        MutableIssue test = createTest("Parameter keys");
        Parameter user = define(test, "User", "alice");

        // True means the key clashes: the key is trimmed and its case ignored. A null or 0 own id
        // excludes no parameter.
        assertTrue(parameters.checkKey(" user ", test, null));
        assertTrue(parameters.checkKey("USER", test, 0L));
        // Passing the parameter's own id excludes it, so a parameter may keep its own key. A key
        // on another test issue never clashes.
        assertFalse(parameters.checkKey("user", test, (long) user.getID()));
        assertFalse(parameters.checkKey("user", createTest("Other keys"), null));
    }

    @Test
    void parameterServletLeavesAParameterOfAnotherProjectAlone() throws Exception
    {
        // This activates DEMO for the servlet requests. Since the container is shared, the
        // activation also stays for the later tests in this class.
        container.getComponent(PermissionAccessService.class).addProject(project.getId());
        ApplicationUser developer = container.signIn("developer", "developer");
        MutableIssue ownTest = createTest("Own parameters");
        MutableIssue securedTest = DefinitionTestFixture.createTest(container, container.getComponent(ProjectManager.class).getProjectObjByKey("SEC"), admin,
                "Secured parameters");
        Parameter secret = define(securedTest, "Password", "secret");
        TestParameterServlet servlet = container.createModule(TestParameterServlet.class);

        // The request names DEMO as its project but a parameter from a SEC test, and the handler
        // answers that nothing was deleted.
        assertFalse(ServletHandlers.post(servlet, "getRequestDeleteParameterData", "handleDeleteParameter", developer,
                new JSONObject().put("projectId", project.getId()).put("paramId", secret.getID())).getBoolean("deleted"));
        // refused with a bad request, which has no JSON body
        assertThrows(JSONException.class, () -> ServletHandlers.post(servlet, "getRequestEditParameterData", "handleEditParameter", developer,
                new JSONObject().put("projectId", project.getId()).put("issueKey", ownTest.getKey()).put("paramId", secret.getID())
                        .put("paramKey", "Password").put("paramValue", "changed")));
        // Even admin is refused when the issue key lies in SEC while the request names DEMO as its
        // project.
        assertThrows(JSONException.class, () -> ServletHandlers.post(servlet, "getRequestAddParameterData", "handleAddParameter", admin,
                new JSONObject().put("projectId", project.getId()).put("issueKey", securedTest.getKey()).put("paramKey", "User").put("paramValue", "eve")));
        // None of the three requests changed the SEC test's parameters.
        assertEquals(List.of("Password=secret"), keysAndValues(parameters.getParameters(securedTest.getId())));
    }

    @Test
    void planValuesOverrideTheTestsValueUntilRemoved()
    {
        ParameterPlanValueService values = container.getComponent(ParameterPlanValueService.class);
        MutableIssue test = createTest("Plan values");
        Parameter browser = define(test, "Browser", "Firefox");
        ProjectTreeItem item = planItem(test);

        values.saveParameterValue(item, browser, "Chrome");
        // The second save replaces the first, so an item holds one value per parameter.
        values.saveParameterValue(item, browser, "Safari");
        assertEquals(1, values.getParameterValues(item).size());
        // Both maps are keyed by the parameter id as a long.
        assertEquals("Safari", values.getParameterValuesAsMap(item).get((long) browser.getID()).getValue());
        assertEquals("Safari", values.createParameterMap(values.getParameterValues(item)).get((long) browser.getID()).getValue());

        values.removeParameterValue(item, browser);
        assertNull(values.getParameterValue(item, browser));
        values.saveParameterValue(item, browser, "Edge");
        // Deleting the parameter also drops the value it had in the plan.
        parameters.deleteParameter(browser.getID());
        assertTrue(values.getParameterValuesAsMap(item).isEmpty());
    }

    @Test
    void stepsShowTheParameterValuesInPlaceOfTheirIdentifiers()
    {
        // The identifier is trimmed and lowercased, "Über" becomes "uber" and "ß" becomes "ss".
        // Runs of spaces become one underscore, and the result is wrapped in "##".
        assertEquals("##uber_die_strasse##", ParameterIdentifierUtil.create(" Über  die Straße "));
        MutableIssue test = createTest("Inline parameters");
        // The step is written before any parameter exists, so values are filled in when it is
        // converted, not when it is stored.
        TestStep step = container.getComponent(TestStepService.class).createTestStep(test, "Log in as ##user_name##",
                "Open ##browser## twice: ##browser##", "##user_name## is in, ##unknown## stays");
        define(test, "User Name", "alice");
        define(test, "Browser", "Firefox");

        // Given the parameter list, the conversion replaces every occurrence of each known
        // identifier in name, description and expected result, and leaves unknown identifiers as
        // written.
        TestStepData data = container.getComponent(ConverterHelper.class).convertTestStepAoToJson(project, step,
                parameters.getParameters(test.getId()), admin);

        assertEquals("Log in as alice", data.name);
        assertEquals("Open Firefox twice: Firefox", data.description);
        assertEquals("alice is in, ##unknown## stays", data.expectedResult);
        // The overload without parameters leaves the identifiers in the text.
        assertEquals("Log in as ##user_name##", container.getComponent(ConverterHelper.class).convertTestStepAoToJson(project, step, admin).name);
    }

    private static MutableIssue createTest(String summary)
    {
        return DefinitionTestFixture.createTest(container, project, admin, summary);
    }

    private static Parameter define(MutableIssue test, String key, String value)
    {
        Parameter parameter = parameters.createParameter(key, value);
        parameters.addParameter(parameter.getID(), test.getId());
        return parameter;
    }

    private static ProjectTreeItem planItem(MutableIssue test)
    {
        ProjectTreeService tree = container.getComponent(ProjectTreeService.class);
        // The nanoTime suffix gives each plan a name no earlier plan in the shared container has.
        TestPlan plan = container.getComponent(TestPlanService.class).createTestPlan(project, "Plan " + System.nanoTime(), "", false, null);
        // The PLAN type carries the plan and its root folder, so the item is added to that plan's
        // tree rather than to the definition tree.
        TypeParam planType = new TypeParam(ProjectTreeService.TYPE.PLAN, tree.getRootFolderForTestPlan(project, plan), plan);
        return tree.addItem(project, null, test.getId(), admin, planType);
    }

    private static List<String> keysAndValues(List<Parameter> list)
    {
        return list.stream().map(parameter -> parameter.getKey() + "=" + parameter.getValue()).collect(Collectors.toList());
    }
}
