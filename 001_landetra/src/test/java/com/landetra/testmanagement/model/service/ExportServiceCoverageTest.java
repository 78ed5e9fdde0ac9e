/*
 * Checks the coverage export and the coverage servlet's column requests against a plugin container
 * from StandInHost. Issues and links are made through Jira's IssueService and IssueLinkManager.
 * Each issue's traces come from IssueTraceService and are wrapped as the servlet's IssueForColumn.
 * ExportService turns these columns, with the headers and execution data, into XML, which is
 * checked with XPath and then turned by the export stylesheet into a SpreadsheetML workbook whose
 * cell texts are compared. The other two tests post JSON to the servlet's add-trace handler
 * through ServletHandlers.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.objects.export.CoverageAdditionalIssueField;
import com.landetra.testmanagement.model.objects.export.CoverageAdditionalIssueFields;
import com.landetra.testmanagement.model.objects.export.CoverageExecutionData;
import com.landetra.testmanagement.model.objects.export.ExecutionHeaderInfo;
import com.landetra.testmanagement.model.objects.export.HeaderInfo;
import com.landetra.testmanagement.servlets.CoverageDataServlet;
import com.landetra.testmanagement.servlets.CoverageDataServlet.IssueForColumn;
import com.landetra.testmanagement.servlets.ServletHandlers;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * The coverage export: the columns of issues that the coverage page collects (stories, the tests
 * linked to them with their executions, the bugs linked to the tests) as the export's XML and as
 * the Excel workbook that coverage-export.xsl makes of it.
 */
class ExportServiceCoverageTest
{
    private final PluginContainer container = StandInHost.forTests();

    /**
     * The signed-in admin creates and links every issue and is the user the traces and requests
     * run as.
     */
    private final ApplicationUser admin = container.signIn("admin", "admin");

    private final IssueTraceService traceService = container.getComponent(IssueTraceService.class);

    /**
     * The servlet is created as a module because IssueForColumn is an inner class and needs a
     * servlet instance to be built.
     */
    private final CoverageDataServlet servlet = container.createModule(CoverageDataServlet.class);

    @Test
    void coverageExportsAsXmlAndAsWorkbook() throws Exception
    {
        // The asserts below show these type IDs as Story, Test and Bug, and link type 10000 as
        // tests and 10002 as blocks.
        Issue story = create("10001", "Exported story");
        Issue firstTest = create("10000", "First test");
        Issue secondTest = create("10000", "Second test");
        Issue bug = create("1", "Bug found by the first test");
        link(firstTest, story, 10000L);
        link(secondTest, story, 10000L);
        link(bug, firstTest, 10002L);
        // A fixed time, so the execution cell of the workbook can be compared as exact text.
        Date passed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-04 05:06:07");
        // The second test has no pass time and shows as Not executed.
        ArrayList<CoverageExecutionData> executions = new ArrayList<>(List.of(execution(firstTest, passed), execution(secondTest, null)));
        // An additional field of the story appears as a Name: value line in the story's cell.
        CoverageAdditionalIssueField path = new CoverageAdditionalIssueField();
        path.name = "Path";
        path.value = "Demo Project/Login";
        CoverageAdditionalIssueFields storyFields = new CoverageAdditionalIssueFields();
        storyFields.additionalFields = List.of(path);

        ExportService exportService = container.getComponent(ExportService.class);
        // Three columns: stories reached by an empty path, tests reached from the story (with
        // executions), and bugs reached from the story through the first test.
        Document xml = exportService.createCoverageXML(exportService.createCoverageData(new ArrayList<>(List.of(
                column(List.of(story), new String[0], false),
                column(List.of(firstTest, secondTest), new String[] { story.getKey() }, true),
                column(List.of(bug), new String[] { story.getKey(), firstTest.getKey() }, false))),
                new ArrayList<>(List.of(header("Stories", null), header("Tests", new ExecutionHeaderInfo()), header("Bugs", null))),
                executions, new HashMap<>(Map.of(story.getKey(), storyFields))));

        // The story row starts at row 0 and spans the two rows of its two linked tests.
        assertEquals(story.getKey() + " 0 2 2", text(xml, "concat(/result/row/key, ' ', /result/row/row, ' ', /result/row/rowSpan, ' ', /result/row/childCount)"));
        assertEquals("tests tests blocks", text(xml, "concat(/result/row/linkedIssues/issue[1]/linkTypeName, ' ', "
                + "/result/row/linkedIssues/issue[2]/linkTypeName, ' ', //issue[key='" + bug.getKey() + "']/linkTypeName)"));
        assertEquals("1", text(xml, "count(/result/row/linkedIssues/issue[1]/execution/passed)"));

        // A DOMResult built without a node creates its own Document, which holds the workbook.
        Document workbook = (Document) transform(xml).getNode();
        List<List<String>> rows = rows(workbook);
        assertEquals(List.of("Stories", "Tests", ExecutionHeaderInfo.LABEL, "Bugs"), rows.get(0));
        // The second row describes the first column's header: its issue types and its link types.
        assertEquals("Issue types: Stories\nLink types: is tested by", rows.get(1).get(0));
        assertEquals(List.of(story.getKey() + " Exported story\nStory, Open, Highest\nPath: Demo Project/Login",
                "(tests)\n" + firstTest.getKey() + " First test\nTest, Open, Highest", "Passed 2024-03-04 05:06:07",
                "(blocks)\n" + bug.getKey() + " Bug found by the first test\nBug, Open, Highest"), rows.get(2));
        // The second test gets its own row; the story and bug cells stay empty because the story
        // spans both rows and only the first test has a bug.
        assertEquals(List.of("", "(tests)\n" + secondTest.getKey() + " Second test\nTest, Open, Highest", "Not executed", ""), rows.get(3));
        // One header row, one info row and two data rows.
        assertEquals(4, rows.size());
    }

