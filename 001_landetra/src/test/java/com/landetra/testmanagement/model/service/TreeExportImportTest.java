/*
 * Builds definition folders, tests, steps, parameters and links in the DEMO project and exports
 * them through ExportService into XML. That XML is turned by the classpath stylesheets under /xslt
 * into JSON, Excel or Word output. The JSON is usually re-targeted at SEC by rewriting its prjKey
 * and fed back through ImportTestService inside a hand-built multipart request. The written reply
 * is then parsed and checked, along with the tree, steps, parameters and links the import created.
 * The host, projects and services are started once and shared, so each test names its top folder
 * with System.nanoTime() to find its own imports among earlier ones.
 */
package com.landetra.testmanagement.model.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.objects.export.TreeFolderExport;
import com.landetra.testmanagement.model.objects.export.TreesExportData;
import com.landetra.testmanagement.util.ServletHelper;

import standin.StandInHost;
import standin.host.PluginContainer;

/**
 * Definition trees exported as the tree servlet exports them (the XML that ExportServiceImpl
 * builds, turned by the tree XSL files) and the JSON export imported back by ImportTestServiceImpl.
 */
class TreeExportImportTest
{
    /**
     * importJson compares its type argument with this instance by reference, so only this very
     * object gets the definition counters seeded; a new TypeParam of the same type would not.
     */
    private static final TypeParam DEFINITION = new TypeParam(ProjectTreeService.TYPE.DEFINITION);

    private static PluginContainer container;

    private static ApplicationUser admin;

    private static Project demo;

    private static Project secured;

    private static ProjectTreeService tree;

    private static TestStepService steps;

    private static ParameterService parameters;

    private static ExportService export;

    /**
     * Starts one host for the class and resolves the two projects and the services that the tests
     * and helpers share.
     */
    @BeforeAll
    static void startHost()
    {
        container = StandInHost.forTests();
        admin = container.signIn("admin", "admin");
        demo = container.getComponent(ProjectManager.class).getProjectObjByKey("DEMO");
        secured = container.getComponent(ProjectManager.class).getProjectObjByKey("SEC");
        tree = container.getComponent(ProjectTreeService.class);
        steps = container.getComponent(TestStepService.class);
        parameters = container.getComponent(ParameterService.class);
        export = container.getComponent(ExportService.class);
    }

    @Test
    void jsonExportImportedIntoAnotherProjectBringsBackTheTree() throws Exception
    {
        // The nanoTime suffix keeps the folder name unique in SEC, where other tests' imports also
        // land, so getFolderByName finds this run's folder.
        String name = "Round trip " + System.nanoTime();
        ProjectTreeFolder top = tree.addFolder(demo, name, "The top folder", null, DEFINITION);
        ProjectTreeFolder inner = tree.addFolder(demo, "Inner", "The inner folder", top, DEFINITION);
        MutableIssue login = addTest(top, "Login");
        // Search gets two labels and sits in the inner folder, so the import must carry labels and
        // rebuild the folder nesting.
        MutableIssue search = DefinitionTestFixture.createIssue(container, demo, admin, "10000", "Search " + System.nanoTime(), "Checks Search", "smoke", "regression");
        tree.addItem(demo, inner, search.getId(), admin, DEFINITION);
        // The step texts hold ##name## placeholders, and the import is checked to keep them as
        // written.
        steps.createTestStep(login, "Open ##browser##", "Start the browser", "The page shows");
        steps.createTestStep(login, "Sign in", "", "Signed in as ##user##");
        steps.createTestStep(search, "Search", "Type a word", "");
        define(login, "browser", "Firefox");
        define(login, "user", "alice");
        // An outward link from Login to Search, which the import must recreate between the two new
        // copies.
        container.getComponent(IssueLinkManager.class).createIssueLink(login.getId(), search.getId(), 10000L, 1L, admin);

        // The replace relies on the JSON stylesheet writing prjKey with no spaces around the
        // colon; if the text differs, nothing is replaced and the import goes back into DEMO.
        String json = transform(exportFolder(top, true), "tree-export-json").replace("\"prjKey\":\"DEMO\"", "\"prjKey\":\"SEC\"");
        JSONObject reply = importJson(json);

        // Both tests are new in SEC, so two issues were created.
        assertEquals(2, reply.getInt("TotalNewIssues"));
        // A null parent looks the folder up among SEC's top-level definition folders.
        ProjectTreeFolder importedTop = tree.getFolderByName(secured, null, name);
        assertEquals("The top folder", importedTop.getDescription());
        ProjectTreeFolder importedInner = tree.getChildrenFolders(secured, importedTop, ProjectTreeService.TYPE.DEFINITION).get(0);
        assertEquals("Inner", importedInner.getName());
        assertEquals("The inner folder", importedInner.getDescription());
        Issue importedLogin = onlyIssueIn(importedTop);
        Issue importedSearch = onlyIssueIn(importedInner);
        assertEquals(login.getSummary(), importedLogin.getSummary());
        assertEquals(login.getDescription(), importedLogin.getDescription());
        assertEquals("High", importedLogin.getPriority().getName());
        assertEquals(search.getSummary(), importedSearch.getSummary());
        assertEquals(Set.of("smoke", "regression"), importedSearch.getLabels().stream().map(Label::getLabel).collect(Collectors.toSet()));
        // Positions, names, descriptions and expected results come back in order, with empty texts
        // kept empty and placeholders untouched.
        assertEquals(List.of("1 Open ##browser##|Start the browser|The page shows", "2 Sign in||Signed in as ##user##"), stepTexts(importedLogin));
        assertEquals(List.of("1 Search|Type a word|"), stepTexts(importedSearch));
        // Parameters come back in the order in which they were defined.
        assertEquals(List.of("browser=Firefox", "user=alice"), parameters.getParameters(importedLogin.getId()).stream()
                .map(parameter -> parameter.getKey() + "=" + parameter.getValue()).collect(Collectors.toList()));
        List<IssueLink> links = container.getComponent(IssueLinkManager.class).getOutwardLinks(importedLogin.getId());
        assertEquals(1, links.size());
        // The link points at the imported Search, not at the DEMO original, and keeps its link
        // type id.
        assertEquals(importedSearch.getId(), links.get(0).getDestinationId());
        assertEquals(10000L, links.get(0).getLinkTypeId());
    }

