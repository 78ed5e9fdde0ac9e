package com.landetra.testmanagement.jql;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.operand.FunctionOperand;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;

import java.util.LinkedList;
import java.util.List;

/**
 * Function to search for issue by test definition path
 *
 */
public class TestDefinitionPathJQL extends TestDefinitionBaseJQL {
    
    /**
     * @param i18nHelper The textual representator
     * @param permissionAccessService The permission access service
     * @param projectManager The project manager
     * @param projectTreeService The project tree service
     */
    public TestDefinitionPathJQL(I18nHelper i18nHelper, PermissionAccessService permissionAccessService, ProjectManager projectManager,
                                 ProjectTreeService projectTreeService) {
        super(i18nHelper, permissionAccessService, projectManager, projectTreeService);
    }
    
    /*
     * @see com.landetra.testmanagement.jql.TestDefinitionBaseJQL#getQueryResults(java.lang.String[],
     * com.atlassian.query.operand.FunctionOperand, com.atlassian.jira.user.ApplicationUser)
     */
    @Override
    protected List<QueryLiteral> getQueryResults(String[] projectAndFolders, FunctionOperand operand, ApplicationUser applicationUser) {
        List<QueryLiteral> literals = new LinkedList<QueryLiteral>();
        // An empty argument array gives an empty result. Entry 0 is the project name and each
        // later entry is one folder level below the one before it.
        if (projectAndFolders.length > 0) {
            String projectName = projectAndFolders[0].trim();
            Project project = _projectManager.getProjectObjByName(projectName);
            // Abort for invalid project name
            if (project == null) {
                return literals;
            }

            // With only a project name, every definition item in the project is returned without
            // walking any folders.
            if (projectAndFolders.length == 1) {
                // Return ALL test definitions
                List<ProjectTreeItem> projectTreeItems = _projectTreeService.getAllItems(project, new TypeParam(ProjectTreeService.TYPE.DEFINITION));
                for (ProjectTreeItem projectTreeItem : projectTreeItems) {
                    // The item value is used as the issue id; Long.valueOf throws
                    // NumberFormatException if it is not numeric.
                    QueryLiteral queryLiteral = new QueryLiteral(operand, Long.valueOf(projectTreeItem.getItem()));
                    literals.add(queryLiteral);
                }
            } else {
                // Search for folder(s) in hierarchy
                ProjectTreeFolder projectTreeFolder = null;
                for (int index = 1; index < projectAndFolders.length; ++index) {
                    // The folder found at the previous level is passed in as the parent, and null
                    // is passed for the first level. For arguments (P, A, B), A is looked up with
                    // a null parent and B with A as its parent.
                    projectTreeFolder = findCorrectFolderObject(project, projectAndFolders[index], projectTreeFolder);

                    // If this is the last folder in chain do search for test definition items
                    if (projectTreeFolder != null && (index == projectAndFolders.length - 1)) {
                        addTreeItemsRecursively(projectTreeFolder, operand, project, applicationUser, literals);
                    }
                }
            }
        }

        return literals;
    }

    /**
     * Adds items in given folder recursively.
     *
     * @param projectTreeFolder loaded folder
     * @param operand the function operand
     * @param project the searched project
     * @param applicationUser the searching user
     * @param literals test definition items
     */
    private void addTreeItemsRecursively(ProjectTreeFolder projectTreeFolder, FunctionOperand operand, Project project,
                                         ApplicationUser applicationUser, List<QueryLiteral> literals) {
        // Get all children for the folder and go deep into them recursively
        List<ProjectTreeFolder> childrenFolders = _projectTreeService.getChildrenFolders(project, projectTreeFolder, ProjectTreeService.TYPE.DEFINITION);
        // A null or empty child list ends the recursion. Subfolders are handled before this
        // folder's own items, so the deepest items come first, and the recursion depth equals the
        // folder nesting depth.
        if (childrenFolders != null && !childrenFolders.isEmpty() ) {
            // Deep into recursion for each subfolder to include all subitems
            for (ProjectTreeFolder childFolder : childrenFolders) {
                addTreeItemsRecursively(childFolder, operand, project, applicationUser, literals);
            }
        }
        
        // Add tree items for this particular folder
        addTreeItems(projectTreeFolder, operand, project, applicationUser, literals);
    }
}