    @Test
    void jqlColumnWithOrderByKeepsToTheLinkedIssues() throws Exception
    {
        new PlanJobs();
        Issue story = create("10001", "Checkout story");
        Issue linked = create("10000", "Kumquat test");
        // This test matches the JQL below but is not linked to the story.
        create("10000", "Tamarind test");
        link(linked, story, 10000L);
        // Column settings shared by both columns: incoming links of type 10000.
        JSONObject column = new JSONObject().put("directions", "in").put("linkTypes", "10000").put("currentIssueTypes", "0").put("showExecutions", false);
        // The first column is copied through toString before the second put, because put changes
        // the same object and the first column must keep its own JQL.
        JSONObject reply = ServletHandlers.post(servlet, "getAddTraceTypeRequestData", "handleAddTraceType", admin, new JSONObject()
                .put("columns", new JSONArray().put(new JSONObject(column.toString()).put("jiraJql", "key = " + story.getKey()))
                        .put(column.put("jiraJql", "summary ~ kumquat OR summary ~ tamarind ORDER BY key")))
                .put("fromColumn", 1).put("prj", 10000).put("filterId", 0).put("isPublic", false));
        // Only one path comes back, and it appends only the linked test; the ORDER BY in the JQL
        // does not let the unlinked test in.
        JSONArray paths = reply.getJSONArray("columns").getJSONObject(0).getJSONArray("issues");
        assertEquals(1, paths.length());
        assertEquals(List.of(linked.getKey()), List.of(paths.getJSONObject(0).getJSONArray("issuesToAppend").getJSONObject(0).getString("key")));
        assertEquals(1, paths.getJSONObject(0).getJSONArray("issuesToAppend").length());
    }

    @Test
    void columnsAreRefusedWithoutCoverageReadRight() throws Exception
    {
        new PlanJobs();
        PermissionSettingsService settings = container.getComponent(PermissionSettingsService.class);
        // The current settings are read first so the finally block can put them back for the tests
        // that follow.
        boolean limitUserAccess = settings.getPermissionSettings().getLimitUserAccess();
        boolean projectVisibility = settings.getPermissionSettings().getProjectVisibility();
        JSONObject column = new JSONObject().put("directions", "in").put("linkTypes", "10000").put("currentIssueTypes", "0").put("showExecutions", false)
                .put("jiraJql", "key = DEMO-1");
        try
        {
            // Turns on limited user access, under which the developer user lacks coverage read
            // rights.
            settings.savePermissionSettings(true, projectVisibility);
            // refused with a bad request, which has no JSON body
            assertThrows(JSONException.class, () -> ServletHandlers.post(servlet, "getAddTraceTypeRequestData", "handleAddTraceType",
                    container.getStore().getUserByName("developer"), new JSONObject().put("columns", new JSONArray().put(column))
                            .put("fromColumn", 0).put("prj", 10000).put("filterId", 0).put("isPublic", false)));
        }
        finally
        {
            // Restores the settings even when the assertion fails.
            settings.savePermissionSettings(limitUserAccess, projectVisibility);
        }
    }

