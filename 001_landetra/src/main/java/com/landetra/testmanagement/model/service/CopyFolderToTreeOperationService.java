/*
 * Declares the single operation that copies a captured tree of folders and issues into a target
 * project tree folder. It reports step count, error and completion through the progress object
 * passed in.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.TypeParam;

public interface CopyFolderToTreeOperationService {
    void performCopy(ApplicationUser appUser, ProjectTreeFolder folderTo, Project prj, CopyFolderToTreeData data, CopyFolderToTreeProgress progress, TypeParam typeParam);
}
