/*
 * Runs as a scheduled job that checks, and in fix mode repairs, two kinds of stored references
 * (issue references and folder parent references) through IntegrityCheckService, then stores the
 * outcome as JSON in Jira application properties. The job parameters "data" and "loggedUser"
 * choose which checks run and for which user; the stored TOTAL_STEP and FIX_ERRORS properties,
 * when non-empty, take precedence over the request. The class keeps no progress in fields: each
 * check first increments the CURRENT_STEP property and then rewrites the PROGRESS property, so
 * anything reading those properties sees the check currently running. The collected result is
 * serialized with Jackson under Constants.INTEGRITY_CHECK_APP_PROPERTY_KEY.
 */
package com.landetra.testmanagement.task;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.landetra.testmanagement.model.objects.IntegrityCheckerResult;
import com.landetra.testmanagement.model.objects.RequestDataIntegrityCheck;
import com.landetra.testmanagement.model.service.IntegrityCheckService;
import com.landetra.testmanagement.util.Constants;
import com.landetra.testmanagement.util.LoggerHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.naming.AuthenticationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrityCheckerTask implements JobRunner {

    private final LoggerHelper loggerHelper = new LoggerHelper(IntegrityCheckerTask.class);

    private final ApplicationProperties applicationProperties;
    private final UserManager userManager;
    /**
     * Authentication context, used to prefer the user of the current thread over a lookup by key.
     */
    private final JiraAuthenticationContext jiraUser;

    /**
     * Created per task instance and used only to serialize the IntegrityCheckerResult at the end
     * of runJob.
     */
    private final ObjectMapper objectMapper;

    private final IntegrityCheckService integrityCheckService;


    public IntegrityCheckerTask(ApplicationProperties applicationProperties, UserManager userManager,
                                JiraAuthenticationContext jiraUser, IntegrityCheckService integrityCheckService) {
        this.applicationProperties = applicationProperties;
        this.userManager = userManager;
        this.jiraUser = jiraUser;
        this.objectMapper = new ObjectMapper();
        this.integrityCheckService = integrityCheckService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        this.loggerHelper.start("runJob");
        this.loggerHelper.param(jobRunnerRequest);
        try {
            // "data" must hold a RequestDataIntegrityCheck and "loggedUser" a String; a wrong type
            // throws ClassCastException, which the catch below turns into a failed response.
            final Map<String, Serializable> params = jobRunnerRequest.getJobConfig().getParameters();
            final RequestDataIntegrityCheck data = (RequestDataIntegrityCheck) params.get("data");
            final String loggedUser = (String) params.get("loggedUser");
            
            // A missing or empty user key aborts the job, because the exception reaches the catch
            // below, which logs it and returns a failed response carrying its message.
            if (StringUtils.isEmpty(loggedUser)) {
                throw new AuthenticationException("Cannot retrieve logged user information.");
            }

            // Optional.orElse evaluates its argument eagerly, so getUserByKey runs even when a
            // logged-in user exists; only its result is discarded.
            final ApplicationUser appUser = Optional.ofNullable(jiraUser.getLoggedInUser())
                    .orElse(userManager.getUserByKey(loggedUser));


            IntegrityCheckerResult integrityCheckerResult = new IntegrityCheckerResult();

            // setTotalStep and setFixErrors write the chosen values back to these same keys, so a
            // value stored once wins over later requests while it stays set.
            String totalStep = applicationProperties.getString("landetra.requirements.integritychecker.TOTAL_STEP");
            String fixErrors = applicationProperties.getString("landetra.requirements.integritychecker.FIX_ERRORS");
            
            if (!StringUtils.isEmpty(totalStep)) {
                // A non-numeric stored value makes parseInt throw NumberFormatException, which
                // fails the whole job through the catch.
                setTotalStep(Integer.parseInt(totalStep));
            } else {
                setTotalStep(data.checkCount);
            }

            // Boolean.parseBoolean gives true only for "true" in any case; for example, a stored
            // "true" forces fix mode even when data.fixErrors is false, and a stored "yes" forces
            // check mode.
            final boolean fixMode = StringUtils.isEmpty(fixErrors) ? data.fixErrors : Boolean.parseBoolean(fixErrors);
            setFixErrors(fixMode);

            // With allChecks both checks run and checkReferences is never read; otherwise
            // checkReferences must be non-null and each of its flags selects one check. Issue
            // references always run before folder parent references.
            if (data.allChecks || null != data.checkReferences) {
                if (data.allChecks || data.checkReferences.checkIssueReferences) {
                    checkIssueReferences(appUser, fixMode, integrityCheckerResult);
                }
                if (data.allChecks || data.checkReferences.checkFolderParentReferences) {
                    checkFolderParentReferences(appUser, fixMode, integrityCheckerResult);
                }
            }

            // set all the data to the result
            applicationProperties.setText(Constants.INTEGRITY_CHECK_APP_PROPERTY_KEY, objectMapper.writeValueAsString(integrityCheckerResult));
            // Success is returned only after the result is stored; a serialization or storage
            // failure goes to the catch and returns a failed response instead.
            return JobRunnerResponse.success();
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
            return JobRunnerResponse.failed(ex.getMessage());

        } finally {
            this.loggerHelper.end("runJob");
        }
    }

    /**
     * In check mode asks the service for the items with broken issue references and records them;
     * in fix mode calls the repair and records a pass without checking again. Exceptions are
     * logged and swallowed, so this check adds no entry to the result and the job still succeeds.
     */
    private void checkIssueReferences(ApplicationUser appUser, boolean fixErrors, IntegrityCheckerResult integrityCheckerResult) {
        this.loggerHelper.start("checkIssueReferences");
        this.loggerHelper.param(appUser, fixErrors, integrityCheckerResult);

        // Progress advances before the work starts, so PROGRESS names this check while it runs.
        incrementCurrentStep();
        setProgress("checkIssueReferences");

        try {
            ArrayList<HashMap<String, Object>> itemsToFix = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> obj = new HashMap<>();
            if(!fixErrors) {
                itemsToFix.addAll(integrityCheckService.getAllItemsToFixIssueRef(appUser));
            } else {
                integrityCheckService.fixIssueReferences(appUser);
            }

            // if there are items to fix
            if (!itemsToFix.isEmpty() && !fixErrors) {
                // With two bad items this adds
                // {"error":"issueReferences","itemtype":"issueIds","items":[two maps]} to the
                // errors list.
                obj.put("error", "issueReferences");
                obj.put("itemtype", "issueIds");
                obj.put("items", itemsToFix);
                integrityCheckerResult.errors.add(obj);
            } else {
                // means no error
                obj.put("passed", "issueReferences");
                // Reached both when the check finds nothing and in fix mode, so a fix run always
                // reports this check as passed.
                integrityCheckerResult.passed.add(obj);
            }
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("checkIssueReferences");
        }
    }

    /**
     * Same flow as checkIssueReferences, but uses the folder parent service calls and the labels
     * "FolderParentReferences" and "folderIds".
     */
    private void checkFolderParentReferences(ApplicationUser appUser, boolean fixErrors, IntegrityCheckerResult integrityCheckerResult) {
        this.loggerHelper.start("checkFolderParentReferences");
        this.loggerHelper.param(appUser, fixErrors, integrityCheckerResult);

        incrementCurrentStep();
        setProgress("checkFolderParentReferences");

        try {
            ArrayList<HashMap<String, Object>> itemsToFix = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> obj = new HashMap<>();
            if(!fixErrors) {
                itemsToFix.addAll(integrityCheckService.getAllItemsToFixFolderParentRef(appUser));
            } else {
                integrityCheckService.fixFolderParentReferences(appUser);
            }

            // if there are items to fix
            if (!itemsToFix.isEmpty() && !fixErrors) {
                obj.put("error", "FolderParentReferences");
                obj.put("itemtype", "folderIds");
                obj.put("items", itemsToFix);
                integrityCheckerResult.errors.add(obj);
            } else {
                // means no error
                obj.put("passed", "FolderParentReferences");
                integrityCheckerResult.passed.add(obj);
            }
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("checkFolderParentReferences");
        }
    }

    /**
     * The value is stored as a decimal string; a storage failure is only logged and the job
     * continues.
     */
    private void setTotalStep(int totalStep) {
        this.loggerHelper.start("setTotalStep");
        this.loggerHelper.param(totalStep);
        try {
            this.applicationProperties.setString("landetra.requirements.integritychecker.TOTAL_STEP", Integer.toString(totalStep));
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
        }
        this.loggerHelper.end("setTotalStep");
    }

    private void setFixErrors(boolean fixErrors) {
        this.loggerHelper.start("setFixErrors");
        this.loggerHelper.param(fixErrors);
        try {
            this.applicationProperties.setString("landetra.requirements.integritychecker.FIX_ERRORS", Boolean.toString(fixErrors));
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
        }
        this.loggerHelper.end("setFixErrors");
    }

    /**
     * Reads CURRENT_STEP, treats missing or empty as 0 and stores the value plus one; for example
     * "3" becomes "4". A non-numeric stored value makes parseInt throw, which is logged, and the
     * property stays unchanged.
     */
    private void incrementCurrentStep() {
        this.loggerHelper.start("incrementCurrentStep");
        try {
            String currentStep = this.applicationProperties.getString("landetra.requirements.integritychecker.CURRENT_STEP");
            int cs;
            if (StringUtils.isEmpty(currentStep)) {
                cs = 0;
            } else {
                cs = Integer.parseInt(currentStep);
            }
            cs++;
            this.applicationProperties.setString("landetra.requirements.integritychecker.CURRENT_STEP", Integer.toString(cs));
        } catch (Exception ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("incrementCurrentStep");
        }
    }

    /**
     * Copies CURRENT_STEP, TOTAL_STEP and FIX_ERRORS as stored strings into one JSON object with
     * the check name, for example
     * {"child":"checkFolderParentReferences","current":"2","total":"2","fixErrors":"false"}; it
     * runs after incrementCurrentStep so "current" counts this check.
     */
    private void setProgress(String child) {
        this.loggerHelper.start("setProgress");
        this.loggerHelper.param(child);

        try {
            JSONObject progress = new JSONObject();

            progress.put("child", child);
            progress.put("current", this.applicationProperties.getString("landetra.requirements.integritychecker.CURRENT_STEP"));
            progress.put("total", this.applicationProperties.getString("landetra.requirements.integritychecker.TOTAL_STEP"));
            progress.put("fixErrors", this.applicationProperties.getString("landetra.requirements.integritychecker.FIX_ERRORS"));
            this.applicationProperties.setString("landetra.requirements.integritychecker.PROGRESS", progress.toString());
        } catch (JSONException ex) {
            this.loggerHelper.error(ex);
        } finally {
            this.loggerHelper.end("setProgress");
        }
    }
}
