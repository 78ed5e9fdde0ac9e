/*
 * Builds a test-run result report from a stored result summary. createReport reloads the summary
 * through the result service and copies it, its tests, their steps and the step parameters into a
 * ResultDataSummary tree. Along the way it turns user keys into display names, component and
 * version ids into names, and issue traces into link groups. createXML marshals that tree with
 * JAXB into a DOM document. getReportHtml chains the two and runs the document through a bundled
 * XSLT stylesheet, passing localized labels as stylesheet parameters. The constructor's services
 * and the logger are the only state kept between calls.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryParameter;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceLink;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.model.objects.ResultDataIssue;
import com.landetra.testmanagement.model.objects.ResultDataIssueLink;
import com.landetra.testmanagement.model.objects.ResultDataParameter;
import com.landetra.testmanagement.model.objects.ResultDataStep;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.ResultDataTest;
import com.landetra.testmanagement.util.EnumConstants;
import com.landetra.testmanagement.util.HtmlContent;
import com.landetra.testmanagement.util.LoggerHelper;
import com.landetra.testmanagement.util.UrlHelper;
import com.landetra.testmanagement.util.WikiRendererHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Implementing the ResultSummaryReportService.
 */
public class ResultSummaryReportServiceImpl implements ResultSummaryReportService {
    /**
     * Source of the stored summary, tests, steps and parameters, and also of the state-code
     * mappings, folder parsing and parameter substitution used while building the report.
     */
    private final ResultService _resultService;
    private final UserManager _userManager;
    private final UrlHelper _urlHelper;
    /**
     * Loads the issue behind each test by its numeric id; a null result is handled by
     * parseIssueObject and parseIssueLinks.
     */
    private final IssueManager _issueManager;
    /**
     * Turns wiki markup in step texts and test descriptions into HTML fragments stored next to the
     * raw text.
     */
    private final WikiRendererHelper _wikiRendererHelper;
    /**
     * Supplies the localized labels that setIntlParameters hands to the stylesheet.
     */
    private final I18nHelper _i18nHelper;
    /**
     * Together with the link operation service below, it produces the issue links that
     * parseIssueLinks groups by link name.
     */
    private final IssueTraceService _issueTraceService;
    private final IssueTraceLinkOperationService _issueTraceLinkOperationService;
    /**
     * Consulted once per test, only to set the hasAttachments flag.
     */
    private final AttachmentService attachmentService;
    private final LoggerHelper loggerHelper;

    //region Public
    /**
     * Creates a new ResultSummaryReportServiceImpl object.
     */
    public ResultSummaryReportServiceImpl(ResultService resultService, UserManager userManager, UrlHelper urlHelper, IssueManager issueManager, WikiRendererHelper wikiRendererHelper, I18nHelper i18nHelper, IssueTraceService issueTraceService, IssueTraceLinkOperationService issueTraceLinkOperationService, AttachmentService attachmentService) {
        _resultService = resultService;
        _userManager = userManager;
        _urlHelper = urlHelper;
        _issueManager = issueManager;
        _wikiRendererHelper = wikiRendererHelper;
        _i18nHelper = i18nHelper;
        _issueTraceService = issueTraceService;
        _issueTraceLinkOperationService = issueTraceLinkOperationService;
        this.attachmentService= attachmentService;
        // Built here rather than injected; it records failures from createXML and from closing the
        // stylesheet stream.
        loggerHelper = new LoggerHelper(ResultSummaryReportServiceImpl.class);
    }

