/*
 * Copies a test plan's tree of folders and issues into a target plan and records on that plan
 * whether the copy succeeded. copyPlan builds one TypeParam holding the PLAN type, the plan's root
 * folder and the plan. It adds the top-level issues, then walks the folders depth-first. Each new
 * issue gets the parameter values of its source tree item. Any exception during copying is caught,
 * and the plan is saved with its copying flag cleared and the failure flag set.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.model.ao.TestPlan;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

public class TestPlanCopyOperationServiceImpl implements TestPlanCopyOperationService
{
    private final ProjectTreeService    _projectTreeService;
    private final ParameterService      _parameterService;
    private final ParameterPlanValueService _parameterPlanValueService;    

    public TestPlanCopyOperationServiceImpl(ProjectTreeService projectTreeService, ParameterService parameterService, ParameterPlanValueService parameterPlanValueService)
    {                
        _projectTreeService         = projectTreeService;
        _parameterService           = parameterService;
        _parameterPlanValueService  = parameterPlanValueService;
    }
    
    @Override
    public void copyPlan(ApplicationUser appUser, Project prj, TestPlan plan, ArrayList<ProjectTreeDataFolder> folders, ArrayList<ProjectTreeDataIssue> issues)
    {
        // Null arguments are rejected before the try block, so they throw and leave the plan's
        // copying flags untouched.
        if (appUser == null)
            throw new InvalidParameterException("appUser");
        else if (prj == null)
            throw new InvalidParameterException("prj");
        else if (plan == null)
            throw new InvalidParameterException("plan");
        else if (folders == null)
            throw new InvalidParameterException("folders");
        else if (issues == null)
            throw new InvalidParameterException("issues");
        
        // copy process
        try
        {
            // This single TypeParam is passed to every addItem and addFolder call, so all created
            // nodes are tied to this plan and its root folder.
            TypeParam typeParam = new TypeParam(ProjectTreeService.TYPE.PLAN, _projectTreeService.getRootFolderForTestPlan(prj, plan), plan);

            // Top-level issues are added with a null parent folder before any folder is created;
            // folder contents are added later inside copyFolders.
            createIssuesInTree(appUser, prj, issues, null, typeParam);
            copyFolders(prj, appUser, folders, null, typeParam);
            // The plan is reached only when every issue and folder was added without an exception.
            setTestPlanCreationResult(plan, true);
        }
        catch (Exception exception)
        {
            // The exception is not rethrown; callers learn of the failure only through the plan's
            // copyingFailed flag.
            setTestPlanCreationResult(plan, false);
        }
    }
    
    private void createIssuesInTree(ApplicationUser appUser, Project prj, ArrayList<ProjectTreeDataIssue> issues, ProjectTreeFolder parentFolder, TypeParam typeParam)
    {
        for (ProjectTreeDataIssue actualIssue : issues)
        {
            // The new item refers to the Jira issue by issueId, while actualIssue.id, the source
            // tree item id, is used below to find the parameter values to copy.
            ProjectTreeItem newIssue = _projectTreeService.addItem(prj, parentFolder, actualIssue.issueId, typeParam, Long.valueOf(actualIssue.position));

            // copy parameter values
            copyIssueParameters(actualIssue.id, newIssue, prj);
        }
    }
    
    /**
     * Looks up the source item by id in prj; if it is gone, nothing is copied. Otherwise each
     * stored value whose parameter still resolves is saved on the destination item with the same
     * string. Values whose parameter lookup returns null are skipped.
     */
    public void copyIssueParameters(long sourceItemId, ProjectTreeItem destinationIssue, Project prj)
    {
        // if the source issue still exists, then we load all the parameter values
        ProjectTreeItem sourceIssueItem = _projectTreeService.getItem(prj, sourceItemId);
        
        if (sourceIssueItem != null)
        {
            // load parameter values
            List<ParameterPlanValue> parameterPlanValues = _parameterPlanValueService.getParameterValues(sourceIssueItem);
            
            for (ParameterPlanValue actualParameterPlanValue : parameterPlanValues)
            {
                Parameter actualParameter = _parameterService.getParameter(actualParameterPlanValue.getParameter());
                
                // just copy the parameter value if the parameter still exists
                if (actualParameter != null)
                {
                    String paramValue = actualParameterPlanValue.getValue();
                    
                    // save the parameter value
                    _parameterPlanValueService.saveParameterValue(destinationIssue, actualParameter, paramValue);
                }
            }
        }
    }    
        
    /**
     * Recurses depth-first. For each folder it creates the folder under parentFolder, adds its
     * issues, then descends into its sub-folders with the new folder as parent. Example: folder A
     * holding issue i and sub-folder B creates A, then i in A, then B in A. Each folder's issues
     * and folders lists are iterated, so a null list throws a NullPointerException, which copyPlan
     * turns into a failed result.
     */
    public void copyFolders(Project prj, ApplicationUser appUser, ArrayList<ProjectTreeDataFolder> folders, ProjectTreeFolder parentFolder, TypeParam typeParam)
    {
        if (!folders.isEmpty())
        {
            for (ProjectTreeDataFolder actualTreeDataFolder : folders)
            {
                // create folder
                ProjectTreeFolder newParentFolder = _projectTreeService.addFolder(prj, actualTreeDataFolder.name, actualTreeDataFolder.description, parentFolder, typeParam, Long.valueOf(actualTreeDataFolder.position));

                // add issues to folder
                createIssuesInTree(appUser, prj, actualTreeDataFolder.issues, newParentFolder, typeParam);
                
                // go through the sub folders
                copyFolders(prj, appUser, actualTreeDataFolder.folders, newParentFolder, typeParam);
            }
        }
    }

    /**
     * The copying flag is always cleared; copyingFailed is the inverse of succeeded, so false
     * marks the plan as failed.
     */
    public void setTestPlanCreationResult(TestPlan plan, boolean succeeded)
    {
        plan.setCopying(false);
        plan.setCopyingFailed(!succeeded);
        plan.save(); 
    }
}
