/*
 * Converts Jira issues and the plugin's stored tree, step, parameter and result records into the
 * beans that REST responses return. Issue references come from convertIssueToJSON or its
 * folder-item variant, and those feed the folder-tree builders. The tree builders start at the
 * project root or at one folder and walk every sub-folder depth first. The two execution methods
 * rebuild a stored result summary: they resolve the assignee, test project, components and
 * versions, then rebuild each stored test's path, parameters, steps with substituted text,
 * attachments and state. The class keeps no state between calls beyond the injected collaborators
 * and a logger, and date formatters are created inside each call.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.rest.json.UserBeanFactory;
import com.atlassian.jira.issue.fields.rest.json.beans.ComponentJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueRefJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.IssueTypeJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.issue.fields.rest.json.beans.PriorityJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.StatusJsonBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.landetra.testmanagement.model.ao.Attachment;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.ResultSummary;
import com.landetra.testmanagement.model.ao.ResultSummaryFilter;
import com.landetra.testmanagement.model.ao.ResultSummaryParameter;
import com.landetra.testmanagement.model.ao.ResultSummaryStep;
import com.landetra.testmanagement.model.ao.ResultSummaryTest;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.ao.TestStep;
import com.landetra.testmanagement.model.enums.AttachmentType;
import com.landetra.testmanagement.model.objects.FolderData;
import com.landetra.testmanagement.model.objects.FolderIssueData;
import com.landetra.testmanagement.model.objects.ParameterData;
import com.landetra.testmanagement.model.objects.ProjectData;
import com.landetra.testmanagement.model.objects.ResultDataSummary;
import com.landetra.testmanagement.model.objects.TestIssueExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanExecutionData;
import com.landetra.testmanagement.model.objects.TestPlanTestExecutionData;
import com.landetra.testmanagement.model.objects.TestStepData;
import com.landetra.testmanagement.model.objects.VersionData;
import com.landetra.testmanagement.model.service.AttachmentService;
import com.landetra.testmanagement.model.service.ParameterPlanValueService;
import com.landetra.testmanagement.model.service.ParameterService;
import com.landetra.testmanagement.model.service.ProjectTreeService;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.model.service.TestPlanOperationService;
import com.landetra.testmanagement.model.service.TestStepService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Every collaborator comes in through the constructor and is held in a final field; no field
 * changes after construction.
 */
public class ConverterHelperImpl implements ConverterHelper {

    /**
     * Created by the constructor rather than injected. It brackets convertTestStepAoToJson with
     * start and end calls and records step-mapping and attachment errors.
     */
    private final LoggerHelper _loggerHelper;
    private final UrlHelper _urlHelper;
    private final IssueManager _issueManager;
    private final TestStepService _testStepService;
    /**
     * Used only by convertTreeItemIssueToJSON to read an issue's parameters. The other methods go
     * through _parameterService, which has the same type but is injected separately.
     */
    private final ParameterService _testParameterService;
    private final AttachmentService _attachmentService;
    /**
     * Supplies plan-specific parameter values, keyed by parameter id, that replace an issue's own
     * values when a tree item belongs to a plan tree.
     */
    private final ParameterPlanValueService _paramPlanValueService;
    /**
     * Source of folders, folder items, child folders and folder lookups by id. The tree builders,
     * the outline numbering and the path walk in getIssueExecutionData all depend on it.
     */
    private final ProjectTreeService _projectTreeService;
    /**
     * Builds the executor bean in getPlanExecutionData and is handed to AttachmentUtil for every
     * attachment that is mapped.
     */
    private final UserBeanFactory _userBeanFactory;
    private final UserManager _userManager;
    private final ParameterService _parameterService;
    private final ProjectManager _projectManager;
    private final ProjectComponentManager _projectComponentManager;
    private final VersionManager _versionManager;
    /**
     * Reads the tests, steps and parameters stored under a result summary. It also substitutes
     * stored parameter values into step text, maps stored step states to enums and finds the next
     * step not yet run.
     */
    private final ResultService _resultService;

    /**
     * Supplies the component, fix-version and plan beans for getPlanExecutionData.
     * getIssueExecutionData resolves components and versions itself instead.
     */
    private final TestPlanOperationService _testPlanOperationService;
    
	/**
	 * Base URLs passed to RestHelper for user data and to ComponentJsonBean for component short
	 * beans.
	 */
	private final JiraBaseUrls _jiraBaseUrls;

	/**
	 * Resolves the localized execution-state labels returned by
	 * getCorrespondingSummaryStateString.
	 */
	private final I18nHelper i18nHelper;