    @Test
    void jsonExportImportedAsPlanMakesAPlanOfTheTopFolderAndItsDefinitionFolders() throws Exception
    {
        String name = "Plan import " + System.nanoTime();
        ProjectTreeFolder top = tree.addFolder(demo, name, "Plan text", null, DEFINITION);
        ProjectTreeFolder inner = tree.addFolder(demo, "Inner", "", top, DEFINITION);
        steps.createTestStep(addTest(top, "Login"), "Open", "", "");
        addTest(inner, "Search");
        String json = transform(exportFolder(top, true), "tree-export-json").replace("\"prjKey\":\"DEMO\"", "\"prjKey\":\"SEC\"");

        // Importing as a plan answers with a plan object in place of the definition counters.
        JSONObject plan = importJson(json, new TypeParam(ProjectTreeService.TYPE.PLAN)).getJSONObject("plan");

        // The plan takes the top folder's name and description.
        assertEquals(name, plan.getString("name"));
        assertEquals("Plan text", plan.getString("description"));
        // Two tests are counted across both folders but only one step, since only Login has a
        // step.
        assertEquals(2, plan.getJSONObject("tests").getInt("tests"));
        assertEquals(1, plan.getJSONObject("tests").getInt("steps"));
        TestPlan imported = container.getComponent(TestPlanService.class).getTestPlan(secured, plan.getLong("id"));
        ProjectTreeFolder root = tree.getRootFolderForTestPlan(secured, imported);
        // The plan's root folder holds the top folder's one test, and its child folder mirrors
        // Inner, holding Search.
        assertEquals(1, tree.getItemsInFolder(secured, root, ProjectTreeService.TYPE.PLAN, admin).size());
        ProjectTreeFolder planInner = tree.getChildrenFolders(secured, root, ProjectTreeService.TYPE.PLAN).get(0);
        assertEquals("Inner", planInner.getName());
        assertEquals(1, tree.getItemsInFolder(secured, planInner, ProjectTreeService.TYPE.PLAN, admin).size());
        // A definition folder is built as well, holding Login directly under the top folder's
        // name.
        ProjectTreeFolder definitionTop = tree.getFolderByName(secured, null, name);
        assertEquals(1, tree.getItemsInFolder(secured, definitionTop, ProjectTreeService.TYPE.DEFINITION, admin).size());
    }