    /**
     * Creates a new result data summary object from a give result summary object.
     *
     * @param user    The logged in JIRA user performing the operation.
     * @param prj     The project the given result summary object belongs to.
     * @param plan    The test plan the given result summary object belongs to.
     * @param summary The result summary object to translate to a result data summary object.
     * @return The result data summary object mapped from the given result summary object.
     */
    public ResultDataSummary createReport(ApplicationUser applicationUser,User user, Project prj, TestPlan plan, ResultSummary summary) {
        // Each missing argument is rejected with InvalidParameterException naming that argument,
        // before any service is called.
        if (prj == null) {
            throw new InvalidParameterException("prj");
        }
        if (plan == null) {
            throw new InvalidParameterException("plan");
        }
        if (summary == null) {
            throw new InvalidParameterException("summary");
        }

        // The summary is reloaded scoped to this project and plan, and the fields below come from
        // that copy. If the service returns nothing for that id, it is rejected like a null
        // argument. The tests are later looked up with the passed summary object.
        ResultSummary resultSummary = _resultService.getSummary(prj, plan, summary.getID());
        if (resultSummary == null) {
            throw new InvalidParameterException("summary");
        }
        ResultDataSummary dsummary = new ResultDataSummary();
        dsummary.name = resultSummary.getName();
        dsummary.description = resultSummary.getDescription();
        dsummary.deleted = resultSummary.getDeleted();
        dsummary.created = resultSummary.getCreated();
        dsummary.started = resultSummary.getStarted();
        dsummary.finished = resultSummary.getFinished();
        dsummary.id = resultSummary.getID();
        // Components and versions are stored as comma-separated id strings and resolved against
        // the project here; see parseSummaryComponents.
        dsummary.components = parseSummaryComponents(prj, resultSummary.getTestComponents());
        dsummary.versions = parseSummaryVersions(prj, resultSummary.getTestFixVersions());
        dsummary.assignee = parseAssigneeName(resultSummary.getAssignee());
        // Holds the same id as the id field, but as text taken from the passed summary.
        dsummary.resultId = String.valueOf(summary.getID());
        // The plan is needed because a running summary of a deleted plan is reported as aborted.
        parseSummaryState(dsummary, resultSummary.getState(), plan);
        parseSummaryTests(dsummary,applicationUser,user,prj, plan, summary);
        return dsummary;
    }

    /**
     * Creates an XML document from a given result data summary object.
     *
     * @param report The result data summary object to create the XML document from.
     * @return The XML document created from the given result data summary object.
     */
    public Document createXML(ResultDataSummary report) {
        try {
            // A fresh builder, empty DOM and JAXB context are created on every call. The
            // marshaller writes the ResultDataSummary root element straight into the empty
            // document.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();
            JAXBContext context = JAXBContext.newInstance(ResultDataSummary.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(report, doc);
            return doc;
        } catch (Exception ex) {
            loggerHelper.error(ex);
            return null;
        }
    }

    /**
     * Creates an HTML View for the result data of the given summary.
     *
     * @param applicationUser The logged in JIRA user performing the operation.
     * @param prj             The project the given result summary object belongs to.
     * @param plan            The test plan the given result summary object belongs to.
     * @param summary         The result summary object to translate to a result data summary object.
     * @return The result data summary object HTML View.
     */
    public HtmlContent getReportHtml(ApplicationUser applicationUser,User user, Project prj, TestPlan plan, ResultSummary summary) throws TransformerException {
        // An InvalidParameterException from createReport is unchecked, so it passes through this
        // method without being wrapped.
        ResultDataSummary result = createReport(applicationUser,user,prj, plan, summary);
        Document document = createXML(result);
        if (document == null) {
            throw new TransformerException("The report data could not be converted to XML.");
        }
        // Names the JDK's internal XSLTC factory explicitly instead of relying on the default
        // TransformerFactory lookup.
        TransformerFactory tf =
            TransformerFactory.newInstance
                ("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                 null);

        // block external DTDs and stylesheets to protect against XXE
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

        DOMSource source = new DOMSource(document);
        StringWriter writer = new StringWriter();
        StreamResult output = new StreamResult(writer);
        // The stylesheet is read from the classpath root. The stream can be null if the resource
        // is absent, which is why the close below is guarded.
        InputStream input = this.getClass().getResourceAsStream("/xslt/resultdata-report.xsl");
        StreamSource xslStream = new StreamSource(input);
        Transformer t;
        // newTransformer compiles the whole stylesheet, so the stream is no longer needed
        // afterwards. Closing it in finally covers both success and a compile failure, and a
        // failed close is only logged.
        try {
            t = tf.newTransformer(xslStream);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    loggerHelper.error(ex);
                }
            }
        }
        // Parameters must be set before transform runs, because the stylesheet reads them during
        // the transformation.
        setIntlParameters(t);
        // The HTML is collected in memory in the StringWriter and returned as one string.
        t.transform(source, output);
        return new HtmlContent(writer.toString());
    }