    public ConverterHelperImpl(final UrlHelper urlHelper, final IssueManager issueManager, final TestStepService testStepService,
                               final ParameterService testParameterService, final AttachmentService attachmentService,
                               final ProjectTreeService projectTreeService, final ParameterPlanValueService paramPlanValueService,
                               final UserBeanFactory userBeanFactory, final UserManager userManager,
                               final ParameterService parameterService, final ProjectManager projectManager, 
                               final ProjectComponentManager projectComponentManager, final VersionManager versionManager, 
                               final ResultService resultService, TestPlanOperationService testPlanOperationService, final JiraBaseUrls jiraBaseUrls, final I18nHelper i18nHelper)
    {
        // Only the logger is built here; every other field stores its constructor argument as
        // given.
        _loggerHelper = new LoggerHelper(ConverterHelperImpl.class);
        _urlHelper = urlHelper;
        _issueManager = issueManager;
        _testStepService = testStepService;
        _testParameterService = testParameterService;
        this._attachmentService = attachmentService;
        this._paramPlanValueService = paramPlanValueService;
        this._projectTreeService = projectTreeService;
        this._userBeanFactory = userBeanFactory;
        this._userManager = userManager;
        this._parameterService = parameterService;
        this._projectManager = projectManager;
        this._projectComponentManager = projectComponentManager;
        this._versionManager = versionManager;
        this._resultService = resultService;
        this._testPlanOperationService = testPlanOperationService;
        this._jiraBaseUrls = jiraBaseUrls;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Builds the compact issue reference: id, key, self link, and a fields bean with summary,
     * status, type and priority. The type and priority beans stay null when the issue lacks them.
     * The status bean is always built, so the issue must have a status with a status category.
     */
    @Override
    public IssueRefJsonBean convertIssueToJSON(final Issue issue) {
        IssueTypeJsonBean issueTypeJsonBean = null;
        final IssueType issueType = issue.getIssueType();
        if (issueType != null) {
            issueTypeJsonBean = new IssueTypeJsonBean();
            issueTypeJsonBean.setSelf(_urlHelper.createUrlForIssueType(issueType.getId()));
            issueTypeJsonBean.setId(issueType.getId());
            // An issue type without an avatar is reported with avatar id -1.
            issueTypeJsonBean.setAvatarId(issueType.getAvatar() != null ? issueType.getAvatar().getId() : -1);
            issueTypeJsonBean.setDescription(issueType.getDescription());
            issueTypeJsonBean.setName(issueType.getName());
            issueTypeJsonBean.setSubtask(issueType.isSubTask());
            issueTypeJsonBean.setIconUrl(issueType.getIconUrl());
        }

        // The self link is built from the status id, and every other status field is read from
        // issue.getStatus().
        final StatusJsonBean statusJsonBean = new StatusJsonBean(_urlHelper.createUrlForStatus(issue.getStatusId()),
                issue.getStatus().getStatusCategory().getColorName(), issue.getStatus().getDescription(),
                issue.getStatus().getIconUrlHtml(), issue.getStatus().getName(), issue.getStatusId());
        PriorityJsonBean priorityJsonBean = null;
        final Priority priority = issue.getPriority();
        if (priority != null) {
            priorityJsonBean = new PriorityJsonBean();
            priorityJsonBean.setSelf(_urlHelper.createUrlForPriority(priority.getId()));
            priorityJsonBean.setId(priority.getId());
            priorityJsonBean.setName(priority.getName());
            priorityJsonBean.setDescription(priority.getDescription());
            priorityJsonBean.setIconUrl(priority.getIconUrl());
            priorityJsonBean.setStatusColor(priority.getStatusColor());
        }

        final IssueRefJsonBean.Fields fields = new IssueRefJsonBean.Fields(issue.getSummary(), statusJsonBean, issueTypeJsonBean,
                priorityJsonBean);
        final IssueRefJsonBean issueRefJsonBean = new IssueRefJsonBean();

        // The id is sent as a string, and the self URI is built from the numeric issue id rather
        // than the key.
        return issueRefJsonBean.id(issue.getId().toString())
                .key(issue.getKey())
                .self(URI.create(_urlHelper.createUrlForIssue(issue.getId())))
                .fields(fields);
    }

    /**
     * Converts one tree item into FolderIssueData. The item supplies id and position, the issue it
     * points to supplies the reference bean, and the flags decide whether steps and parameters are
     * added. The item's stored value must be a numeric issue id, because Long.valueOf throws
     * NumberFormatException otherwise.
     */
    @Override
    public FolderIssueData convertTreeItemIssueToJSON(Project project, final ProjectTreeItem projectTreeItem, final ApplicationUser user,
            final boolean includeTestSteps, final boolean includeTestParameters, final ProjectTreeService.TYPE type) {

        // The issue returned here is read without a null check, so the item must point to an
        // existing issue.
        final Issue issue = _issueManager.getIssueObject(Long.valueOf(projectTreeItem.getItem()));

        final FolderIssueData folderIssueData = new FolderIssueData();
        // The bean id is the tree item id, not the issue id; the issue id appears only inside
        // data.
        folderIssueData.id = projectTreeItem.getID();
        folderIssueData.position = projectTreeItem.getPosition();

        IssueTypeJsonBean issueTypeJsonBean = null;
        final IssueType issueType = issue.getIssueType();
        if (issueType != null) {
            issueTypeJsonBean = new IssueTypeJsonBean();
            issueTypeJsonBean.setSelf(_urlHelper.createUrlForIssueType(issueType.getId()));
            issueTypeJsonBean.setId(issueType.getId());
            issueTypeJsonBean.setAvatarId(issueType.getAvatar() != null ? issueType.getAvatar().getId() : -1);
            issueTypeJsonBean.setDescription(issueType.getDescription());
            issueTypeJsonBean.setName(issueType.getName());
            issueTypeJsonBean.setSubtask(issueType.isSubTask());
            issueTypeJsonBean.setIconUrl(issueType.getIconUrl());
        }

        final StatusJsonBean statusJsonBean = new StatusJsonBean(_urlHelper.createUrlForStatus(issue.getStatusId()),
                issue.getStatus().getStatusCategory().getColorName(), issue.getStatus().getDescription(),
                issue.getStatus().getIconUrlHtml(), issue.getStatus().getName(), issue.getStatusId());
        // Unlike convertIssueToJSON, the priority bean is always created here. An issue without a
        // priority therefore yields an empty priority bean instead of null.
        final PriorityJsonBean priorityJsonBean = new PriorityJsonBean();
        final Priority priority = issue.getPriority();
        if (priority != null) {
            priorityJsonBean.setSelf(_urlHelper.createUrlForPriority(priority.getId()));
            priorityJsonBean.setId(priority.getId());
            priorityJsonBean.setName(priority.getName());
            priorityJsonBean.setDescription(priority.getDescription());
            priorityJsonBean.setIconUrl(priority.getIconUrl());
            priorityJsonBean.setStatusColor(priority.getStatusColor());
        }

        final IssueRefJsonBean.Fields fields = new IssueRefJsonBean.Fields(issue.getSummary(), statusJsonBean, issueTypeJsonBean,
                priorityJsonBean);
        final IssueRefJsonBean issueRefJsonBean = new IssueRefJsonBean();

        folderIssueData.data = issueRefJsonBean.id(issue.getId().toString())
                .key(issue.getKey())
                .self(URI.create(_urlHelper.createUrlForIssue(issue.getId())))
                .fields(fields);

        // Steps go through the overload without parameters, so placeholders in step text come back
        // as stored. When includeTestSteps is false the result is an empty list, not null.
        folderIssueData.testSteps = includeTestSteps ? _testStepService.getTestSteps(issue)
                .stream()
                .map(t -> convertTestStepAoToJson(project, t, user))
                .collect(Collectors.toList())
                : new ArrayList<>();
        // With a null type the parameter list is not assigned at all, and testParameters keeps
        // whatever FolderIssueData starts with.
        if (type != null) {
            // Plan values are fetched only for PLAN trees. For any other type the map is null and
            // every parameter keeps its issue value.
            Map<Long, ParameterPlanValue> testPlanParametersMap = type.equals(ProjectTreeService.TYPE.PLAN)
                    ? _paramPlanValueService.getParameterValuesAsMap(projectTreeItem)
                    : null;
                    // Each ParameterData carries the effective value third and the issue's own
                    // value fourth, so a caller can tell an override from the default. For
                    // example, issue parameter browser=firefox with a plan value of chrome gives
                    // value chrome and default firefox.
                    folderIssueData.testParameters = includeTestParameters ? _testParameterService.getParameters(issue.getId()).stream().map(p -> {
                        String value = p.getValue();
                        if (testPlanParametersMap != null && type.equals(ProjectTreeService.TYPE.PLAN)) {
                            // The map is keyed by Long, so the int parameter id is widened before
                            // lookup. A boxed Integer key would never equal a Long key and would
                            // always return null.
                            ParameterPlanValue planValue = testPlanParametersMap.get((long) p.getID());
                            if (planValue != null) {
                                value = planValue.getValue();
                            }
                        }
                        return new ParameterData(p.getID(), p.getKey(), value, p.getValue());
                    })
                            .collect(Collectors.toList())
                            : new ArrayList<>();
        }
        return folderIssueData;
    }

    /**
     * Maps a stored test step to TestStepData and attaches the step's own attachments. Parameter
     * substitution into name, description and expected result runs only for a non-null, non-empty
     * parameter list; otherwise the text is copied as stored.
     */
    @Override
    public TestStepData convertTestStepAoToJson(Project project, final TestStep testStep, final List<Parameter> parameters,
            final ApplicationUser user) {
        // Paired with the end call in finally, so the trace closes even when mapping throws.
        _loggerHelper.start("convertTestStepAoToJson");
        _loggerHelper.param(testStep);
        final TestStepData testStepData = new TestStepData();
        try {
            testStepData.id = testStep.getID();
            if ((parameters != null) && !parameters.isEmpty()) {
                testStepData.name = _parameterService.replaceParameters(testStep.getName(), parameters);
                testStepData.description = _parameterService.replaceParameters(testStep.getDescription(), parameters);
                testStepData.expectedResult = _parameterService.replaceParameters(testStep.getExpectedResult(), parameters);
            } else {
                testStepData.name = testStep.getName();
                testStepData.description = testStep.getDescription();
                testStepData.expectedResult = testStep.getExpectedResult();
            }
            testStepData.position = testStep.getStepPosition();
            // Step attachments are stored under the project key and the step id as a string, with
            // type TEST_STEP.
            final List<Attachment> testStepAttachments = _attachmentService.get(project.getKey(), String.valueOf(testStep.getID()),
                    AttachmentType.TEST_STEP);
            // Reset to an empty list before filling, so a step without attachments returns an
            // empty list rather than null.
            testStepData.attachments = new ArrayList<>();
            if (!testStepAttachments.isEmpty()) {
                for (final Attachment testStepAttachment : testStepAttachments) {

                    testStepData.attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(
                            testStepAttachment, user, this._userBeanFactory, this._userManager, this._urlHelper, project));
                }
            }
        } catch (final Exception ex) {
            // Any failure, attachment mapping included, is logged and swallowed. The caller then
            // receives whatever was set before the failure, for example name and position with
            // only part of the attachments.
            _loggerHelper.error(ex);
        } finally {
            _loggerHelper.end("convertTestStepAoToJson");
        }
        return testStepData;
    }

