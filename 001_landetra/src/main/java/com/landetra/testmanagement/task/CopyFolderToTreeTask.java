/*
 * Copies a folder tree and a list of issues into a target project tree folder, either directly on
 * the calling thread or as a scheduled plugin job, depending on the size of the copy. startJob
 * packs all inputs into a map under string keys, and execute reads them back with casts, so keys
 * and types must stay in step. The shared progress object gets its step count before copying
 * starts and is marked failed and finished if the copy throws. The caller can then watch it until
 * it ends.
 */
package com.landetra.testmanagement.task;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.landetra.testmanagement.model.ao.ProjectTreeFolder;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeData;
import com.landetra.testmanagement.model.objects.CopyFolderToTreeProgress;
import com.landetra.testmanagement.model.objects.ProjectTreeDataFolder;
import com.landetra.testmanagement.model.objects.ProjectTreeDataIssue;
import com.landetra.testmanagement.model.objects.TypeParam;
import com.landetra.testmanagement.model.service.CopyFolderToTreeOperationService;
import com.landetra.testmanagement.util.ServletHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Helper class for executing recursion of copying in an async way if needed
 *
 */
public class CopyFolderToTreeTask implements PluginJob {
 
  /**
   * execute uses the job ID and the scheduler stored under these keys to unschedule the job it is
   * running.
   */
  public final static String KEY_JOBID = "jobid";
  public static final String KEY_SCHEDULER = "scheduler";
  /**
   * Step-count threshold: 999 steps copy synchronously, 1000 or more are scheduled.
   */
  static final int DO_ASYNC = 1000;
  
  private final static String
  	KEY_IMPL = "impl",
  	KEY_USER = "user",
  	KEY_APPUSER = "appuser",
  	KEY_FOLDER = "folder",
  	KEY_PRJ = "prj",
  	KEY_DATA = "data",
  	KEY_PROGRESS = "progress",
  	KEY_TYPE = "typeParam";
  
  public enum CopyStyle{
	  SYNC,
	  ASYNC
  }
 
  /**
   * Unschedules first, because scheduleJob below sets a repeat interval and the job would
   * otherwise run again. On the synchronous path nothing was scheduled, and any exception from
   * unscheduling is swallowed.
   */
  @SuppressWarnings("rawtypes")
  public void execute(Map<String, Object> jobDataMap) {
 
	try{
		// Cancel the scheduled job
	    PluginScheduler scheduler = (PluginScheduler) jobDataMap.get(KEY_SCHEDULER);

	    if(scheduler != null && jobDataMap.containsKey(KEY_JOBID)) {
	      scheduler.unscheduleJob((String) jobDataMap.get(KEY_JOBID));
	    }
	}
	catch(Exception e){}
    
    try{
    	
	    // A missing progress or data entry causes a NullPointerException, which the catch below
	    // handles like any other copy failure.
	    CopyFolderToTreeProgress progress =(CopyFolderToTreeProgress) jobDataMap.get(KEY_PROGRESS);
	    CopyFolderToTreeData copyData = (CopyFolderToTreeData) jobDataMap.get(KEY_DATA);
	    TypeParam typeParam = (TypeParam) jobDataMap.get(KEY_TYPE);
	    
	    // Set the end of the progress before copying
	    progress.end = determineProgressSteps(
	    		copyData.folder,
	    		copyData.issueArrayList);
	    
	    CopyFolderToTreeOperationService copyFolderOperation =
	    		(CopyFolderToTreeOperationService) jobDataMap.get(KEY_IMPL);
	    copyFolderOperation.performCopy(
	    		(ApplicationUser)jobDataMap.get(KEY_APPUSER), 
	    		(ProjectTreeFolder) jobDataMap.get(KEY_FOLDER),
	    		(Project) jobDataMap.get(KEY_PRJ),
	    		copyData,
	    		progress,
	    		typeParam);
    }
    catch(Exception ex){
    	// Mark the progress failed, so the status request reports the end of the copy
    	CopyFolderToTreeProgress progress = (CopyFolderToTreeProgress) jobDataMap.get(KEY_PROGRESS);
    	if(progress != null){
    		// Both flags are set so that anything polling the progress stops waiting and sees the
    		// failure.
    		progress.withError = true;
    		progress.finished = true;
    	}
    	// The exception is rethrown wrapped, so on the synchronous path it reaches the caller of
    	// startJob.
    	throw new RuntimeException(ex);
    }
  }
  
