/*
 * Base for JQL functions that take one path argument, naming a project and a chain of folders in
 * its definition tree, and return issues. The path is split on forward or back slashes. The first
 * segment is a project name, and each later segment is trimmed and matched, case-insensitively,
 * among the children of the folder found for the segment before it. validateInternal walks that
 * chain and reports the first problem. getValues splits the same path and hands it, with the
 * searcher, to the subclass's getQueryResults, which can use findCorrectFolderObject and
 * addTreeItems to collect literals.
 */
package com.landetra.testmanagement.jql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;

import java.util.List;

import javax.annotation.Nonnull;

public abstract class TestDefinitionBaseJQL extends AbstractJqlFunction {

    final protected PermissionAccessService _permissionAccessService;
    final protected ProjectTreeService _projectTreeService;
    final protected I18nHelper _i18nHelper;
    final protected ProjectManager _projectManager;

    public TestDefinitionBaseJQL(I18nHelper i18nHelper, PermissionAccessService permissionAccessService, ProjectManager projectManager, ProjectTreeService projectTreeService) {
        _i18nHelper = i18nHelper;
        _permissionAccessService = permissionAccessService;
        _projectManager = projectManager;
        _projectTreeService = projectTreeService;
    }

    @Nonnull
    @Override
    public MessageSet validate(User searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        return validateInternal(operand, ApplicationUsers.from(searcher));
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser applicationUser, @Nonnull FunctionOperand functionOperand, @Nonnull TerminalClause terminalClause) {
        return validateInternal(functionOperand, applicationUser);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        String[] path = splitPath(operand.getArgs().get(0));
        // The searcher comes from the query context, so subclasses look up items for that user.
        return getQueryResults(path, operand, queryCreationContext.getApplicationUser());
    }

    /**
     * Subclasses turn the split path into literals, and getValues returns whatever list they give.
     */
    abstract protected List<QueryLiteral> getQueryResults(String[] path, FunctionOperand operand, ApplicationUser appUser);

    private MessageSet validateInternal(FunctionOperand operand, ApplicationUser appUser) {
        MessageSet messageSet = new MessageSetImpl();
        //Check if there is a single argument, this argument is the path
        if (operand.getArgs().size() == 1) {
            String[] path = splitPath(operand.getArgs().get(0));
            //check if there is atleast one level in the path, which should be the project
            if (path.length > 0) {
                // Segments are trimmed, so "Proj / Folder" splits into "Proj " and " Folder" and
                // still resolves.
                String projectName = path[0].trim();
                Project project = _projectManager.getProjectObjByName(projectName);
                if (project != null) {
                    // Access needs a non-null user with DEFINITION_TREE_READ on the project, and
                    // folders are resolved only after that.
                    if (appUser != null && _permissionAccessService.hasAccess(appUser, project, PermissionAccessService.AccessByPrj.DEFINITION_TREE_READ)) {
                        if (appUser != null) {
                            ProjectTreeFolder ptf = null;
                            // Resolves one level per segment, each below the folder found for the
                            // previous segment. The first segment that does not match ends
                            // validation with the folder error.
                            for (int i=1; i<path.length; i++) {
                                ptf  = findCorrectFolderObject(project, path[i], ptf);
                                if (ptf == null) {
                                    messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.folder"));
                                    return messageSet;
                                }
                            }
                        }
                    } else {
                        // Permission, project and path errors each add one message and fall
                        // through to the single return below.
                        messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.acccesspermission"));
                    }
                } else {
                    messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.projectname"));
                }
            } else {
                messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.path"));
            }
        } else {
            messageSet.addErrorMessage(_i18nHelper.getText("com.landetra.testmanagement.jql.invalid.path"));
        }
        return messageSet;
    }

    /**
     * For the given name and parent folder (null for top level) finds the correct folder with the name otherwise returns null
     */
    protected ProjectTreeFolder findCorrectFolderObject(Project project, String name, ProjectTreeFolder parentProjectTreeFolder) {
        //get the folders on the same level of the tree
        name = name.trim();
        // A null parent means the project's top-level definition folders; otherwise only the
        // direct children of that parent are searched.
        List<ProjectTreeFolder> treeFolders;
        if (parentProjectTreeFolder != null) {
            treeFolders = _projectTreeService.getChildrenFolders(project, parentProjectTreeFolder, ProjectTreeService.TYPE.DEFINITION);
        } else {
            treeFolders = _projectTreeService.getFolders(project, ProjectTreeService.TYPE.DEFINITION);
        }
        //check if any of the level matches the path
        for (ProjectTreeFolder ptf: treeFolders) {
            // The first folder whose name equals the segment, ignoring case, wins. Sibling names
            // that differ only in case resolve to whichever comes first in the service's list.
            if (ptf.getName().equalsIgnoreCase(name)) {
                return ptf;
            }
        }
        return null;
    }

    protected void addTreeItems(ProjectTreeFolder folder, FunctionOperand operand, Project project, ApplicationUser appUser, List<QueryLiteral> result) {
        // Items are fetched for the given user, and each item's own value becomes a literal. A
        // null or empty list adds nothing.
        List<ProjectTreeItem> items = _projectTreeService.getItemsInFolder(project, folder, ProjectTreeService.TYPE.DEFINITION, appUser);
        if (items != null && !items.isEmpty()) {
            for (ProjectTreeItem pti: items) {
                result.add(new QueryLiteral(operand, pti.getItem()));
            }
        }
    }

    private String[] splitPath(String path) {
        // Only one leading forward slash is stripped. For example, /Proj/Tests\Smoke becomes
        // Proj/Tests\Smoke and splits into Proj, Tests and Smoke, since the pattern accepts either
        // slash.
        if (path.indexOf("/") == 0) {
            path =  path.substring(1, path.length());

        }
        // String.split drops trailing empty parts, so a trailing slash adds no extra level:
        // Proj/Tests/ gives Proj and Tests.
        return path.split("/|\\\\");
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // validateInternal additionally rejects more than one argument.
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.ISSUE;
    }
}