    /**
     * Overload with no parameters; step text is returned exactly as stored.
     */
    @Override
    public TestStepData convertTestStepAoToJson(Project project, final TestStep testStep, final ApplicationUser user) {
        return convertTestStepAoToJson(project, testStep, null, user);
    }

    /**
     * Builds the FolderData for one folder and its whole sub-tree without recursion. Sub-folders
     * are visited in preorder from an explicit stack. Each one is attached to its parent's bean
     * through a map from folder id to FolderData.
     */
    @Override
    public FolderData convertProjectTreeFolderToJSON(ProjectTreeFolder projectTreeFolder, Project prj, final ApplicationUser applicationUser,
            Boolean includeIssues, Boolean includeTestSteps, Boolean includeTestParameters, Boolean prefixFolders, ProjectTreeService.TYPE type) {
        FolderData folderData = new FolderData();
        folderData.id = projectTreeFolder.getID();
        // With prefixFolders the name starts with its outline number from getPrefixFolderName,
        // such as "2.3 Setup".
        folderData.name = prefixFolders ? getPrefixFolderName(prj, projectTreeFolder, projectTreeFolder.getName()) : projectTreeFolder.getName();
        folderData.description = projectTreeFolder.getDescription();
        // A parent id of -1 or above is kept as stored; any value below -1 is reported as 0.
        if (projectTreeFolder.getParent() >= -1) {
            folderData.parentId = projectTreeFolder.getParent();
        } else {
            folderData.parentId = 0;
        }
        // Only this top folder turns a stored position of 0 into 1. Sub-folders handled in the
        // loop keep 0.
        if (projectTreeFolder.getPosition() == 0) {
            folderData.position = NumberUtils.LONG_ONE;
        } else {
            folderData.position = projectTreeFolder.getPosition();
        }
        List<Attachment> currentAttachments = _attachmentService.get(prj.getKey(), folderData.id.toString(), AttachmentType.FOLDER);
        // If mapping throws UnsupportedEncodingException, the stack trace is printed and the entry
        // becomes null. The list length therefore always equals the number of stored attachments.
        folderData.attachments = currentAttachments.stream().map(attachment -> {
            try {
                return AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, applicationUser, this._userBeanFactory,
                    this._userManager, this._urlHelper, prj);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }).collect(Collectors.toList());
        
        // Starts empty; the loop below appends children as it visits them.
        folderData.folders = new ArrayList<>();

        // When includeIssues is false, issues is never assigned rather than set to an empty list.
        if (includeIssues) {
            folderData.issues = new ArrayList<>();
            final List<ProjectTreeItem> rootTreeItems = _projectTreeService.getItemsInFolder(prj, projectTreeFolder, type, applicationUser);
            final List<FolderIssueData> folderIssueData = rootTreeItems.stream()
                    .map(treeItem -> convertTreeItemIssueToJSON(
                        prj, treeItem, applicationUser, includeTestSteps, includeTestParameters, type))
                    .collect(Collectors.toList());

            folderData.issues.addAll(folderIssueData);
        }

        // Folders still to visit; the last element added is the next one popped.
        Stack<ProjectTreeFolder> folderIterator = new Stack<ProjectTreeFolder>();

        folderIterator.addAll(_projectTreeService.getChildrenFolders(prj, projectTreeFolder, type));
        // The stack is empty before addAll, so this reverses just the children. The first child
        // then sits on top and is popped first, which keeps the service's order. For example,
        // children [A, B] become [B, A], so A pops first.
        Collections.reverse(folderIterator);
        
        // Maps a folder id to its bean so each visited folder can find its parent's bean.
        Map<Integer, FolderData> folderDataMap = new HashMap<Integer, FolderData>();
        // Seeding with the top folder lets its direct children find their parent.
        folderDataMap.put(folderData.id, folderData);

        while (!folderIterator.isEmpty()) {
            ProjectTreeFolder currentFolder = folderIterator.pop();

            // This folder's children are pushed, reversed, before the next pop, which makes the
            // walk depth first. With top-level children [A, B] and A having child A1, the pops run
            // A, A1, B.
            List<ProjectTreeFolder> currentFolderChildren = _projectTreeService.getChildrenFolders(prj, currentFolder, type);
            Collections.reverse(currentFolderChildren);

            folderIterator.addAll(currentFolderChildren);

            FolderData currentFolderData = new FolderData();
            currentFolderData.id = currentFolder.getID();
            currentFolderData.name = prefixFolders ? getPrefixFolderName(prj, currentFolder, currentFolder.getName()) : currentFolder.getName();
            currentFolderData.description = currentFolder.getDescription();
            // Sub-folders report parent id and position as stored, without the adjustments applied
            // to the top folder.
            currentFolderData.parentId = currentFolder.getParent();
            currentFolderData.position = currentFolder.getPosition();

            currentAttachments = _attachmentService.get(prj.getKey(), currentFolderData.id.toString(), AttachmentType.FOLDER);
            currentFolderData.attachments = currentAttachments.stream().map(attachment -> {
                try {
                    return AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, applicationUser, this._userBeanFactory,
                        this._userManager, this._urlHelper, prj);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }).collect(Collectors.toList());

            currentFolderData.folders = new ArrayList<>();

            if (includeIssues) {
                currentFolderData.issues = new ArrayList<>();
            
                final List<ProjectTreeItem> treeItems = _projectTreeService.getItemsInFolder(prj, currentFolder, type, applicationUser);
                final List<FolderIssueData> folderIssueData = treeItems.stream()
                        .map(treeItem -> convertTreeItemIssueToJSON(
                            prj, treeItem, applicationUser, includeTestSteps, includeTestParameters, type))
                        .collect(Collectors.toList());

                currentFolderData.issues.addAll(folderIssueData);
            }

                

            // A parent is always popped before its own children, so its bean is in the map by the
            // time a child needs it. For a repeated id, putIfAbsent keeps the first bean, but the
            // repeated folder is still added to its parent below.
            folderDataMap.putIfAbsent(currentFolderData.id, currentFolderData);
            // parentId must be the id of the top folder or of a folder already visited in this
            // walk; otherwise get returns null.
            FolderData parentFolderData = folderDataMap.get(currentFolderData.parentId);

            parentFolderData.folders.add(currentFolderData);
        }

        return folderData;
    }