    @Test
    void importAgainFindsTheImportedTestsEvenBesideAChangedCopy() throws Exception
    {
        String name = "Import again " + System.nanoTime();
        ProjectTreeFolder top = tree.addFolder(demo, name, "", null, DEFINITION);
        MutableIssue login = addTest(top, "Login");
        steps.createTestStep(login, "Open", "", "");
        steps.createTestStep(login, "Sign in", "", "");
        String json = transform(exportFolder(top, true), "tree-export-json").replace("\"prjKey\":\"DEMO\"", "\"prjKey\":\"SEC\"");
        importJson(json);
        // A copy in SEC with the same summary and description, differing from the imported test
        // only in the second step's name.
        MutableIssue changedCopy = DefinitionTestFixture.createIssue(container, secured, admin, "10000", login.getSummary(), login.getDescription());
        steps.createTestStep(changedCopy, "Open", "", "");
        steps.createTestStep(changedCopy, "Sign in differently", "", "");

        JSONObject reply = importJson(json);

        // The second import matches the earlier imported test rather than the changed copy, and it
        // creates nothing new.
        assertEquals(1, reply.getInt("TotalIssuesAlreadyInTree"));
        assertEquals(0, reply.getInt("TotalNewIssues"));
        // Only the first import's test and the hand-made copy carry this summary, so no third
        // issue appeared.
        assertEquals(2, container.getStore().getIssuesOfProject(secured.getId()).stream()
                .filter(issue -> issue.getSummary().equals(login.getSummary())).count());
    }

    @Test
    void importOfATestAlreadyInTheTreeRepliesWithItsKeyThoughItHasCommentsAndAttachments() throws Exception
    {
        // DEMO-1 is asserted to have one attachment, so the test notices if that sample changes.
        MutableIssue sample = container.getStore().getIssueByKey("DEMO-1");
        assertEquals(1, sample.getAttachments().size());
        ProjectTreeFolder top = tree.addFolder(demo, "Export again " + System.nanoTime(), "", null, DEFINITION);
        ProjectTreeItem item = tree.addItem(demo, top, sample.getId(), admin, DEFINITION);
        try
        {
            // There is no prjKey rewrite, so the export goes back into DEMO, where DEMO-1 already
            // sits in the tree.
            JSONObject reply = importJson(transform(exportFolder(top, true), "tree-export-json"));

            assertEquals(1, reply.getInt("TotalIssuesAlreadyInTree"));
            // IssuesAdded is keyed by the folder id as a string and lists the existing key rather
            // than a new issue.
            assertEquals(List.of("DEMO-1"), reply.getJSONObject("IssuesAdded").getJSONArray(String.valueOf(top.getID())).toList());
        }
        finally
        {
            // Removes the tree item so that DEMO-1 is not left in this test's folder for later
            // tests on the shared host.
            tree.deleteItem(demo, item.getID());
        }
    }

    @Test
    void importSkipsATestOfATypeTheProjectLacksAndTellsWhy() throws Exception
    {
        String name = "Import types " + System.nanoTime();
        ProjectTreeFolder top = tree.addFolder(demo, name, "", null, DEFINITION);
        // Created with issue type id 10001, which the assertions below show SEC does not offer.
        MutableIssue story = DefinitionTestFixture.createIssue(container, demo, admin, "10001", "A story " + System.nanoTime(), "");
        tree.addItem(demo, top, story.getId(), admin, DEFINITION);
        addTest(top, "A test");
        String json = transform(exportFolder(top, true), "tree-export-json").replace("\"prjKey\":\"DEMO\"", "\"prjKey\":\"SEC\"");

        JSONObject reply = importJson(json);

        // The error is reported, yet the import goes on with the rest of the tree.
        assertEquals("creation-error", reply.getString("error"));
        assertEquals("Issue Type: <b>Story</b> is not supported in this project.",
                reply.getJSONArray("error-details").getJSONObject(0).getString("message"));
        // The supported test was still created and placed in the folder.
        assertEquals(1, reply.getInt("TotalNewIssues"));
        assertEquals(1, tree.getItemsInFolder(secured, tree.getFolderByName(secured, null, name), ProjectTreeService.TYPE.DEFINITION, admin).size());

        // An unknown project key stops the import with its own error code.
        assertEquals("project-not-exist", importJson(json.replace("\"prjKey\":\"SEC\"", "\"prjKey\":\"NOPE\"")).getString("error"));

        ProjectTreeFolder next = tree.addFolder(demo, "Import types next " + System.nanoTime(), "", null, DEFINITION);
        addTest(next, "A next test");
        // Appends the next folder's exported tree to this export's tree array, giving one file
        // that holds two trees.
        JSONObject twoPlans = new JSONObject(json);
        twoPlans.getJSONObject("trees").getJSONArray("tree").put(
                new JSONObject(transform(exportFolder(next, true), "tree-export-json")).getJSONObject("trees").getJSONArray("tree").get(0));
        // In a plan import, the error from the first tree still shows, while the reply's plan is
        // the one built from the second tree.
        JSONObject planReply = importJson(twoPlans.toString(), new TypeParam(ProjectTreeService.TYPE.PLAN));
        assertEquals("creation-error", planReply.getString("error"));
        assertEquals(next.getName(), planReply.getJSONObject("plan").getString("name"));
    }

