/*
 * Builds export objects and XML documents for project trees and coverage reports. getTreeIssue
 * turns one tree item into a TreeIssueExport. It fills the issue basics only when the user may
 * browse the issue and, on request, adds attributes, sorted links, test steps and parameters.
 * checkSpecialChar later strips double quotes from a whole tree export. createCoverageData turns
 * per-column issue lists into nested CoverageIssue rows, walking columns from last to first so
 * that each issue can pick up the already built children of the next column. Every create...XML
 * method hands its data object to one shared step that marshals it with JAXB into a fresh DOM
 * Document.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.objects.IssueTrace;
import com.landetra.testmanagement.model.objects.IssueTraceRoot;
import com.landetra.testmanagement.model.objects.export.CoverageAdditionalIssueFields;
import com.landetra.testmanagement.model.objects.export.CoverageDataColumnHeader;
import com.landetra.testmanagement.model.objects.export.CoverageExecutionColumnHeader;
import com.landetra.testmanagement.model.objects.export.CoverageExecutionData;
import com.landetra.testmanagement.model.objects.export.CoverageExportData;
import com.landetra.testmanagement.model.objects.export.CoverageHeader;
import com.landetra.testmanagement.model.objects.export.CoverageIssue;
import com.landetra.testmanagement.model.objects.export.CoverageLinkedIssues;
import com.landetra.testmanagement.model.objects.export.ExecutionHeaderInfo;
import com.landetra.testmanagement.model.objects.export.HeaderInfo;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportData;
import com.landetra.testmanagement.model.objects.export.ResultSummariesExportSingleData;
import com.landetra.testmanagement.model.objects.export.TestPlansData;
import com.landetra.testmanagement.model.objects.export.TreeExportData;
import com.landetra.testmanagement.model.objects.export.TreeFolderExport;
import com.landetra.testmanagement.model.objects.export.TreeIssueAttribute;
import com.landetra.testmanagement.model.objects.export.TreeIssueAttributes;
import com.landetra.testmanagement.model.objects.export.TreeIssueExport;
import com.landetra.testmanagement.model.objects.export.TreeIssueLink;
import com.landetra.testmanagement.model.objects.export.TreeIssueLinks;
import com.landetra.testmanagement.model.objects.export.TreeIssueParameter;
import com.landetra.testmanagement.model.objects.export.TreeIssueParameters;
import com.landetra.testmanagement.model.objects.export.TreeIssueTeststep;
import com.landetra.testmanagement.model.objects.export.TreeIssueTeststeps;
import com.landetra.testmanagement.model.objects.export.TreesExportData;
import com.landetra.testmanagement.servlets.CoverageDataServlet;
import com.landetra.testmanagement.util.FieldRetrievalHelper;
import com.landetra.testmanagement.util.HTMLLinkExtractor;
import com.landetra.testmanagement.util.UrlHelper;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

/**
 * All fields are final and assigned once in the constructor, and the maps and lists used by
 * createCoverageData are local to each call, so separate calls share no data through this object.
 */
public class ExportServiceImpl implements ExportService {

    private final UrlHelper urlHelper;
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;
    private final RendererManager rendererManager;
    private final FieldManager fieldManager;
    private final TestStepService _testStepService;
    private final ParameterService _parameterService;
    private final IssueTraceService issueTraceService;
    /**
     * Used here only for the folder and item lookups behind the position calculation.
     */
    private final ProjectTreeService _projectTreeService;
    private final FieldLayoutManager fieldLayoutManager;
    private final  FieldValueRetrievalService fieldValueRetrievalService;
    private final BlackListFieldService blackListFieldService;
    private final IssueOperationService issueOperationService;
    /**
     * Supplies the folder chain of an item and the folder names derived from it for the export
     * path.
     */
    private final ProjectTreeOperationService projectTreeOperationService;

        /**
         * Orders traces by the link label shown for them: the inward text when the trace is
         * inbound, the outward text otherwise. Equal labels fall back to the linked issue id, so
         * traces with the same label get a fixed order; for example, two 'tests' links to ids
         * 10200 and 10107 sort 10107 first.
         */
        private class IssueTraceComparator implements Comparator<IssueTrace> {

