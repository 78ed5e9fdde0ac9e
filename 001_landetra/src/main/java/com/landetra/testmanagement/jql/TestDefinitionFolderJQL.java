/*
 * Returns, as literals, the definition-tree items the tree service lists for the folder at the end
 * of a path such as Proj/Folder/Sub. When the path names only the project, it returns the items at
 * the project root.
 */
package com.landetra.testmanagement.jql;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.query.operand.FunctionOperand;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.service.PermissionAccessService;
import com.landetra.testmanagement.model.service.ProjectTreeService;

import java.util.LinkedList;
import java.util.List;

public class TestDefinitionFolderJQL extends TestDefinitionBaseJQL {


    public TestDefinitionFolderJQL(I18nHelper i18nHelper,PermissionAccessService permissionAccessService,
            ProjectManager projectManager, ProjectTreeService projectTreeService) {
        super(i18nHelper, permissionAccessService, projectManager, projectTreeService);

    }

    @Override
    protected List<QueryLiteral> getQueryResults(String[] path, FunctionOperand operand, ApplicationUser applicationUser) {
        List<QueryLiteral> result = new LinkedList<QueryLiteral>();
        if (path.length > 0) {
            // An unknown project name yields an empty result.
            String projectName = path[0].trim();
            Project project = _projectManager.getProjectObjByName(projectName);
            if (project != null) {
                if (path.length == 1) {
                    // A null folder asks the tree service for the items at the project's root.
                    List<ProjectTreeItem> items = _projectTreeService.getItemsInFolder(project, null, ProjectTreeService.TYPE.DEFINITION, applicationUser);
                    for (ProjectTreeItem pti : items) {
                        result.add(new QueryLiteral(operand, pti.getItem()));
                    }
                } else {
                    ProjectTreeFolder ptf = null;
                    // Items are added only from the folder matched at the last segment. With
                    // Proj/A/B, A is looked up at the top level, B among A's children, and B's
                    // items are added.
                    for (int i=1; i<path.length; i++) {
                        ptf  = findCorrectFolderObject(project, path[i], ptf);
                        if (ptf != null) {
                            if (i == path.length - 1) {
                                addTreeItems(ptf, operand, project, applicationUser, result);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