  /**
	 * Executes copy either async or sync
	 * 
	 * @return Whether the copy was done sync or scheduled async
	 */
  public static CopyStyle startJob(
	ServletHelper.CheckResult check,
	PluginScheduler scheduler,
	CopyFolderToTreeOperationService copyFolderToTreeOperationService,
	ProjectTreeFolder folderTo,
	Project prj,
	CopyFolderToTreeData copyOpData,
	CopyFolderToTreeProgress progress,
	TypeParam type){
	  
	// The user key and a random UUID make the job ID distinct per user and job.
	String
		jobId = MessageFormat.format(
				"landetra.testmanagement.projecttreereusecopy-{0}-{1}",
				check.appUser.getKey(),
				UUID.randomUUID().toString());
	
	HashMap<String, Object> jobArgs = new HashMap<String, Object>();
	jobArgs.put(KEY_JOBID, jobId);
	jobArgs.put(KEY_SCHEDULER, scheduler);
	   
	jobArgs.put(KEY_IMPL, copyFolderToTreeOperationService);
	jobArgs.put(KEY_USER, check.user);
	jobArgs.put(KEY_APPUSER, check.appUser);
	jobArgs.put(KEY_FOLDER, folderTo);
	jobArgs.put(KEY_PRJ, prj);
	jobArgs.put(KEY_DATA, copyOpData);
	jobArgs.put(KEY_PROGRESS, progress);

	jobArgs.put(KEY_TYPE, type);
	
	// Copy either in an async way or as a direct sync operation
	long numberOfSteps = determineProgressSteps(copyOpData.folder, copyOpData.issueArrayList); 
	// The step count is computed here only to choose the mode; execute computes it again and
	// stores it in progress.end.
	if(numberOfSteps < DO_ASYNC){
		(new CopyFolderToTreeTask()).execute(jobArgs);
		return CopyStyle.SYNC;
	}
	else{
		// The first run is 10 seconds from now, and the last argument is a 10-second repeat
		// interval that execute cancels on its first run.
		scheduler.scheduleJob(
	    		jobId,
	    		CopyFolderToTreeTask.class, 
	    		jobArgs, 
	    		new Date(new Date().getTime() + 10*1000), // current time + 10 sec
	    		10*1000);
		return  CopyStyle.ASYNC;
	}
  }
  
  /**
   * Determines size of progressbar
   * 
   * @return Number of progress steps
   */
  private static long determineProgressSteps(ProjectTreeDataFolder folder, ArrayList<ProjectTreeDataIssue> issueArrayList){
	  
	  // Counts the top-level issue list plus, for each folder, one step for the folder and one for
	  // each of its issues, recursing into subfolders. Example: 4 listed issues, and a folder with
	  // 2 issues and one subfolder with 3 issues, give 4 + (1 + 2) + (1 + 3) = 11.
	  long result = 0;
	  
	  if(issueArrayList != null){
		  result = result + issueArrayList.size();
	  }
	  
	  if(folder != null){
		  result = result + 1;
		  if(folder.issues != null){
			  result = result + folder.issues.size();
		  }
		  if(folder.folders != null){
			  for(ProjectTreeDataFolder f : folder.folders){
				  // Subfolders are passed a null list, so the separate issue list is counted only
				  // once, at the top level.
				  result = result + determineProgressSteps(f, null);
			  }
		  }
	  }
	  
	  return result;
  }
}