    @Test
    void excelAndWordExportsShowFoldersTestsStepsParametersAndLinks() throws Exception
    {
        String name = "Office " + System.nanoTime();
        ProjectTreeFolder top = tree.addFolder(demo, name, "Top text", null, DEFINITION);
        ProjectTreeFolder inner = tree.addFolder(demo, "Inner", "", top, DEFINITION);
        MutableIssue login = addTest(inner, "Login");
        MutableIssue report = addTest(top, "Report");
        steps.createTestStep(login, "Open", "Start <it> & wait", "Shown");
        steps.createTestStep(login, "Close", "", "");
        define(login, "user", "alice");
        container.getComponent(IssueLinkManager.class).createIssueLink(login.getId(), report.getId(), 10002L, 1L, admin);
        // false skips checkSpecialChar, so the texts reach the stylesheets as entered.
        Document exported = exportFolder(top, false);

        XPath xpath = XPathFactory.newInstance().newXPath();
        Document excel = parse(transform(exported, "tree-export-excel"));
        // local-name() matches Row elements whatever their namespace; the chosen row is the one
        // whose second cell holds Login's key.
        String loginRow = "//*[local-name()='Row'][*[2]/*='" + login.getKey() + "']";
        // The first cell holds the folder path, joined by " / ".
        assertEquals(name + " / Inner", xpath.evaluate(loginRow + "/*[1]/*", excel));
        assertEquals("Open", xpath.evaluate(loginRow + "/*[9]/*", excel));
        // XPath returns the text unescaped, so the special characters appear as typed.
        assertEquals("Start <it> & wait", xpath.evaluate(loginRow + "/*[10]/*", excel));
        assertEquals("user = alice", xpath.evaluate(loginRow + "/*[12]/*", excel));
        assertEquals("blocks " + report.getKey() + " " + report.getSummary(), xpath.evaluate(loginRow + "/*[13]/*", excel));
        // The second step sits in the row after Login's first row.
        assertEquals("Close", xpath.evaluate(loginRow + "/following-sibling::*[1]/*[2]/*", excel));
        // A folder row holds the folder name in its first cell and its description in the second.
        assertEquals("Top text", xpath.evaluate("//*[local-name()='Row'][*[1]/*='" + name + "']/*[2]/*", excel));

        String word = transform(exported, "tree-export-word");
        // Folder depth sets the heading level: the top folder is h1, the inner folder h2, and the
        // test h3 with its key and summary.
        assertTrue(word.contains("<h1>" + name + "</h1>"));
        assertTrue(word.contains("<h2>Inner</h2>"));
        assertTrue(word.contains("<h3>" + login.getKey() + " " + login.getSummary() + "</h3>"));
        // In the Word HTML, the special characters are escaped.
        assertTrue(word.contains("<td>Open</td><td>Start &lt;it&gt; &amp; wait</td><td>Shown</td>"));
        assertTrue(word.contains("<td>user</td><td>alice</td>"));
    }