    /**
     * Each label is looked up through the I18nHelper and passed under an intl-prefixed name. A
     * value is used only if the stylesheet declares a parameter with exactly that name, so a
     * rename must be made on both sides.
     */
    private void setIntlParameters(Transformer t) {
        t.setParameter("intlTest", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.test"));
        t.setParameter("intlDescription", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.description"));
        t.setParameter("intlExecutionResult", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.execution_result"));
        t.setParameter("intlStatus", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.status"));
        t.setParameter("intlExecutedBy", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.executed_by"));
        t.setParameter("intlCompleted", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.completed"));
        t.setParameter("intlIssueLinks", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.issuelinks"));
        t.setParameter("intlCreated", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.created"));
        t.setParameter("intlStarted", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.started"));
        t.setParameter("intlPassed", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.passed"));
        t.setParameter("intlFailed", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.failed"));
        t.setParameter("intlNotRun", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.not_run"));
        t.setParameter("intlRunning", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.running"));
        t.setParameter("intlAborted", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.aborted"));
        t.setParameter("intlSkipped", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.skipped"));
        t.setParameter("intlNoTestStepsDefined", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.no_test_steps_defined"));
        t.setParameter("intlComponents", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.components"));
        t.setParameter("intlVersions", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.versions"));
        t.setParameter("intlNone", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.none"));
        t.setParameter("intlDeleted", _i18nHelper.getText("com.landetra.testmanagement.model.service.resultsummaryreport.xsl.deleted"));
    }
    //endregion



    //region Private
    private ArrayList<String> parseSummaryComponents(Project project, String componentsStr) {
        // Each comma-separated entry is parsed as a long and matched by a linear scan of the
        // project's components. Ids with no match are dropped silently, and an empty string yields
        // the single unlocalized entry "None". For example, "3,7" with only component 3 present
        // gives a list holding just component 3's name. A non-numeric entry throws
        // NumberFormatException.
        ArrayList<String> components = new ArrayList<String>();
        if (!componentsStr.isEmpty()) {
            for (String componentStr : componentsStr.split(",")) {
                long id = Long.parseLong(componentStr);
                for (ProjectComponent component : project.getProjectComponents()) {
                    if (component.getId() == id) {
                        components.add(component.getName());
                        break;
                    }
                }
            }
        } else {
            components.add("None");
        }
        return components;
    }

    /**
     * Same rules as parseSummaryComponents, applied to the project's versions. An empty string
     * gives ["None"], unknown ids are skipped and non-numeric entries throw NumberFormatException.
     */
    private ArrayList<String> parseSummaryVersions(Project project, String versionsStr) {
        ArrayList<String> versions = new ArrayList<String>();
        if (!versionsStr.isEmpty()) {
            for (String versionStr : versionsStr.split(",")) {
                long id = Long.parseLong(versionStr);
                for (Version version : project.getVersions()) {
                    if (version.getId() == id) {
                        versions.add(version.getName());
                        break;
                    }
                }
            }
        } else {
            versions.add("None");
        }
        return versions;
    }

    /**
     * Both a null key and a key with no matching user give an empty string rather than null.
     */
    private String parseAssigneeName(String assigneeKey) {
        String assigneeName = "";
        if (assigneeKey != null) {
            ApplicationUser assigneeUser = _userManager.getUserByKey(assigneeKey);
            if (assigneeUser != null)
                assigneeName = assigneeUser.getDisplayName();
        }
        return assigneeName;
    }

    /**
     * If the service returns null or an empty list, dsummary.tests stays unset (null) rather than
     * becoming an empty list. Each test is mapped independently and appended in the order the
     * service returns them.
     */
    private void parseSummaryTests(ResultDataSummary dsummary, ApplicationUser applicationUser,User user, Project project, TestPlan plan, ResultSummary summary) {
        List<ResultSummaryTest> tests = _resultService.getTests(project, plan, summary);
        if (tests != null && !tests.isEmpty()) {
            dsummary.tests = new ArrayList<ResultDataTest>();
            for (ResultSummaryTest summaryTest : tests) {
                ResultDataTest dtest = new ResultDataTest();
                // A key that resolves to no user is shown as the raw key, without a profile URL.
                ApplicationUser testExecutedBy = _userManager.getUserByKey(summaryTest.getExecutedBy());
                if (testExecutedBy != null) {
                    dtest.executedBy = testExecutedBy.getDisplayName();
                    dtest.executedByUrl = _urlHelper.createUrlFor(testExecutedBy);
                } else {
                    dtest.executedBy = summaryTest.getExecutedBy();
                    dtest.executedByUrl = null;
                }
                dtest.name = summaryTest.getName();
                dtest.description = summaryTest.getDescription();
                dtest.finished = summaryTest.getFinished();
                dtest.id = summaryTest.getID();
                dtest.failureMessage = summaryTest.getFailureMessage();
                // Wrapping the folder list in a new ArrayList gives the data object its own
                // mutable list.
                dtest.folders = new ArrayList<String>(_resultService.stringToFolders(summaryTest.getFolders()));
                // Attachments are looked up in the project under the key "<summaryId>.<testId>",
                // so summary 12 and test 5 give "12.5". Only whether that list is empty is
                // recorded.
                dtest.hasAttachments=!this.attachmentService.get(project.getKey(), String.valueOf(summary.getID()) + "." + String.valueOf(summaryTest.getID()), AttachmentType.TEST_RESULT).isEmpty();
                // The issue may be null. parseIssueObject then falls back to the stored key, and
                // parseIssueLinks leaves issueLinks unset.
                Issue issue = _issueManager.getIssueObject(Long.valueOf(summaryTest.getIssueId()));
                parseIssueObject(dtest, issue, summaryTest.getIssueKey(), summaryTest.getDescription());
                parseTestState(dtest, summaryTest.getState());
                parseIssueLinks(applicationUser,user,dtest, issue);
                parseSummaryTestSteps(dtest, project, plan, summaryTest);
                dsummary.tests.add(dtest);
            }
        }
    }

    /**
     * Steps named "NO_STEPS" are skipped as a marker. If every step is such a marker, dtest.steps
     * ends up an empty list, whereas no steps at all leaves it null. The HTML renderings are made
     * from the raw texts before parameter substitution rewrites name, description and expected
     * result.
     */
    private void parseSummaryTestSteps(ResultDataTest dtest, Project project, TestPlan plan, ResultSummaryTest summaryTest) {
        List<ResultSummaryStep> steps = _resultService.getSteps(project, plan, summaryTest);
        if (steps != null && !steps.isEmpty()) {
            dtest.steps = new ArrayList<ResultDataStep>();
            for (ResultSummaryStep summaryStep : steps) {
                if (!summaryStep.getName().equals("NO_STEPS")) {
                    ResultDataStep dstep = new ResultDataStep();
                    ApplicationUser stepExecutedBy = _userManager.getUserByKey(summaryStep.getExecutedBy());
                    if (stepExecutedBy != null) {
                        dstep.executedBy = stepExecutedBy.getDisplayName();
                        dstep.executedByUrl = _urlHelper.createUrlFor(stepExecutedBy);
                    } else {
                        dstep.executedBy = summaryStep.getExecutedBy();
                        dstep.executedByUrl = null;
                    }
                    dstep.name = summaryStep.getName();
                    dstep.description = summaryStep.getDescription();
                    dstep.descriptionHtml = _wikiRendererHelper.getHtmlForText(summaryStep.getDescription());
                    dstep.run = summaryStep.getRun();
                    dstep.id = summaryStep.getID();
                    dstep.expectedResult = summaryStep.getExpectedResult();
                    dstep.expectedResultHtml = _wikiRendererHelper.getHtmlForText(summaryStep.getExpectedResult());
                    dstep.failureMessage = summaryStep.getFailureMessage();
                    parseStepState(dstep, summaryStep.getState());
                    // The parameters are fetched by test, not by step, so every step of a test
                    // receives the same parameter list through a separate service call.
                    parseSummaryTestStepParameters(dstep, project, plan, summaryTest);
                    dtest.steps.add(dstep);
                }
            }
        }
    }

    /**
     * Copies every parameter into the step, then substitutes them into name, description and
     * expected result. The original* fields are set only when substitution actually changed a
     * text, so they stay null for texts without parameters. With no parameters, nothing is
     * substituted and dstep.parameters stays null.
     */
    private void parseSummaryTestStepParameters(ResultDataStep dstep, Project project, TestPlan plan, ResultSummaryTest summaryTest) {
        List<ResultSummaryParameter> parameters = _resultService.getParameters(project, plan, summaryTest);
        if (parameters != null && !parameters.isEmpty()) {
            dstep.parameters = new ArrayList<ResultDataParameter>();
            for (ResultSummaryParameter summaryParameter : parameters) {
                ResultDataParameter dparameter = new ResultDataParameter();
                dparameter.key = summaryParameter.getKey();
                dparameter.identifier = summaryParameter.getIdentifier();
                dparameter.value = summaryParameter.getValue();
                dstep.parameters.add(dparameter);
            }

            String stepName = _resultService.replaceParameters(dstep.name, parameters);
            String stepDescription = _resultService.replaceParameters(dstep.description, parameters);
            String stepExpectedResult = _resultService.replaceParameters(dstep.expectedResult, parameters);

            if (!stepName.equals(dstep.name)) {
                dstep.originalName = dstep.name;
                dstep.name = stepName;
            }
            if (!stepDescription.equals(dstep.description)) {
                dstep.originalDescription = dstep.description;
                dstep.description = stepDescription;
            }
            if (!stepExpectedResult.equals(dstep.expectedResult)) {
                dstep.originalExpectedResult = dstep.expectedResult;
                dstep.expectedResult = stepExpectedResult;
            }
        }
    }

    /**
     * With no issue, the URL is set to an empty string and the key stored on the test is kept, so
     * the report can still show it. Status and type stay unset when the issue has none. The text
     * rendered is the test's stored description, rendered in the context of the issue's
     * description field.
     */
    private void parseIssueObject(ResultDataTest dtest, Issue issue, String issueKey, String issueDescription) {
        if (issue != null) {
            dtest.issueUrl = _urlHelper.createUrlFor(issue);
            dtest.issueKey = issue.getKey();
            Status issueStatus = issue.getStatusObject();
            if (issueStatus != null) {
                dtest.issueStatus = issueStatus.getName();
            }
            IssueType issueType = issue.getIssueTypeObject();
            if (issueType != null) {
                dtest.issueType = issueType.getName();
            }
            try {
                dtest.descriptionRendered = _wikiRendererHelper.renderWiki(issue, "description", issueDescription);
            } catch (Exception ex) {
                // a failed rendering leaves the rendered description unset
            }
        } else {
            dtest.issueUrl = "";
            dtest.issueKey = issueKey;
        }
    }

    /**
     * All flags are reset first and then at most one is set. A RUNNING state becomes aborted when
     * the plan is deleted, and running otherwise. A mapped state outside these four cases leaves
     * every flag false.
     */
    private void parseSummaryState(ResultDataSummary dsummary, long state, TestPlan plan) {
        EnumConstants.SummaryState curstate = _resultService.mapToSummaryState(state);
        dsummary.notrun = false;
        dsummary.failed = false;
        dsummary.passed = false;
        dsummary.running = false;
        dsummary.aborted = false;
        switch (curstate) {
            case NOT_RUN:
                dsummary.notrun = true;
                break;
            case RUNNING:
                if (plan.getDeleted()) {
                    dsummary.aborted = true;
                } else {
                    dsummary.running = true;
                }
                break;
            case FAILED:
                dsummary.failed = true;
                break;
            case PASSED:
                dsummary.passed = true;
                break;
        }
    }

    /**
     * Same pattern as parseSummaryState, but tests have a skipped flag and no running or aborted
     * case. An unmatched state leaves all four flags false.
     */
    private void parseTestState(ResultDataTest dtest, long state) {
        EnumConstants.TestState curstate = _resultService.mapToTestState(state);
        dtest.notrun = false;
        dtest.failed = false;
        dtest.passed = false;
        dtest.skipped = false;
        switch (curstate) {
            case NOT_RUN:
                dtest.notrun = true;
                break;
            case FAILED:
                dtest.failed = true;
                break;
            case PASSED:
                dtest.passed = true;
                break;
            case SKIPPED:
                dtest.skipped = true;
                break;
        }
    }

    /**
     * Mirrors parseTestState for steps, using the step state mapping; at most one of the four
     * flags ends up true.
     */
    private void parseStepState(ResultDataStep dstep, long state) {
        EnumConstants.StepState curstate = _resultService.mapToStepState(state);
        dstep.notrun = false;
        dstep.failed = false;
        dstep.passed = false;
        dstep.skipped = false;
        switch (curstate) {
            case NOT_RUN:
                dstep.notrun = true;
                break;
            case FAILED:
                dstep.failed = true;
                break;
            case PASSED:
                dstep.passed = true;
                break;
            case SKIPPED:
                dstep.skipped = true;
                break;
        }
    }

    /**
     * Without an issue, the method returns early and dtest.issueLinks stays null; with one, it is
     * always set, possibly to an empty list. Linked issues are grouped by link name in first-seen
     * order. For example, links (blocks A), (relates B), (blocks C) become [blocks: A, C] and
     * [relates: B].
     */
    private void parseIssueLinks(ApplicationUser applicationUser,User user, ResultDataTest dtest, Issue issue) {
        if (issue == null)
            return;
        IssueTraceRoot traces = _issueTraceService.getTraces(applicationUser,user, issue);
        List<IssueTraceLink> traceLinks = _issueTraceLinkOperationService.createLinksFromTraces(traces);
        ArrayList<ResultDataIssueLink> result = new ArrayList<ResultDataIssueLink>();
        // Kept parallel to result, so a name's index in this list is the index of its group in
        // result.
        ArrayList<String> createdLinkNames = new ArrayList<String>();
        for (IssueTraceLink traceLink : traceLinks) {
            IssueTrace issueTrace = traceLink.getTrace();
            String linkedIssueKey = issueTrace.getIssue().getKey();
            String linkName = traceLink.getLinkName();
            ResultDataIssue resultIssue = new ResultDataIssue();
            resultIssue.key = linkedIssueKey;
            resultIssue.type = issueTrace.getIssue().getIssueTypeObject().getName();
            resultIssue.typeIconUrl = _urlHelper.createIconUrlFor(issueTrace.getIssue());
            resultIssue.url = _urlHelper.createUrlFor(issueTrace.getIssue());

            // A match appends to the existing group; otherwise a new group is created and its name
            // recorded at the same index.
            long linkNameIndex = createdLinkNames.indexOf(linkName);
            if (linkNameIndex > -1) {
                result.get((int)linkNameIndex).linkedIssues.add(resultIssue);
            } else {
                ResultDataIssueLink resultIssueLink = new ResultDataIssueLink();
                resultIssueLink.linkName = linkName;
                ArrayList<ResultDataIssue> resultIssueList = new ArrayList<ResultDataIssue>();
                resultIssueList.add(resultIssue);
                resultIssueLink.linkedIssues = resultIssueList;
                result.add(resultIssueLink);
                createdLinkNames.add(linkName);
            }
        }
        dtest.issueLinks = result;
    }
    //endregion

}