        @Override
        public int compare(IssueTrace left, IssueTrace right) {
            // A null trace raises an exception instead of being sorted to one end, so Arrays.sort
            // fails as a whole if the trace array holds a null.
            if (left == null)
                throw new InvalidParameterException("left");

            if (right == null)
                throw new InvalidParameterException("right");

            String leftName = left.getInbound() ? left.getLinkType().getInward() : left.getLinkType().getOutward();
            String rightName = right.getInbound() ? right.getLinkType().getInward() : right.getLinkType().getOutward();

            // String.compareTo is case-sensitive and compares code points, so 'Blocks' sorts
            // before 'blocks'.
            int cmp = leftName.compareTo(rightName);
            if (cmp == 0)
                return left.getIssue().getId().compareTo(right.getIssue().getId());

            return cmp;
        }
    }

    /**
     * Only stores the collaborators and looks nothing up, so a null dependency first shows when a
     * method that uses it runs.
     */
    public ExportServiceImpl(UrlHelper urlHelper, ProjectManager projectManager, PermissionManager permissionManager, RendererManager rendererManager, FieldManager fieldManager, TestStepService testStepService, ParameterService parameterService, IssueTraceService issueTraceService, ProjectTreeService projectTreeService, FieldLayoutManager fieldLayoutManager, FieldValueRetrievalService fieldValueRetrievalService, BlackListFieldService blackListFieldService, IssueOperationService issueOperationService, ProjectTreeOperationService projectTreeOperationService) {
        this.urlHelper = urlHelper;
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
        this.rendererManager = rendererManager;
        this.fieldManager = fieldManager;
        _testStepService = testStepService;
        _parameterService = parameterService;
        this.issueTraceService = issueTraceService;
        _projectTreeService = projectTreeService;
        this.fieldLayoutManager = fieldLayoutManager;
        this.fieldValueRetrievalService = fieldValueRetrievalService;
        this.blackListFieldService = blackListFieldService;
        this.issueOperationService = issueOperationService;
        this.projectTreeOperationService = projectTreeOperationService;
    }

    /**
     * Always returns an object carrying the tree item id and its 1-based position in its folder.
     * Issue data is added only when the issue is found and the user has browse permission;
     * otherwise every other field keeps its default.
     */
    @Override
    public TreeIssueExport getTreeIssue(ApplicationUser appUser, Project prj, ProjectTreeItem treeItem, Boolean showExtendedInfo) {

        TreeIssueExport result = new TreeIssueExport();
        result.id = treeItem.getID();

        // calculate absolute item position
        result.position = calculateAbsoluteItemPosition(treeItem, appUser);

        // The item's value is used as the issue id. This lookup runs before the try block, so a
        // failure here is not wrapped by the catch below.
        MutableIssue issue = issueOperationService.getIssueObject(Long.valueOf(treeItem.getItem()), appUser);

        try {
            // Without browse permission nothing from the issue is copied, so the key, summary and
            // description of an issue hidden from this user never enter the export.
            if (issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, appUser)) {

                result.issueId = issue.getId();
                result.key = issue.getKey();
                result.summary = issue.getSummary();
                result.description= issue.getDescription();
                result.url = urlHelper.createUrlFor(issue);
                result.iconUrl = urlHelper.createIconUrlFor(issue);


                result.issueType = issue.getIssueTypeObject().getName();

                result.status =  issue.getStatusObject().getName();
                result.statusUrl = urlHelper.createIconUrlFor(issue.getStatusObject());

                // The folder chain from the root down to the item's folder is turned into folder
                // names, which feed both the path list and the combined path string.
                List<ProjectTreeFolder> pathFolders = projectTreeOperationService.getPathByItem(prj,treeItem);

                ArrayList<String> userPath = projectTreeOperationService.getPathByFolders(pathFolders);

                result.path = userPath;

                // Builds a backslash-separated path headed by the project name. For project Alpha
                // with folders Specs and Login the result is \Alpha\Specs\Login, and an item
                // directly at the root gives just \Alpha.
                String combinedPath = "\\" + prj.getName();
                for (String folder : userPath) {
                    combinedPath += "\\" + folder;
                }
                result.combinedPath = combinedPath;

                Priority priorityObject = issue.getPriorityObject();

                // An issue may have no priority; then priority and priorityUrl stay null in the
                // export.
                if (priorityObject != null) {

                    result.priority = priorityObject.getName();
                    result.priorityUrl = urlHelper.createIconUrlFor(priorityObject);
                }

                // The description is rendered through the renderer configured in the issue's field
                // layout. If the layout has no description item, descriptionHTML stays null.
                FieldLayoutItem layoutitem  = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem("description");

                if(layoutitem != null) {
                    result.descriptionHTML = rendererManager.getRenderedContent(layoutitem, issue);
                    // The rendered HTML is passed through HTMLLinkExtractor together with the URL
                    // helper, and the rewritten HTML replaces what the renderer produced.
                    HTMLLinkExtractor htmlLinkExtractor = new HTMLLinkExtractor(urlHelper);
                    result.descriptionHTML = htmlLinkExtractor.fixHTMLLinks(result.descriptionHTML);
                }

                // showExtendedInfo is unboxed here. A null value throws, and the catch below
                // passes the failure on to the caller.
                if(showExtendedInfo) {
                    processExtendedInfo(appUser, result, issue);
                }
            }
        }
        catch (Exception ex) {
            // Any failure is passed on, so a partly filled result is never returned.
            throw new IllegalStateException("Could not build export item for tree item " + treeItem.getID(), ex);
        }