    @Test
    void oneTestExportsToExcelAndWord() throws Exception
    {
        ProjectTreeFolder top = tree.addFolder(demo, "One test " + System.nanoTime(), "", null, DEFINITION);
        MutableIssue login = addTest(top, "Login");
        steps.createTestStep(login, "Open", "Start", "Shown");
        ProjectTreeItem item = tree.getItemsInFolder(demo, top, ProjectTreeService.TYPE.DEFINITION, admin).get(0);
        // A tree with no folders and just the one test's data, rendered with the -issue
        // stylesheets.
        TreesExportData trees = new TreesExportData();
        trees.prjKey = demo.getKey();
        trees.tree = new ArrayList<>(List.of(export.createTreeData(null, export.getTreeIssue(admin, demo, item, true))));
        Document oneTest = export.createTreesXML(trees);

        XPath xpath = XPathFactory.newInstance().newXPath();
        // The Excel layout for one test has a Key row with the key in its second cell, and step
        // rows numbered from 1 in the first cell with the description in the third.
        Document excel = parse(transform(oneTest, "tree-export-excel-issue"));
        assertEquals(login.getKey(), xpath.evaluate("//*[local-name()='Row'][*[1]/*='Key']/*[2]/*", excel));
        assertEquals("Start", xpath.evaluate("//*[local-name()='Row'][*[1]/*='1']/*[3]/*", excel));
        String word = transform(oneTest, "tree-export-word-issue");
        assertTrue(word.contains("<h1>" + login.getKey() + " " + login.getSummary() + "</h1>"));
        // Each row of the Word step table starts with the step number.
        assertTrue(word.contains("<td>1</td><td>Open</td><td>Start</td><td>Shown</td>"));
    }

    private static MutableIssue addTest(ProjectTreeFolder folder, String summary)
    {
        // Tests go into DEMO and are placed in the given folder as definition items.
        MutableIssue test = DefinitionTestFixture.createTest(container, demo, admin, summary);
        tree.addItem(demo, folder, test.getId(), admin, DEFINITION);
        return test;
    }

    private static void define(MutableIssue test, String key, String value)
    {
        // A parameter is created on its own and then attached to the test by id.
        Parameter parameter = parameters.createParameter(key, value);
        parameters.addParameter(parameter.getID(), test.getId());
    }

    /** The export XML of a folder as the tree servlet builds it (the JSON export cleans the texts first). */
    private static Document exportFolder(ProjectTreeFolder folder, boolean forJson)
    {
        // One tree that holds one folder export, built recursively by folderExport.
        TreesExportData trees = new TreesExportData();
        trees.prjKey = demo.getKey();
        trees.tree = new ArrayList<>();
        trees.tree.add(export.createTreeData(new ArrayList<>(List.of(folderExport(folder))), null));
        if (forJson)
        {
            export.checkSpecialChar(trees);
        }
        return export.createTreesXML(trees);
    }

    private static TreeFolderExport folderExport(ProjectTreeFolder folder)
    {
        // Mirrors the folder and, depth first, all of its definition subfolders, adding each
        // folder's tests before its child folders; the display name is the plain name.
        TreeFolderExport result = new TreeFolderExport();
        result.id = folder.getID();
        result.parent = folder.getParent();
        result.position = folder.getPosition();
        result.name = folder.getName();
        result.nameDisplay = folder.getName();
        result.description = folder.getDescription();
        for (ProjectTreeItem item : tree.getItemsInFolder(demo, folder, ProjectTreeService.TYPE.DEFINITION, admin))
        {
            result.issues.add(export.getTreeIssue(admin, demo, item, true));
        }
        for (ProjectTreeFolder child : tree.getChildrenFolders(demo, folder, ProjectTreeService.TYPE.DEFINITION))
        {
            result.folders.add(folderExport(child));
        }
        return result;
    }