    /**
     * Builds the project-level root: id -1, the project's name and description, position 1 and no
     * parent. Each top-level folder is expanded with convertProjectTreeFolderToJSON, and
     * root-level issues are added when requested.
     */
    @Override
    public FolderData convertRootFolderToJSON(Project prj, final ApplicationUser applicationUser, Boolean includeIssues, Boolean includeTestSteps,
            Boolean includeTestParameters, Boolean prefixFolders, ProjectTreeService.TYPE type) {
        FolderData rootFolderData = new FolderData();
        // -1 marks the project-level root; toIntExact narrows the long constant to the int id.
        rootFolderData.id = Math.toIntExact(NumberUtils.LONG_MINUS_ONE);
        rootFolderData.name = prj.getName();
        rootFolderData.description = prj.getDescription();
        rootFolderData.position = NumberUtils.LONG_ONE;
        rootFolderData.parentId = null;
        // Root attachments are stored under folder id "-1", the same marker as the root id.
        List<Attachment> currentAttachments = _attachmentService.get(prj.getKey(), String.valueOf(NumberUtils.LONG_MINUS_ONE), AttachmentType.FOLDER);
        rootFolderData.attachments = currentAttachments.stream().map(attachment -> {
            try {
                return AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, applicationUser, this._userBeanFactory,
                    this._userManager, this._urlHelper, prj);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }).collect(Collectors.toList());

        // A null folder asks the service for top-level folders. Each is expanded with its full
        // sub-tree, so this one call builds the whole tree below the root.
        rootFolderData.folders = _projectTreeService.getChildrenFolders(prj, null, type).stream()
                .map(projectTreeFolder -> convertProjectTreeFolderToJSON(
                    projectTreeFolder, prj, applicationUser, includeIssues, includeTestSteps, includeTestParameters, prefixFolders, type))
                .collect(Collectors.toList());
        
        if (includeIssues) {
            rootFolderData.issues = new ArrayList<>();
            // A null folder again selects the items that sit directly at the root.
            final List<ProjectTreeItem> rootTreeItems = _projectTreeService.getItemsInFolder(prj, null, type, applicationUser);
            final List<FolderIssueData> folderIssueData = rootTreeItems.stream()
                    .map(treeItem -> convertTreeItemIssueToJSON(
                        prj, treeItem, applicationUser, includeTestSteps, includeTestParameters, type))
                    .collect(Collectors.toList());
            rootFolderData.issues.addAll(folderIssueData);
        }

        return rootFolderData;
    }

    /**
     * Builds an outline number from folder positions by walking up the parent chain. An ancestor
     * with position -1 ends the walk and is never added. For example, a folder at position 3,
     * under a parent at 2, under a folder at -1, gives "2.3 Name". The folder's own position is
     * always the last piece, so a folder at -1 itself gives "-1 Name".
     */
    private String getPrefixFolderName(Project prj, ProjectTreeFolder projectTreeFolder, String currentFolderName) {
        StringBuilder prefix = new StringBuilder(String.valueOf(projectTreeFolder.getPosition()));
        ProjectTreeFolder parent;
        while (projectTreeFolder != null && projectTreeFolder.getPosition() != -1) {
            // getFolder returning null for the parent id also ends the loop, because
            // projectTreeFolder becomes null.
            parent = _projectTreeService.getFolder(prj, projectTreeFolder.getParent());
            if (parent != null && parent.getPosition() != -1) {
                // Inserting "." and then the position at index 0 places the parent's number before
                // the dot. For example, "3" becomes ".3" and then "2.3".
                prefix.insert(0, ".");
                prefix.insert(0, parent.getPosition());
            }
            projectTreeFolder = parent;
        }
        return (prefix + " " + currentFolderName);
    }

