/*
 * Runs the report and export stylesheets over the XML built by the report and export services,
 * then checks the text they produce. Each test instance builds a fresh setup: two tests, one with
 * two steps and one with none, a plan holding both, and one execution in which the first step
 * passes, the second step fails with a message and the step-less test passes as a whole. The
 * report tests render that execution as HTML, JSON and spreadsheet; the export test adds a second
 * run and a single-test run and builds the overview and detail spreadsheets. transform applies a
 * classpath stylesheet, and rows flattens the spreadsheet XML into cell texts per row.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.atlassian.jira.issue.Issue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ResultArg;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportData;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportSingleData;
import com.landetra.testmanagement.model.objects.export.ResultSummaryExportData;
import com.landetra.testmanagement.model.objects.export.ResultSummaryExportSingleData;
import com.landetra.testmanagement.model.objects.export.TestPlansData;
import com.landetra.testmanagement.rest.v2.PlanExecutionREST;
import com.landetra.testmanagement.util.EnumConstants.TestRunnerState;

/**
 * The report of an execution and the plan exports, each stylesheet run on the XML that the
 * plug-in's report and export services build, the way the result and plan pages run them.
 */
class ReportAndExportJobsTest
{
    /**
     * JUnit creates a new instance for each test method, so these fields and the execution set up
     * in the constructor are rebuilt for every test.
     */
    private final PlanJobs jobs = new PlanJobs();

    private final ResultSummaryReportService reports = jobs.get(ResultSummaryReportService.class);

    private final ExportService exports = jobs.get(ExportService.class);

    private final Issue login = jobs.test("Report login", "Open", "Submit");

    private final Issue logout = jobs.test("Report logout");

    private final TestPlan plan = jobs.plan("Reported");

    /**
     * Assigned from a fresh read after the results are set, so it carries the state those results
     * produced rather than the state at creation.
     */
    private final ResultSummary summary;

    ReportAndExportJobsTest()
    {
        jobs.add(plan, null, login, logout);
        ResultSummary run = jobs.run(plan, "tester");
        // Index 0 is used as the login test with its two steps and index 1 as logout; the JSON
        // assertions below rely on that same order.
        List<ResultSummaryTest> tests = jobs.results.getTests(jobs.project, plan, run);
        // The login test's outcome comes from its step results; the failing step's message is the
        // text that later assertions search for in every output.
        jobs.results.setStepResult(jobs.project, plan, run, new ResultArg(jobs.results.getSteps(jobs.project, plan, tests.get(0)).get(0)),
                TestRunnerState.STEP_PASSED, "", jobs.admin);
        jobs.results.setStepResult(jobs.project, plan, run, new ResultArg(jobs.results.getSteps(jobs.project, plan, tests.get(0)).get(1)),
                TestRunnerState.STEP_FAILED_CONTINUE_TEST, "Button \"Submit\" is gone", jobs.admin);
        // The logout test has no steps, so its ResultArg is built from the test itself and it gets
        // a test-level pass.
        jobs.results.setStepResult(jobs.project, plan, run, new ResultArg(tests.get(1)), TestRunnerState.TEST_PASSED, "", jobs.admin);
        summary = jobs.reread(plan, run);
    }

    @Test
    void reportShowsTheExecutionAsHtml() throws Exception
    {
        String html = reports.getReportHtml(jobs.admin, jobs.admin.getDirectoryUser(), jobs.project, plan, summary).getContent();
        assertTrue(html.contains(summary.getName()));
        assertTrue(html.contains(login.getKey()) && html.contains(logout.getKey()));
        assertTrue(html.contains("Button \"Submit\" is gone"));
        // This text is expected for logout, which was created without steps.
        assertTrue(html.contains("No test steps defined"));
    }