    /** Applies the stylesheet as the tree servlet applies it. */
    private static String transform(Document document, String stylesheet) throws Exception
    {
        // Names the JDK's built-in XSLTC factory, so the stylesheets run on that implementation
        // whatever other factory is on the classpath.
        TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        // Stylesheets are read from the classpath as /xslt/<name>.xsl.
        Transformer transformer = factory.newTransformer(new StreamSource(TreeExportImportTest.class.getResourceAsStream("/xslt/" + stylesheet + ".xsl")));
        StringWriter output = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(output));
        return output.toString();
    }

    private static Document parse(String xml) throws Exception
    {
        // Parses the Excel stylesheet's output back into a DOM for the XPath queries.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static JSONObject importJson(String json) throws Exception
    {
        return importJson(json, DEFINITION);
    }

    /**
     * Uploads the JSON as a file named tree.json and imports it as the tree servlet (definition,
     * with its counters seeded in the reply) or the plan servlet does, returning the reply that the
     * import writes.
     */
    private static JSONObject importJson(String json, TypeParam type) throws Exception
    {
        // The body is one multipart part, named qqfile, that carries the JSON as tree.json; it is
        // framed by the boundary with the CRLF line ends that multipart needs.
        String boundary = "jobsteps-boundary";
        byte[] body = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"qqfile\"; filename=\"tree.json\"\r\n"
                + "Content-Type: application/json\r\n\r\n" + json + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream input = new ByteArrayInputStream(body);
        // The request answers only what the upload parse reads; every other method gives null, or
        // false when it returns boolean.
        HttpServletRequest request = proxy(HttpServletRequest.class, (method, args) -> {
            switch (method)
            {
                case "getMethod": return "POST";
                case "getContentType": return "multipart/form-data; boundary=" + boundary;
                case "getCharacterEncoding": return "UTF-8";
                // The content length is given as an int, as a long and as a header, so each of the
                // three reads agrees with the body size.
                case "getContentLength": return body.length;
                case "getContentLengthLong": return (long) body.length;
                case "getHeader": return "Content-Length".equalsIgnoreCase((String) args[0]) ? String.valueOf(body.length) : null;
                // A session whose methods all return null, or false for boolean ones.
                case "getSession": return proxy(HttpSession.class, (sessionMethod, sessionArgs) -> null);
                // Feeds the upload bytes to the parser one at a time.
                case "getInputStream": return new ServletInputStream()
                {
                    @Override
                    public int read()
                    {
                        return input.read();
                    }

                    @Override
                    public boolean isFinished()
                    {
                        // The stream counts as finished once the byte stream has no bytes left.
                        return input.available() == 0;
                    }

                    @Override
                    public boolean isReady()
                    {
                        return true;
                    }

                    @Override
                    public void setReadListener(ReadListener readListener)
                    {
                    }
                };
                // Any other method with a primitive return type besides boolean would get null
                // here, which the proxy cannot unbox, so such methods must be answered above.
                default: return null;
            }
        });
        StringWriter written = new StringWriter();
        PrintWriter writer = new PrintWriter(written);
        // Only getWriter is answered, because the import writes its reply to this writer, which is
        // backed by a StringWriter.
        HttpServletResponse response = proxy(HttpServletResponse.class, (method, args) -> method.equals("getWriter") ? writer : null);
        // CheckResult is an inner class, so it is built on a ServletHelper instance; it carries
        // the admin as the checked user.
        ServletHelper.CheckResult check = new ServletHelper().new CheckResult();
        check.appUser = admin;
        check.user = admin.getDirectoryUser();
        JSONObject reply = new JSONObject();
        // Definition imports get these three counters seeded at 0 in the reply; plan imports get
        // none.
        if (type == DEFINITION)
        {
            reply.put("TotalIssuesAdded", 0);
            reply.put("TotalNewIssues", 0);
            reply.put("TotalIssuesAlreadyInTree", 0);
        }
        ImportTestService importService = container.getComponent(ImportTestService.class);
        // getOperationImportRequestData parses the upload from the request, and handleImportPlan
        // imports it into the project named by prjKey and writes the reply.
        importService.handleImportPlan(check, response, request, importService.getOperationImportRequestData(request, null), reply, type);
        writer.flush();
        // The written text is parsed as JSON, so a reply that is missing or is not JSON fails
        // here.
        return new JSONObject(written.toString());
    }

    /**
     * Answers a proxied call by method name and arguments.
     */
    private interface Answer
    {
        Object answer(String method, Object[] args);
    }

    private static <T> T proxy(Class<T> type, Answer answer)
    {
        // Boolean methods get false before the answer is asked, since an InvocationHandler must
        // not return null for a primitive boolean.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : answer.answer(method.getName(), args)));
    }

    private static Issue onlyIssueIn(ProjectTreeFolder folder)
    {
        // Looks in SEC, where the imports land, and requires exactly one test in the folder.
        List<ProjectTreeItem> items = tree.getItemsInFolder(secured, folder, ProjectTreeService.TYPE.DEFINITION, admin);
        assertEquals(1, items.size());
        // getItem holds the issue id that the tree item refers to.
        return container.getStore().getIssue(items.get(0).getItem());
    }

    private static List<String> stepTexts(Issue test)
    {
        List<String> texts = new ArrayList<>();
        for (TestStep step : steps.getTestSteps(test))
        {
            // One line per step: its position, its name, then its description and expected result,
            // split by |.
            texts.add(step.getStepPosition() + " " + step.getName() + "|" + step.getDescription() + "|" + step.getExpectedResult());
        }
        return texts;
    }
}