    /**
     * Rebuilds a single-test execution. It fills the summary fields, assignee, test project,
     * components and versions looked up by name, dates and overall state. It then adds the test's
     * path, parameters, steps with substituted text, state and attachments.
     */
    @Override
    public TestIssueExecutionData getIssueExecutionData(ResultSummary resultSummary, ResultDataSummary resultDataSummary, Project prj,
            ApplicationUser checkUser, TestPlan plan) {
        
        TestIssueExecutionData testIssueExecutionData = new TestIssueExecutionData();
        testIssueExecutionData.id = resultDataSummary.id;
        testIssueExecutionData.name = resultDataSummary.name;
        testIssueExecutionData.description = resultDataSummary.description;
        // The assignee is set only when the stored key resolves to a user.
        ApplicationUser user = _userManager.getUserByKey(resultDataSummary.assignee);
        if (user != null) {
            testIssueExecutionData.assignee = RestHelper.createUserData(user, _jiraBaseUrls);
        }
        // A test project id of 0 means none was recorded, so no lookup is made.
        if (resultSummary.getTestProjectId() != NumberUtils.LONG_ZERO.longValue()) {
            Project project = _projectManager.getProjectObj(resultSummary.getTestProjectId());
            if (project != null) {
                testIssueExecutionData.project = new ProjectData(project.getId().toString(), project.getName(), project.getKey());
            }
        }

        testIssueExecutionData.components = new ArrayList<ComponentJsonBean>();
        // Components are looked up by name in the current project. A name that no longer
        // resolves is skipped, and the names after it are still added.
        for (String componentName : resultDataSummary.components) {
            final ProjectComponent projectComponent = _projectComponentManager.findByComponentName(prj.getId(), componentName);
            if (projectComponent != null) {
                testIssueExecutionData.components.add(ComponentJsonBean.shortBean(projectComponent, _jiraBaseUrls));
            } else {
                continue;
            }
        }
        
        testIssueExecutionData.fixVersions = new ArrayList<VersionData>();
        // 'X' appends the zone offset in hours, such as "Z" or "+02"; getPlanExecutionData formats
        // without any zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");
        // Same rule for versions: an unknown version name is skipped.
        for (String versionName : resultDataSummary.versions) {
                Version version = _versionManager.getVersion(prj.getId(), versionName);
            if (version != null) {
                VersionData versionData = new VersionData();
                versionData.self = _urlHelper.createUrlFor(version);
                versionData.id = String.valueOf(version.getId());
                versionData.name = version.getName();
                versionData.description = version.getDescription();
                if (version.getReleaseDate() != null) {
                    versionData.releaseDate = fmt.format(version.getReleaseDate());
                } else {
                    // A version without a release date gets an empty string rather than null.
                    versionData.releaseDate = "";
                }
                versionData.archived = version.isArchived();
                versionData.released = version.isReleased();
                testIssueExecutionData.fixVersions.add(versionData);
            } else {
                continue;
            }
        }
        // created is formatted without a null check, so every summary must carry a creation date.
        // started and finished may be null and then stay null.
        testIssueExecutionData.createDate = fmt.format(resultDataSummary.created);
        testIssueExecutionData.startDate = resultDataSummary.started != null
                ? fmt.format(resultDataSummary.started) : null;
        testIssueExecutionData.completeDate = resultDataSummary.finished != null
                ? fmt.format(resultDataSummary.finished) : null;
        testIssueExecutionData.status = getCorrespondingSummaryStateEnum(resultDataSummary);

        // Each stored test overwrites the test field at the end of the loop, so with several tests
        // only the last one in list order is returned.
        List<ResultSummaryTest> resultSummaryTests = _resultService.getTests(prj, plan, resultSummary);
        for (ResultSummaryTest rsTest : resultSummaryTests) {
            Issue issue = _issueManager.getIssueObject(Long.valueOf(rsTest.getIssueId()));

            // The tree item is found by issue id and used directly, so the issue must still be in
            // the project tree.
            ProjectTreeItem item = _projectTreeService.getItemByIssueId(prj, issue.getId());

            TestPlanTestExecutionData testPlanTestExecutionData = new TestPlanTestExecutionData();

            testPlanTestExecutionData.id = item.getID();
            // No completion time is filled per test in this method, so it is an empty string.
            testPlanTestExecutionData.completeDate = "";
            // Only the issue reference of the converted item is kept here.
            testPlanTestExecutionData.issue = convertTreeItemIssueToJSON(prj, item, checkUser, true, true, ProjectTreeService.TYPE.PLAN).data;
            // The path starts as "/KEY" and each folder met while walking upward is prepended. A
            // folder whose name starts with "TestPlan root for " contributes the project key
            // instead. For example, KEY-1 in B, under A, under such a root gives "/PRJ/A/B/KEY-1".
            testPlanTestExecutionData.path = "/" + testPlanTestExecutionData.issue.key();
            ProjectTreeFolder folder = _projectTreeService.getFolder(prj, item.getFolder());
            while (folder != null) {
                if (folder.getName().startsWith("TestPlan root for ")) {
                    testPlanTestExecutionData.path = "/" + prj.getKey() + testPlanTestExecutionData.path;
                } else {
                    testPlanTestExecutionData.path = "/" + folder.getName() + testPlanTestExecutionData.path;
                }
                // The walk ends when getFolder returns null for a parent id.
                folder = _projectTreeService.getFolder(prj, folder.getParent());
            }

            // retrieve the issue's default parameter values and overlay the values stored with the result
            List<Parameter> parameters = _parameterService.getParameters(issue.getId());
            Map<String, ResultSummaryParameter> resultParametersKeyMap = _resultService.getParametersAsMap(prj, plan, rsTest);
            if (!resultParametersKeyMap.isEmpty()) {
                parameters.forEach(p -> {
                    ResultSummaryParameter resultParam = resultParametersKeyMap.get(p.getKey());
                    if (resultParam != null) {
                        p.setValue(resultParam.getValue());
                    }
                });
            }

            testPlanTestExecutionData.steps = new ArrayList<TestStepData>();
            List<ResultSummaryStep> resultSummarySteps = _resultService.getSteps(prj, plan, rsTest);
            List<ResultSummaryParameter> resultSummaryParameters = _resultService.getParameters(prj, plan, rsTest);

            // Each stored result parameter becomes ParameterData whose value is the stored value.
            // Its default is the issue's current value for the same key, or the stored value again
            // if the issue no longer has that key. For example, stored url=test with issue
            // url=prod gives value test and default prod.
            testPlanTestExecutionData.parameters = resultSummaryParameters
                .stream()
                    .map(p -> {
                        final Parameter issueParam = _parameterService.getParameterByKey(issue, p.getKey());
                        final String defaultValue = null == issueParam ? p.getValue() : issueParam.getValue();
                        return new ParameterData(p.getID(), p.getKey(), p.getValue(), defaultValue);
                    })
                    .collect(Collectors.toList());

            for (ResultSummaryStep resultSummaryStep : resultSummarySteps) {
                TestStepData testStepData = new TestStepData();
                testStepData.id = resultSummaryStep.getID();
                // Substitution runs only when the result stored parameters, and it uses those
                // stored values, not the issue's.
                if (!testPlanTestExecutionData.parameters.isEmpty()) {
                    testStepData.name = _resultService.replaceParameters(resultSummaryStep.getName(), resultSummaryParameters);
                    testStepData.description = _resultService.replaceParameters(resultSummaryStep.getDescription(), resultSummaryParameters);
                    testStepData.expectedResult = _resultService.replaceParameters(resultSummaryStep.getExpectedResult(), resultSummaryParameters);
                } else {
                    testStepData.name = resultSummaryStep.getName();
                    testStepData.description = resultSummaryStep.getDescription();
                    testStepData.expectedResult = resultSummaryStep.getExpectedResult();
                }

                // The template step is matched by the stored step text, so a step whose text has
                // changed since the run finds no match and gets no attachments.
                final TestStep testStep = _testStepService.getTestStep(issue, resultSummaryStep.getName(), resultSummaryStep.getDescription(),
                        resultSummaryStep.getExpectedResult());
                if (null != testStep) {
                    // Attachments come from the matched template step in the issue, stored under
                    // its id with type TEST_STEP.
                    List<Attachment> testStepAttachments = _attachmentService.get(prj.getKey(), Integer.toString(testStep.getID()), AttachmentType.TEST_STEP);
                    // When no template step matches, attachments is never assigned for this step.
                    // getPlanExecutionData sets it to an empty list first.
                    testStepData.attachments = new ArrayList<>();
                    if (!testStepAttachments.isEmpty()) {
                        for (Attachment testStepAttachment : testStepAttachments) {
                            try {
                                // The assignee resolved above is passed as the viewing user. A
                                // failed mapping is logged and the attachment is left out, so the
                                // list can be shorter than the stored attachments.
                                testStepData.attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(testStepAttachment, user, this._userBeanFactory, this._userManager, this._urlHelper, prj));
                            } catch (UnsupportedEncodingException e) {
                                _loggerHelper.error(e.getMessage());
                            }
                        }
                    }
                }
                // Position, state and failure message come from the stored step, not from the
                // template.
                testStepData.position = resultSummaryStep.getPosition();
                testStepData.status = _resultService.mapToStepState(resultSummaryStep.getState());
                testStepData.testResult = resultSummaryStep.getFailureMessage();
                testPlanTestExecutionData.steps.add(testStepData);
            }
            // The test's state is derived from its steps rather than read from the stored test.
            testPlanTestExecutionData.status = analyzeTestStateEnum(testPlanTestExecutionData.steps);
            testPlanTestExecutionData.testResult = rsTest.getFailureMessage();

            // Test-result attachments are keyed by summary id and test id joined by a dot. For
            // example, summary 12 and test 7 give "12.7".
            List<Attachment> testAttachments = _attachmentService.get(prj.getKey(), resultSummary.getID() + "." + rsTest.getID(), AttachmentType.TEST_RESULT);
            // Unlike the step attachments above, a failed mapping here leaves a null entry.
            testPlanTestExecutionData.attachments = testAttachments.stream().map(attachment -> {
                try {
                    return AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser, this._userBeanFactory,
                        this._userManager, this._urlHelper, prj);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }).collect(Collectors.toList());

            testIssueExecutionData.test = testPlanTestExecutionData;
        }