    @Test
    void reportExportsAsJsonAndSpreadsheet() throws Exception
    {
        // A single DOM built from the report serves both the JSON and the spreadsheet stylesheets.
        Document report = reports.createXML(reports.createReport(jobs.admin, jobs.admin.getDirectoryUser(), jobs.project, plan, summary));

        JsonNode json = new ObjectMapper().readTree(transform("/xslt/resultdata-report-export-json.xsl", report));
        assertEquals(summary.getName(), json.get("name").asText());
        // The whole execution counts as failed because one of login's steps failed, even though
        // logout passed.
        assertTrue(json.get("failed").asBoolean());
        JsonNode failedTest = json.get("tests").get(0);
        assertEquals(login.getKey(), failedTest.get("issueKey").asText());
        assertTrue(failedTest.get("failed").asBoolean());
        assertTrue(failedTest.get("steps").get(0).get("passed").asBoolean());
        assertEquals("Button \"Submit\" is gone", failedTest.get("steps").get(1).get("failureMessage").asText());
        assertTrue(json.get("tests").get(1).get("passed").asBoolean());
        // The passed step-less test still gets a steps array, just an empty one.
        assertEquals(0, json.get("tests").get(1).get("steps").size());
        // The tests were created without components, and the report is expected to list "None" in
        // their place.
        assertEquals("None", json.get("components").get(0).asText());

        List<List<String>> rows = rows(transform("/xslt/resultdata-report-export-excel.xsl", report));
        // contains compares whole rows, so this needs a row of exactly these two cells; an extra
        // cell in that row would fail it.
        assertTrue(rows.contains(List.of("Status", "Failed")));
        assertTrue(rows.stream().anyMatch(row -> row.contains("Submit") && row.contains("Failed") && row.contains("Button \"Submit\" is gone")));
        assertTrue(rows.stream().anyMatch(row -> row.contains(logout.getKey()) && row.contains("Passed")));
    }

    @Test
    void planOverviewExportListsThePlan() throws Exception
    {
        // as the plan page's overview export builds it
        TestPlansData data = new TestPlansData();
        // Only the project name and the plan list are filled before the overview XML is built.
        data.projectName = jobs.project.getName();
        data.testplan = jobs.get(TestPlanOperationService.class).getTestPlans(List.of(plan), jobs.project, jobs.admin);

        List<List<String>> rows = rows(transform("/xslt/plan-overview-export-excel.xsl", exports.createPlanOverviewXML(data)));
        // The first row is expected to hold the sample project's name.
        assertEquals(List.of("Project", "Demo Project"), rows.get(0));
        // Expected row: ID, name, description, then 2 tests (login and logout) and 2 steps
        // (login's Open and Submit), then "Valid".
        assertTrue(rows.contains(List.of(String.valueOf(plan.getID()), plan.getName(), plan.getDescription(), "2", "2", "Valid")));
    }