        return result;
    }

    /**
     * Adds the detail sections to an export item whose basics are already filled. Attributes are
     * always set, even as an empty list, while links, teststeps and parameters are set only when
     * there is data and otherwise stay null; checkSpecialCharIssues relies on those null checks.
     */
    private void processExtendedInfo(ApplicationUser appUser, TreeIssueExport result, MutableIssue issue) {
        // additional fields
        ArrayList<TreeIssueAttribute> attributes = new ArrayList<>();
        // Yields field names mapped to display values; the iteration order of this map decides the
        // order of the attributes in the export.
        Map<String, String>  allAvailableFieldsWithValues = FieldRetrievalHelper.getAvailableFieldsWithValues(fieldManager, issue, appUser, fieldValueRetrievalService, urlHelper, blackListFieldService, null);

        Iterator<?> it = allAvailableFieldsWithValues.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            TreeIssueAttribute issueAttribute = new TreeIssueAttribute();
            issueAttribute.name = pair.getKey().toString();
            issueAttribute.value = pair.getValue().toString();
            attributes.add(issueAttribute);

            // Each entry is removed once it is copied, so the map returned by the helper is empty
            // after the loop.
            it.remove();
        }
        TreeIssueAttributes treeIssueAttributes = new TreeIssueAttributes();
        treeIssueAttributes.attributes = attributes;
        result.attributes = treeIssueAttributes;

        // links

        List<IssueTraceRoot> traces =
                issueTraceService.getTraces(
                        appUser,
                        appUser.getDirectoryUser(),
                        MessageFormat.format("key = {0}", issue.getKey()));

        // Only the first root returned by the key query is used. When no root comes back, or it
        // has no traces, links stays null.
        if (!traces.isEmpty() && traces.get(0).getTraces().size() > 0) {

            List<IssueTrace> tracesUse = traces.get(0).getTraces();

            // The traces are copied into an array before sorting, so the list held by the trace
            // root keeps its original order.
            IssueTrace[] sortedTraces = new IssueTrace[tracesUse.size()];
            tracesUse.toArray(sortedTraces);

            Arrays.sort(sortedTraces, new IssueTraceComparator());

            ArrayList<TreeIssueLink> treeIssueLinkArrayList = new ArrayList<>();

            // One link is appended per trace in sorted order, so links sharing a label end up next
            // to each other in the export.
            processIssueTrace(sortedTraces, treeIssueLinkArrayList);

            TreeIssueLinks treeIssueLinks = new TreeIssueLinks();
            treeIssueLinks.links = treeIssueLinkArrayList;
            result.links = treeIssueLinks;
        }


        // test steps

        List<TestStep> testSteps = _testStepService.getTestSteps(issue);

        // Step fields are copied one to one, with the expected result stored as the step's result.
        if(!testSteps.isEmpty()) {

            ArrayList<TreeIssueTeststep> treeIssueTeststepArrayList = new ArrayList<>();

            for (TestStep testStep : testSteps) {
                TreeIssueTeststep treeIssueTeststep = new TreeIssueTeststep();
                treeIssueTeststep.id = testStep.getID();
                treeIssueTeststep.name = testStep.getName();
                treeIssueTeststep.description = testStep.getDescription();
                treeIssueTeststep.result = testStep.getExpectedResult();
                treeIssueTeststepArrayList.add(treeIssueTeststep);
            }
            TreeIssueTeststeps treeIssueTeststeps = new TreeIssueTeststeps();
            treeIssueTeststeps.teststeps = treeIssueTeststepArrayList;
            result.teststeps = treeIssueTeststeps;
        }


        // parameters

        List<Parameter> parameters = _parameterService.getParameters(issue.getId());

        // Each parameter becomes a key/value pair in service order; an issue without parameters
        // leaves the section null.
        if(parameters.size() > 0) {
            ArrayList<TreeIssueParameter> treeIssueParametersArrayList = new ArrayList<>();
            for(Parameter parameter : parameters) {
                TreeIssueParameter treeIssueParameter = new TreeIssueParameter();
                treeIssueParameter.key = parameter.getKey();
                treeIssueParameter.value = parameter.getValue();
                treeIssueParametersArrayList.add(treeIssueParameter);
            }
            TreeIssueParameters treeIssueParameters = new TreeIssueParameters();
            treeIssueParameters.parameter = treeIssueParametersArrayList;
            result.parameters = treeIssueParameters;
        }
    }

    /**
     * Converts each trace into a TreeIssueLink in array order. inward is true only for inbound
     * traces, and those take the link type's inward text as their link name.
     */
    private void processIssueTrace(IssueTrace[] sortedTraces, ArrayList<TreeIssueLink> treeIssueLinkArrayList) {
        for(IssueTrace trace : sortedTraces) {
            TreeIssueLink treeIssueLink = new TreeIssueLink();

            IssueLinkType linkType = trace.getLinkType();
            Issue issueTrace = trace.getIssue();
            // Read up front because it may be null; then the link's priority stays unset.
            Priority issueTracePriority = issueTrace.getPriorityObject();

            treeIssueLink.inward = false;

            String linkName;

            if(trace.getInbound()) {
                linkName = linkType.getInward();
                treeIssueLink.inward = true;
            } else
                linkName = linkType.getOutward();

            treeIssueLink.linkName = linkName;
            treeIssueLink.issueKey = issueTrace.getKey();
            treeIssueLink.issueUrl = urlHelper.createUrlFor(issueTrace);
            treeIssueLink.issueSummary = issueTrace.getSummary();
            treeIssueLink.status = issueTrace.getStatusObject().getName();

            if (issueTracePriority != null)
                treeIssueLink.priority = issueTracePriority.getName();

            treeIssueLinkArrayList.add(treeIssueLink);
        }
    }

    /**
     * Returns the item's 1-based position among the definition items of its folder as listed for
     * this user, so an item third in that list gives 3. If the item is not in the list, the loop
     * runs to the end and the result is one more than the number of items.
     */
    private long calculateAbsoluteItemPosition(ProjectTreeItem item, ApplicationUser appUser)
    {
        long absPosition = 1;
        // TODO is there a faster way to get the absolute position?
        Project prj = projectManager.getProjectObj(item.getProject());
        ProjectTreeFolder folder = _projectTreeService.getFolder(prj, item.getFolder());
        // Only items returned for the DEFINITION type and this user are counted, so the position
        // depends on what that listing includes and how it orders it.
        for(ProjectTreeItem i : _projectTreeService.getItemsInFolder(prj, folder, ProjectTreeService.TYPE.DEFINITION, appUser))
        {
            if (i.getID() == item.getID())
                break;
            absPosition++;
        }
        return absPosition;
    }

    /**
     * Each create...XML method passes its argument to createXML unchanged; the declared parameter
     * type only decides which class JAXB builds its context from.
     */
    @Override
    public Document createTreesXML(TreesExportData treesExportData) {
        return createXML(treesExportData);
    }

    @Override
    public Document createPlanOverviewXML(TestPlansData testPlansData) {
        return  createXML(testPlansData);
    }

    @Override
    public Document createPlanExecutionOverviewXML(ResultSummariesExportData resultSummariesExportData) {
        return createXML(resultSummariesExportData);
    }

    /**
     * Takes the same data type as the execution overview and goes through the same marshalling, so
     * equal input gives identical XML; any difference between the two exports comes from how the
     * caller fills the data.
     */
    @Override
    public Document createPlanExecutionDetailsXML(ResultSummariesExportData resultSummariesExportData) {
        return createXML(resultSummariesExportData);
    }

    @Override
    public Document createPlanExecutionSinglesXML(ResultSummariesExportSingleData resultSummariesExportSingleData) {
        return createXML(resultSummariesExportSingleData);
    }

    @Override
    public Document createCoverageXML(CoverageExportData coverageExportData) {
        return createXML(coverageExportData);
    }

    /**
     * If anything in the build throws, this method prints the stack trace and returns null, so
     * callers must handle a missing result. Columns are walked from the last to the first. For
     * column i, the map built for column i+1 already holds that column's issues grouped by parent
     * key, which lets each issue in column i take its children, row span and child count. Only
     * issues of column 0 become top-level rows.
     */
    @Override
    public CoverageExportData createCoverageData(ArrayList<ArrayList<CoverageDataServlet.IssueForColumn>> issueForColumnsList, ArrayList<HeaderInfo> headerInfos, ArrayList<CoverageExecutionData> executions, Map<String, CoverageAdditionalIssueFields> additionalFieldsByIssueKey) {

        try {
            CoverageExportData coverageExportData = new CoverageExportData();
            ArrayList<CoverageHeader> coverageHeaders = new ArrayList<>();

            processHeaderInfo(headerInfos, coverageHeaders);

            coverageExportData.coverageHeader = coverageHeaders;

            ArrayList<CoverageIssue> coverageIssueList = new ArrayList<>();
            // Maps a column index, written as a string, to that column's parent-key map. It is
            // filled after each column so that the next, lower column can read it.
            HashMap<String, HashMap<String, ArrayList<CoverageIssue>>> covStringArrayListHashMaps = new HashMap<>();
            // Counts top-level rows only; addCoverageIssueData advances it for issues in column 0
            // and hands back the new value.
            int rowCounter = 0;

            for(int i = issueForColumnsList.size() - 1; i >= 0; i--)  { //columns ...

                HashMap<String, ArrayList<CoverageIssue>> covStringHashMapForRow = new HashMap<>();

                ArrayList<CoverageDataServlet.IssueForColumn> issueForColumns = issueForColumnsList.get(i);

                for (CoverageDataServlet.IssueForColumn issueForColumn : issueForColumns) {
                    ArrayList<String []> paths = issueForColumn.paths;
                    ArrayList<String []> filteredPaths = new ArrayList<>();

                    // Identical paths for the same issue are dropped first, so an issue reached
                    // twice along the same path yields only one CoverageIssue.
                    filterPath(paths, filteredPaths);

                    Issue issue = issueForColumn.traceRoot.getIssue();

                    // Each distinct path yields its own CoverageIssue, so an issue reached through
                    // two different parents appears under both of them.
                    for (String[] path : filteredPaths) {
                            CoverageIssue coverageIssue = getCoverageIssue(issueForColumnsList, additionalFieldsByIssueKey, i, covStringHashMapForRow, issueForColumn, issue, path);
                            rowCounter = addCoverageIssueData(executions, coverageIssueList, covStringArrayListHashMaps, rowCounter, i, coverageIssue, issueForColumn);
                    }
                }
                // Stored only after the whole column is done, so issues in one column never see
                // their own column as children.
                covStringArrayListHashMaps.put(String.valueOf(i), covStringHashMapForRow);
            }
            coverageExportData.coverageIssuesRow = coverageIssueList;

            return coverageExportData;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Attaches children from the next column and numbers top-level rows. Row span sums the
     * children's spans, and a child with span 0 counts as 1: children with spans 0, 3 and 2 give
     * 1+3+2 = 6 and a child count of 3. An issue missing from the next column's map gets an empty
     * list, span 0 and count 0. For the last column there is no next map, so the values set in
     * getCoverageIssue stay.
     */
    private int addCoverageIssueData(ArrayList<CoverageExecutionData> executions, ArrayList<CoverageIssue> coverageIssueList, HashMap<String, HashMap<String, ArrayList<CoverageIssue>>> covStringArrayListHashMaps, int rowCounter, int i, CoverageIssue coverageIssue, CoverageDataServlet.IssueForColumn issueForColumn) {
        Integer temp = i + 1;
        if(covStringArrayListHashMaps.containsKey(String.valueOf(temp))) {
            HashMap<String, ArrayList<CoverageIssue>> stringArrayListHashMap = covStringArrayListHashMaps.get(String.valueOf(temp));
            CoverageLinkedIssues linkedIssues = new CoverageLinkedIssues();
            int rowSpan = 0;
            int childCount = 0;
            // Children were filed by checkIfExists under their parent's key, which is this issue's
            // key.
            if(stringArrayListHashMap.containsKey(coverageIssue.getKey())) {
                ArrayList<CoverageIssue> list = stringArrayListHashMap.get(coverageIssue.getKey());
                linkedIssues.linkedIssues = list;

                for (CoverageIssue ci : list) {
                    if (ci.getRowSpan() == 0)
                        rowSpan += 1;
                    else
                        rowSpan += ci.getRowSpan();

                    childCount += 1;
                }
            } else
                linkedIssues.linkedIssues = new ArrayList<>();

            coverageIssue.setRowSpan(rowSpan);
            coverageIssue.setChildCount(childCount);
            coverageIssue.setLinkedIssues(linkedIssues);
        }

        // Only first-column issues are numbered and listed; deeper issues reach the export only
        // through their parent's linkedIssues.
        if(i == 0) {
            coverageIssue.setRow(rowCounter);
            coverageIssueList.add(coverageIssue);
            rowCounter++;
        }

        // Executions are attached at every column level, but only where the column entry asks for
        // them, and up to its executionCount.
        if(issueForColumn.appendExecutions) {
            appendExecution(executions, coverageIssue, issueForColumn.executionCount);
        }

        return rowCounter;
    }

    /**
     * Adds the executions whose key matches the issue, in list order, and stops once the issue
     * holds execCount of them; with execCount 2 and matches e1, e2, e3, only e1 and e2 are added.
     * The count includes executions already on the issue. A limit of 0 or less is never equal to
     * the size after an add, so every matching execution is then added.
     */
    private void appendExecution(ArrayList<CoverageExecutionData> executions, CoverageIssue coverageIssue, int execCount) {
        for(CoverageExecutionData execution : executions) {

            if(!execution.key.equals(coverageIssue.getKey()))
                continue;

            coverageIssue.getExecutions().add(execution);
            if(coverageIssue.getExecutions().size() == execCount) {
                break;
            }
        }
    }

    /**
     * Builds one CoverageIssue from the Jira issue. For columns after the first, it also files the
     * issue under its parent key in the current column's map. The parent key is the last element
     * of the path, and the link names come from this issue's traces that point to that parent.
     */
    private CoverageIssue getCoverageIssue(ArrayList<ArrayList<CoverageDataServlet.IssueForColumn>> issueForColumnsList, Map<String, CoverageAdditionalIssueFields> additionalFieldsByIssueKey, int i, HashMap<String, ArrayList<CoverageIssue>> covStringHashMapForRow, CoverageDataServlet.IssueForColumn issueForColumn, Issue issue, String[] path) {
        CoverageIssue coverageIssue = new CoverageIssue();

        coverageIssue.setIssueId(issue.getId());
        coverageIssue.setKey(issue.getKey());
        coverageIssue.setUrl(urlHelper.createUrlFor(issue));
        coverageIssue.setIconUrl(urlHelper.createIconUrlFor(issue));
        coverageIssue.setSummary(issue.getSummary());
        // Row stays null here; only addCoverageIssueData sets it, and only for column 0.
        coverageIssue.setRow(null);

        coverageIssue.setLinkTypeNames(new ArrayList<String>());

        IssueType issueType = issue.getIssueType();

        if(issueType != null)
            coverageIssue.setIssueType(issueType.getName());

        Status statusObject = issue.getStatus();

        if(statusObject != null) {
            coverageIssue.setStatus(statusObject.getName());
            coverageIssue.setStatusUrl(urlHelper.createIconUrlFor(statusObject));
        }

        Priority priorityObject = issue.getPriority();

        if(priorityObject != null) {
            coverageIssue.setPriority(priorityObject.getName());
            coverageIssue.setPriorityUrl(urlHelper.createIconUrlFor(priorityObject));
        }

        // Additional fields are looked up by issue key; a key without an entry leaves them null.
        coverageIssue.setAdditionalFields(additionalFieldsByIssueKey.get(issue.getKey()));

        // Issues of the last column have no further column, so they start with span 0 and no
        // children; addCoverageIssueData keeps these values because it finds no map for the next
        // index.
        if(i == issueForColumnsList.size() - 1) {
            coverageIssue.setRowSpan(0);
            coverageIssue.setChildCount(0);
        }

        // First-column issues have no parent, so they get no link names and are not filed in any
        // map.
        if(i > 0) {
            String issueKey;
            int pathLength = path.length;
            issueKey = path[pathLength - 1];

            if(pathLength > 0) {
                processIssueTrace(issueForColumn, path[pathLength - 1], coverageIssue);
            }
            checkIfExists(covStringHashMapForRow, coverageIssue, issueKey);
        }
        return coverageIssue;
    }

    /**
     * Collects one link name per trace whose target key equals the parent key. Several link types
     * between the same two issues therefore give several names, in trace order.
     */
    private void processIssueTrace(CoverageDataServlet.IssueForColumn issueForColumn, String anObject, CoverageIssue coverageIssue) {
        for(IssueTrace it : issueForColumn.traceRoot.getTraces()) {
            if(it.getIssue().getKey().equals(anObject)) {
                String linkName;

                if(it.getInbound())
                    linkName = it.getLinkType().getInward();
                else
                    linkName = it.getLinkType().getOutward();

                coverageIssue.getLinkTypeNames().add(linkName);
            }
        }
    }

    /**
     * Copies paths into filteredPaths, skipping any path whose elements equal one already kept,
     * and keeps the order of first occurrence: [A,B], [A,C], [A,B] becomes [A,B], [A,C]. Each path
     * is compared with every kept path, so the cost grows with the square of the path count.
     */
    private void filterPath(ArrayList<String[]> paths, ArrayList<String[]> filteredPaths) {
        for(String[] path : paths) {
            boolean alreadyAdded = false;
            for(String[] filterPath : filteredPaths) {
                // ArrayUtils.isEquals compares the arrays element by element, not by reference.
                if(ArrayUtils.isEquals(filterPath, path))
                    alreadyAdded = true;
            }
            if(!alreadyAdded)
                filteredPaths.add(path);
        }
    }

    /**
     * Files the issue under its parent key, creating the list when the key is new. Within one
     * parent's list an issue key appears once: the first CoverageIssue wins, and later ones with
     * the same key are not added.
     */
    private void checkIfExists(HashMap<String, ArrayList<CoverageIssue>> covStringHashMapForRow, CoverageIssue coverageIssue, String issueKey) {
        if(covStringHashMapForRow.containsKey(issueKey)) {
            ArrayList<CoverageIssue> coverageIssues = covStringHashMapForRow.get(issueKey);
            boolean found = false;
            for (CoverageIssue issueToCompareTo : coverageIssues) {
                if(issueToCompareTo.getKey().equals(coverageIssue.getKey()))
                    found = true;
            }

            if(!found)
                coverageIssues.add(coverageIssue);
        } else {
            ArrayList<CoverageIssue> issuesToAdd = new ArrayList<>();
            issuesToAdd.add(coverageIssue);
            covStringHashMapForRow.put(issueKey, issuesToAdd);
        }
    }

    /**
     * Emits one data column header per HeaderInfo, joining its issue types and link types with ',
     * ', followed directly by an execution header when the info says one follows. Two infos, the
     * first with executions, therefore give three headers in the order data, execution, data.
     */
    private void processHeaderInfo(ArrayList<HeaderInfo> headerInfos, ArrayList<CoverageHeader> coverageHeaders) {
        for(HeaderInfo header : headerInfos) {
            CoverageDataColumnHeader coverageHeader = new CoverageDataColumnHeader();

            coverageHeader.label = header.label;

            coverageHeader.issueTypes = StringUtils.join(header.issueTypes, ", ");
            coverageHeader.linkTypes = StringUtils.join(header.linkTypes, ", ");

            coverageHeaders.add(coverageHeader);

            if(header.executionHeaderFollowing) {

                ExecutionHeaderInfo executionHeaderInfo = header.executionHeaderInfo;
                CoverageExecutionColumnHeader coverageExecutionHeader = new CoverageExecutionColumnHeader();
                coverageExecutionHeader.label = "Execution Status";

                // Without execution info the header keeps only its label, and its counts stay at
                // their defaults.
                if(executionHeaderInfo != null) {
                    coverageExecutionHeader.passedTests = executionHeaderInfo.getPassedTests();
                    coverageExecutionHeader.failedTests = executionHeaderInfo.getFailedTests();
                    coverageExecutionHeader.notExecutedTests = executionHeaderInfo.getNotExecutedTests();
                }
                coverageHeaders.add(coverageExecutionHeader);
            }
        }

    }

    /**
     * Marshals the given object into a new, empty DOM document, creating the JAXB context from the
     * runtime class of data on every call. Any failure, including a null argument, is printed and
     * null is returned, so callers get either a complete document or null.
     */
    private Document createXML(Object data) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            JAXBContext context = JAXBContext.newInstance(data.getClass());

            Marshaller marshaller = context.createMarshaller();
            marshaller.marshal(data, doc);

            return doc;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Handles only TreesExportData; any other object is left unchanged. The project key and every
     * folder and issue text in each tree are passed through replaceMultipleBackslash.
     */
    @Override
    public void checkSpecialChar(Object data) {
        // remove double quotes from all exported texts

        if(data instanceof TreesExportData) {
            TreesExportData trees = (TreesExportData)data;
            // replaceMultipleBackslash turns null into an empty string, so after this call none of
            // the handled fields is null and they marshal as empty values.
            trees.prjKey = replaceMultipleBackslash(trees.prjKey);
            for(TreeExportData tree : trees.tree) {
                for(TreeFolderExport folder : tree.treeFolders) {
                    checkSpecialCharFolders(folder);
                }
                checkSpecialCharIssues(tree.treeIssue);
            }
        }
    }

    /**
     * Recurses into subfolders and their issues before cleaning the folder's own fields, so
     * everything below a folder is handled; an argument that is not a folder is ignored.
     */
    private void checkSpecialCharFolders(Object data) {
        if(data instanceof TreeFolderExport) {
            TreeFolderExport folder = (TreeFolderExport)data;
            for(TreeFolderExport insideFolder : folder.folders) {
                checkSpecialCharFolders(insideFolder);
            }
            for(TreeIssueExport issue : folder.issues) {
                checkSpecialCharIssues(issue);
            }

            folder.description = replaceMultipleBackslash(folder.description);
            folder.name = replaceMultipleBackslash(folder.name);
            folder.nameDisplay = replaceMultipleBackslash(folder.nameDisplay);
        }
    }

    private void checkSpecialCharIssues(Object data) {
        if(data instanceof TreeIssueExport) {
            TreeIssueExport issue = (TreeIssueExport)data;
            for(TreeIssueAttribute attribute : issue.attributes.attributes) {
                attribute.name = replaceMultipleBackslash(attribute.name);
                attribute.value = replaceMultipleBackslash(attribute.value);
            }

            // Links, parameters and test steps stay null when processExtendedInfo found none, so
            // each is checked before iteration.
            if(issue.links != null) {
                for(TreeIssueLink link : issue.links.links) {
                    link.issueSummary = replaceMultipleBackslash(link.issueSummary);
                    link.issueUrl = replaceMultipleBackslash(link.issueUrl);
                    link.linkName = replaceMultipleBackslash(link.linkName);
                    link.priority = replaceMultipleBackslash(link.priority);
                    link.status = replaceMultipleBackslash(link.status);
                }
            }

            if(issue.parameters != null) {
                for (TreeIssueParameter parameter : issue.parameters.parameter) {
                    parameter.key = replaceMultipleBackslash(parameter.key);
                    parameter.value = replaceMultipleBackslash(parameter.value);
                }
            }

            if(issue.teststeps != null) {
                for (TreeIssueTeststep step : issue.teststeps.teststeps) {
                    step.description = replaceMultipleBackslash(step.description);
                    step.name = replaceMultipleBackslash(step.name);
                    step.result = replaceMultipleBackslash(step.result);
                }
            }

            issue.combinedPath = replaceMultipleBackslash(issue.combinedPath);
            issue.description = replaceMultipleBackslash(issue.description);
            issue.descriptionHTML = replaceMultipleBackslash(issue.descriptionHTML);
            issue.iconUrl = replaceMultipleBackslash(issue.iconUrl);
            issue.issueType = replaceMultipleBackslash(issue.issueType);
            issue.key = replaceMultipleBackslash(issue.key);
            issue.priority = replaceMultipleBackslash(issue.priority);
            issue.priorityUrl = replaceMultipleBackslash(issue.priorityUrl);
            issue.status = replaceMultipleBackslash(issue.status);
            issue.statusUrl = replaceMultipleBackslash(issue.statusUrl);
            issue.summary = replaceMultipleBackslash(issue.summary);
            issue.url = replaceMultipleBackslash(issue.url);
        }
    }

    /**
     * Removes every double quote from the string and maps null to an empty string; for example,
     * say "Hi" becomes say Hi.
     */
    private String replaceMultipleBackslash(String str) {
        return str != null ? str.replace("\"", "") : "";
    }

    /**
     * Pairs a folder list with one issue; the list reference is stored as given, so later changes
     * to it show in the returned object.
     */
    @Override
    public TreeExportData createTreeData(ArrayList<TreeFolderExport> treeDataFolders, TreeIssueExport issue) {
        TreeExportData treeExportData = new TreeExportData();
        treeExportData.treeFolders = treeDataFolders;
        treeExportData.treeIssue = issue;
        return treeExportData;
    }
}