    /** A column as the coverage page collects it: each issue with its traces, reached by the path. */
    private ArrayList<IssueForColumn> column(List<Issue> issues, String[] path, boolean executions)
    {
        ArrayList<IssueForColumn> column = new ArrayList<>();
        for (Issue issue : issues)
        {
            // Every issue in the column gets the traces of that issue as seen by the admin.
            IssueForColumn issueForColumn = servlet.new IssueForColumn(traceService.getTraces(admin, admin.getDirectoryUser(), issue));
            issueForColumn.paths.add(path);
            issueForColumn.appendExecutions = executions;
            // The execution count of 1 means each test shows a single execution cell.
            issueForColumn.executionCount = 1;
            column.add(issueForColumn);
        }
        return column;
    }

    private static HeaderInfo header(String label, ExecutionHeaderInfo executions)
    {
        HeaderInfo header = new HeaderInfo();
        header.label = label;
        // The label doubles as the header's one issue type, and the link type is always is tested
        // by, which is what the info row shows.
        header.issueTypes.add(label);
        header.linkTypes.add("is tested by");
        // The execution column follows only when execution header info is given.
        header.executionHeaderFollowing = executions != null;
        header.executionHeaderInfo = executions;
        return header;
    }

    private static CoverageExecutionData execution(Issue issue, Date passed)
    {
        CoverageExecutionData execution = new CoverageExecutionData();
        execution.key = issue.getKey();
        execution.passed = passed;
        return execution;
    }

    /** Transforms with the transformer factory that the coverage export uses. */
    private DOMResult transform(Document xml) throws Exception
    {
        // Names the JDK's built-in XSLTC factory class, so the stylesheet runs on the same
        // processor the coverage export uses.
        TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
        DOMResult result = new DOMResult();
        factory.newTransformer(new StreamSource(CoverageDataServlet.class.getResourceAsStream("/xslt/coverage-export.xsl")))
                .transform(new DOMSource(xml), result);
        return result;
    }

    /** The texts of the worksheet's cells, row by row. */
    private static List<List<String>> rows(Document workbook)
    {
        List<List<String>> rows = new ArrayList<>();
        // Rows and cells are matched by the SpreadsheetML namespace, so elements from other
        // namespaces are not counted.
        NodeList rowElements = workbook.getElementsByTagNameNS("urn:schemas-microsoft-com:office:spreadsheet", "Row");
        for (int row = 0; row < rowElements.getLength(); row++)
        {
            List<String> cells = new ArrayList<>();
            NodeList cellElements = ((Element) rowElements.item(row)).getElementsByTagNameNS("urn:schemas-microsoft-com:office:spreadsheet", "Cell");
            for (int cell = 0; cell < cellElements.getLength(); cell++)
            {
                cells.add(cellElements.item(cell).getTextContent());
            }
            rows.add(cells);
        }
        return rows;
    }

    private static String text(Document xml, String expression) throws Exception
    {
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Removes a trailing .0 so that a numeric result compares as integer text.
        return String.valueOf(xpath.evaluate(expression, xml, XPathConstants.STRING)).replaceAll("\\.0$", "");
    }

    private Issue create(String issueType, String summary)
    {
        IssueService issueService = container.getComponent(IssueService.class);
        // Every issue goes into project 10000 with priority 1, which the workbook shows as
        // Highest.
        return issueService.create(admin, issueService.validateCreate(admin,
                issueService.newIssueInputParameters().setProjectId(10000L).setIssueTypeId(issueType).setSummary(summary).setPriorityId("1"))).getIssue();
    }

    private void link(Issue source, Issue destination, long linkType)
    {
        // Creates the link with sequence 0, acting as the admin.
        container.getComponent(IssueLinkManager.class).createIssueLink(source.getId(), destination.getId(), linkType, 0L, admin);
    }
}