        return testIssueExecutionData;
    }

    /**
     * Rebuilds a plan execution, or a single execution when isSingleExecution is true, from a
     * stored summary. A plan run collects its tests in tests. A single run writes each test into
     * test, where the last one in list order remains.
     */
    @Override
    public TestPlanExecutionData getPlanExecutionData(ResultSummary resultSummary, ResultDataSummary resultDataSummary, 
        TestPlan plan, Project prj, ApplicationUser checkUser, boolean isSingleExecution) {

        TestPlanExecutionData testPlanExecutionData = new TestPlanExecutionData();
        testPlanExecutionData.id = resultDataSummary.id;
        testPlanExecutionData.name = resultDataSummary.name;
        testPlanExecutionData.description = resultDataSummary.description;
        // assigneeUrl points to the checking user, while assignee below is the stored assignee.
        testPlanExecutionData.assigneeUrl = _urlHelper.createUrlFor(checkUser);
        testPlanExecutionData.setPlanId(plan.getID());
        // A run can continue only while the plan is not deleted and the summary still has a step
        // that has not run.
        boolean canRun = !plan.getDeleted() && (_resultService.getNextNotRunStep(prj, plan, resultSummary) != null);
        testPlanExecutionData.setCanRun(canRun);
        ApplicationUser user = _userManager.getUserByKey(resultDataSummary.assignee);
        if (user != null) {
            testPlanExecutionData.assignee = RestHelper.createUserData(user, _jiraBaseUrls);
        }
        if (resultSummary.getTestProjectId() != NumberUtils.LONG_ZERO.longValue()) {
            Project project = _projectManager.getProjectObj(resultSummary.getTestProjectId());
            if (project != null) {
                testPlanExecutionData.project = new ProjectData(project.getId().toString(), project.getName(), project.getKey());
            }
        }
        // Component and version beans come from the plan operation service rather than being
        // resolved by name here.
        testPlanExecutionData.components = _testPlanOperationService.getComponentVersionData(prj, resultDataSummary.components, false);
        testPlanExecutionData.fixVersions = _testPlanOperationService.getFixVersionData(prj, resultDataSummary.versions, false);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // created must be non-null; started and finished stay null when absent.
        testPlanExecutionData.createDate = fmt.format(resultDataSummary.created);
        testPlanExecutionData.startDate = resultDataSummary.started != null
                ? fmt.format(resultDataSummary.started) : null;
        testPlanExecutionData.completeDate = resultDataSummary.finished != null
                ? fmt.format(resultDataSummary.finished) : null;
        // The plan bean is filled only for a plan whose name is neither null nor empty.
        if (!StringUtils.isEmpty(plan.getName())) {
            testPlanExecutionData.plan = _testPlanOperationService.getTestPlan(plan, prj, checkUser);
        }
        testPlanExecutionData.status = getCorrespondingSummaryStateEnum(resultDataSummary);
        // Besides returning the label, this sets the matching boolean flag on the output bean, so
        // it must run after the bean exists.
        testPlanExecutionData.stateString = getCorrespondingSummaryStateString(resultDataSummary, testPlanExecutionData);
        // For a single execution tests is never created, so callers read test instead.
        if (!isSingleExecution) {
            testPlanExecutionData.tests = new ArrayList<TestPlanTestExecutionData>();
        }
        List<ResultSummaryTest> resultSummaryTests = _resultService.getTests(prj, plan, resultSummary);
        // A null list of tests leaves tests empty for a plan run and test unset for a single run.
        if (resultSummaryTests != null) {
            for (ResultSummaryTest resultSummaryTest : resultSummaryTests) {

                TestPlanTestExecutionData testPlanTestExecutionData = new TestPlanTestExecutionData();
                // Every test gets the same flag, computed from the whole summary rather than from
                // that test.
                testPlanTestExecutionData.setCanrun(!plan.getDeleted() && (_resultService.getNextNotRunStep(prj, plan, resultSummary) != null));
                testPlanTestExecutionData.setPlanId(plan.getID());
                testPlanTestExecutionData.id = resultSummaryTest.getID();
                // The stored executor key is resolved to a user and turned into a bean as seen by
                // the checking user.
                testPlanTestExecutionData.executor = _userBeanFactory.createBean(_userManager.getUserByKey(resultSummaryTest.getExecutedBy()), checkUser);
                testPlanTestExecutionData.completeDate = resultSummaryTest.getFinished() != null
                        ? fmt.format(resultSummaryTest.getFinished()) : null;
                // Looked up by stored key rather than by id and converted with convertIssueToJSON,
                // so type and priority may be null.
                Issue issue = _issueManager.getIssueObject(resultSummaryTest.getIssueKey());
                testPlanTestExecutionData.issue = convertIssueToJSON(issue);
                testPlanTestExecutionData.path = "/" + testPlanTestExecutionData.issue.key();
                // The stored folder names are outer first, and each is prepended in turn, so they
                // are read innermost first. For example, folders "A" and "B" for issue KEY-1 give
                // "/A/B/KEY-1", and the line after the loop turns that into "/PRJ/A/B/KEY-1".
                if (StringUtils.isNotBlank(resultSummaryTest.getFolders())) {
                    // Copied into a new list, so reversing does not reorder the list returned by
                    // stringToFolders.
                    List<String> folderNames = new ArrayList<String>(_resultService.stringToFolders(resultSummaryTest.getFolders()));
                    Collections.reverse(folderNames);
                    for (String folderName : folderNames) {
                        // A "TestPlan root for " folder is dropped here, and the project key is
                        // added once after the loop instead.
                        if (folderName.startsWith("TestPlan root for ")) {
                            continue;
                        } else {
                            testPlanTestExecutionData.path = "/" + folderName + testPlanTestExecutionData.path;
                        }
                    }
                }
                testPlanTestExecutionData.path = "/" + prj.getKey() + testPlanTestExecutionData.path;

                testPlanTestExecutionData.steps = new ArrayList<TestStepData>();
                List<ResultSummaryStep> resultSummarySteps = _resultService.getSteps(prj, plan, resultSummaryTest);
                List<ResultSummaryParameter> resultSummaryParameters = _resultService.getParameters(prj, plan, resultSummaryTest);

                testPlanTestExecutionData.parameters = resultSummaryParameters
                    .stream()
                        .map(p -> {
                            final Parameter issueParam = _parameterService.getParameterByKey(issue, p.getKey());
                            final String defaultValue = null == issueParam ? p.getValue() : issueParam.getValue();
                            return new ParameterData(p.getID(), p.getKey(), p.getValue(), defaultValue);
                        })
                        .collect(Collectors.toList());

                for (ResultSummaryStep resultSummaryStep : resultSummarySteps) {
                    TestStepData testStepData = new TestStepData();
                    testStepData.id = resultSummaryStep.getID();
                    if (!testPlanTestExecutionData.parameters.isEmpty()) {
                        testStepData.name = _resultService.replaceParameters(resultSummaryStep.getName(), resultSummaryParameters);
                        testStepData.description = _resultService.replaceParameters(resultSummaryStep.getDescription(), resultSummaryParameters);
                        testStepData.expectedResult = _resultService.replaceParameters(resultSummaryStep.getExpectedResult(), resultSummaryParameters);
                    } else {
                        testStepData.name = resultSummaryStep.getName();
                        testStepData.description = resultSummaryStep.getDescription();
                        testStepData.expectedResult = resultSummaryStep.getExpectedResult();
                    }
                    // Always starts as an empty list, even when no template step matches below.
                    testStepData.attachments = new ArrayList<>();
                    final TestStep testStep = this._testStepService.getTestStep(issue, resultSummaryStep.getName(), resultSummaryStep.getDescription(),
                            resultSummaryStep.getExpectedResult());
                    if (null != testStep) {
                        List<Attachment> testStepAttachments = _attachmentService.get(prj.getKey(), Integer.toString(testStep.getID()), AttachmentType.TEST_STEP);
                        if (!testStepAttachments.isEmpty()) {
                            for (Attachment testStepAttachment : testStepAttachments) {
                                try {
                                    // Passes the stored assignee resolved above as the viewing
                                    // user. A failed mapping is logged and that attachment is left
                                    // out.
                                    testStepData.attachments.add(AttachmentUtil.mapAttachmentToAttachmentJsonBean(testStepAttachment, user, this._userBeanFactory, this._userManager, this._urlHelper, prj));
                                } catch (UnsupportedEncodingException e) {
                                    _loggerHelper.error(e.getMessage());
                                }
                            }
                        }
                    }

                    testStepData.position = resultSummaryStep.getPosition();
                    testStepData.status = _resultService.mapToStepState(resultSummaryStep.getState());
                    testStepData.testResult = resultSummaryStep.getFailureMessage();
                    testPlanTestExecutionData.steps.add(testStepData);
                }
                // Maps stored test state codes: 0 is not run and also sets isNotRun, 1 is failed,
                // 2 is passed, and any other value is reported as skipped. Unlike
                // getIssueExecutionData, the state here comes from the stored test, not from its
                // steps.
                if (resultSummaryTest.getState() == 0) {
                    testPlanTestExecutionData.status = EnumConstants.TestState.NOT_RUN;
                    testPlanTestExecutionData.isNotRun = true;
                } else if (resultSummaryTest.getState() == 1) {
                    testPlanTestExecutionData.status = EnumConstants.TestState.FAILED;
                } else if (resultSummaryTest.getState() == 2) {
                    testPlanTestExecutionData.status = EnumConstants.TestState.PASSED;
                } else {
                    testPlanTestExecutionData.status = EnumConstants.TestState.SKIPPED;
                }
                testPlanTestExecutionData.testResult = resultSummaryTest.getFailureMessage();

                // Uses the same "<summary id>.<test id>" key as getIssueExecutionData, and a
                // failed mapping again leaves a null entry.
                List<Attachment> testAttachments = _attachmentService.get(prj.getKey(), resultSummary.getID() + "." + resultSummaryTest.getID(), AttachmentType.TEST_RESULT);
                testPlanTestExecutionData.attachments = testAttachments.stream().map(attachment -> {
                    try {
                        return AttachmentUtil.mapAttachmentToAttachmentJsonBean(attachment, checkUser, this._userBeanFactory,
                            this._userManager, this._urlHelper, prj);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return null;
                }).collect(Collectors.toList());

                if (isSingleExecution) {
                    testPlanExecutionData.test = testPlanTestExecutionData;
                } else {
                    testPlanExecutionData.tests.add(testPlanTestExecutionData);
                }
            }
        }
        return testPlanExecutionData;
    }

    /**
     * Returns the state of the first step, in list order, that is failed, skipped or not run. The
     * test counts as passed only when no such step exists. For example, [PASSED, SKIPPED, FAILED]
     * gives SKIPPED, and an empty list gives PASSED.
     */
    private EnumConstants.TestState analyzeTestStateEnum(List<TestStepData> testStepData) {
        for (TestStepData step : testStepData) {
            switch (step.status) {
                case FAILED:
                    return EnumConstants.TestState.FAILED;
                case SKIPPED:
                    return EnumConstants.TestState.SKIPPED;
                case NOT_RUN:
                    return EnumConstants.TestState.NOT_RUN;
                default:
                    break;
            }
        }

        return EnumConstants.TestState.PASSED;
    }

    /**
     * Checks the flags in a fixed order: failed, not run, running, passed, aborted. The first true
     * flag wins, so a summary marked both failed and running is FAILED. With no flag set, it falls
     * back to NOT_RUN.
     */
    private EnumConstants.SummaryState getCorrespondingSummaryStateEnum(ResultDataSummary resultDataSummary) {
        if (resultDataSummary.failed)
            return EnumConstants.SummaryState.FAILED;
        if (resultDataSummary.notrun)
            return EnumConstants.SummaryState.NOT_RUN;
        if (resultDataSummary.running)
            return EnumConstants.SummaryState.RUNNING;
        if (resultDataSummary.passed)
            return EnumConstants.SummaryState.PASSED;
        if (resultDataSummary.aborted)
            return EnumConstants.SummaryState.ABORTED;
        return EnumConstants.SummaryState.NOT_RUN;
    }

    /**
     * Uses the same order as getCorrespondingSummaryStateEnum and also sets the one matching flag
     * on the output; not run sets isNotRun too. With no flag set, it returns the skipped label and
     * sets no flag, while the enum method reports NOT_RUN for the same input.
     */
    private String getCorrespondingSummaryStateString(ResultDataSummary resultDataSummary, TestPlanExecutionData testPlanExecutionData) {
        if (resultDataSummary.failed) {
            testPlanExecutionData.failed = true;
            return i18nHelper.getText("com.landetra.testmanagement.execution.state.failed");
        }
        if (resultDataSummary.notrun) {
            testPlanExecutionData.notrun = true;
            testPlanExecutionData.isNotRun = true;
            return i18nHelper.getText("com.landetra.testmanagement.execution.state.notrun");
        }
        if (resultDataSummary.running) {
            testPlanExecutionData.running = true;
            return i18nHelper.getText("com.landetra.testmanagement.execution.state.running");
        }
        if (resultDataSummary.passed) {
            testPlanExecutionData.passed = true;
            return i18nHelper.getText("com.landetra.testmanagement.execution.state.passed");
        }
        if (resultDataSummary.aborted) {
            testPlanExecutionData.aborted = true;
            return i18nHelper.getText("com.landetra.testmanagement.execution.state.aborted");
        }
        return i18nHelper.getText("com.landetra.testmanagement.execution.state.skipped");
    }

    /**
     * True when any criterion is active: either hide flag, a from or to date, or a non-empty value
     * from any of the other getters. Those getters must return non-null values because isEmpty is
     * called on each, while a null date simply means no bound.
     */
    @Override
    public boolean hasFilter(ResultSummaryFilter resultSummaryFilter) {
        return resultSummaryFilter.getHidePlans() || resultSummaryFilter.getHideSingles()
                || !resultSummaryFilter.getIssueSummary().isEmpty()
                || !resultSummaryFilter.getExecutionName().isEmpty()
                || !resultSummaryFilter.getAssignee().isEmpty()
                || resultSummaryFilter.getFromDate() != null
                || resultSummaryFilter.getToDate() != null
                || !resultSummaryFilter.getPlanName().isEmpty()
                || !resultSummaryFilter.getTestProject().isEmpty()
                || !resultSummaryFilter.getTestComponents().isEmpty()
                || !resultSummaryFilter.getTestFixVersions().isEmpty()
                || !resultSummaryFilter.getState().isEmpty();
    }

}