    @Test
    void executionExportsListRunsAndTheirSteps() throws Exception
    {
        // as the execution page's exports build them: every run of the plan, and the newest run in detail
        ResultSummary second = jobs.run(plan, "");
        List<ResultSummary> runs = jobs.results.getSummaries(jobs.project, plan);
        ResultSummaryExportData overview = new ResultSummaryExportData();
        overview.plan = jobs.get(TestPlanOperationService.class).getTestPlan(plan, jobs.project, jobs.admin);
        overview.result = jobs.operations.getExecutions(jobs.project, runs);
        List<List<String>> rows = rows(transform("/xslt/plan-execution-overview-export-excel.xsl", exports.createPlanExecutionOverviewXML(executions(overview))));
        assertTrue(rows.stream().anyMatch(row -> row.containsAll(List.of(plan.getName(), summary.getName(), "Failed"))));
        assertTrue(rows.stream().anyMatch(row -> row.containsAll(List.of(plan.getName(), second.getName(), "Not run"))));

        ResultSummaryExportData details = new ResultSummaryExportData();
        details.plan = overview.plan;
        // The detail export uses runs.get(1), and the assertion below expects the first
        // execution's name there; the short wait in PlanJobs.run keeps the two runs' creation
        // times apart.
        details.result = List.of(reports.createReport(jobs.admin, jobs.admin.getDirectoryUser(), jobs.project, plan, runs.get(1)));
        rows = rows(transform("/xslt/plan-details-export-excel.xsl", exports.createPlanExecutionDetailsXML(executions(details))));
        assertTrue(rows.stream().anyMatch(row -> row.containsAll(List.of(plan.getName(), summary.getName(), login.getKey(), "Submit", "Button \"Submit\" is gone"))));

        // A run of one test on its own is created under the project's dummy plan, so it is also
        // reread through that plan.
        TestPlan singles = jobs.plans.getDummyTestPlan(jobs.project);
        ResultSummary single = jobs.operations.createExecutionSingle(jobs.admin, jobs.project, logout, singles, PlanJobs.unique("Alone"), "", "", null,
                List.of(), List.of(), null, new PlanExecutionREST.SimpleProgress());
        ResultSummaryExportSingleData singleRuns = new ResultSummaryExportSingleData();
        // The single's row must show the test's own key and summary, which getTestSingle supplies.
        singleRuns.single = jobs.get(TestPlanOperationService.class).getTestSingle(logout);
        singleRuns.result = jobs.operations.getExecutions(jobs.project, List.of(jobs.reread(singles, single)));
        ResultSummariesExportSingleData singleData = new ResultSummariesExportSingleData();
        singleData.projectName = jobs.project.getName();
        singleData.execution = List.of(singleRuns);
        // Single-test runs use the same overview stylesheet as plan executions, with their own XML
        // builder.
        rows = rows(transform("/xslt/plan-execution-overview-export-excel.xsl", exports.createPlanExecutionSinglesXML(singleData)));
        assertTrue(rows.stream().anyMatch(row -> row.containsAll(List.of(logout.getKey(), "Report logout", single.getName(), "Not run"))));
    }

    private ResultSummariesExportData executions(ResultSummaryExportData execution)
    {
        ResultSummariesExportData data = new ResultSummariesExportData();
        data.projectName = jobs.project.getName();
        data.execution = List.of(execution);
        return data;
    }

    /** The stylesheet run as the result and execution pages' exports run it. */
    private static String transform(String stylesheet, Document document) throws Exception
    {
        TransformerFactory factory = TransformerFactory.newInstance();
        // Secure processing is set on the factory before the transformer is created, so it applies
        // to that transformer.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        StringWriter output = new StringWriter();
        // The leading slash resolves the stylesheet from the classpath root; one that cannot be
        // found gives a null stream and a failure when the transformer is built.
        factory.newTransformer(new StreamSource(ReportAndExportJobsTest.class.getResourceAsStream(stylesheet)))
                .transform(new DOMSource(document), new StreamResult(output));
        return output.toString();
    }

    /** The texts of the spreadsheet's cells, row by row. */
    private static List<List<String>> rows(String spreadsheet) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to match; without it the lookup
        // by namespace finds no rows.
        factory.setNamespaceAware(true);
        NodeList rowElements = factory.newDocumentBuilder().parse(new InputSource(new StringReader(spreadsheet)))
                .getElementsByTagNameNS("urn:schemas-microsoft-com:office:spreadsheet", "Row");
        List<List<String>> rows = new ArrayList<>();
        for (int index = 0; index < rowElements.getLength(); index++)
        {
            // Cells are looked up under each row in the spreadsheet namespace, and their texts are
            // trimmed so indentation whitespace does not break list comparisons.
            NodeList cells = ((Element) rowElements.item(index)).getElementsByTagNameNS("urn:schemas-microsoft-com:office:spreadsheet", "Cell");
            List<String> row = new ArrayList<>();
            for (int cell = 0; cell < cells.getLength(); cell++)
            {
                row.add(cells.item(cell).getTextContent().trim());
            }
            rows.add(row);
        }
        return rows;
    }
}
