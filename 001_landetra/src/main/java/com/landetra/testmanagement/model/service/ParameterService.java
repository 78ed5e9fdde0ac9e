package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.issue.Issue;
import com.landetra.testmanagement.model.ao.ParamSet;
import com.landetra.testmanagement.model.ao.Parameter;

import java.util.List;

/**
 * Test parameters services.
 */
@Transactional
public interface ParameterService {

    /***
     * Creates a new parameter.
     *
     * @param name Parameter's name.
     * @param description  Parameter's description.
     * @return Added parameter.
     */
    Parameter createParameter(String name, String description);

    /**
     * Updates a parameter.
     *
     * @param id Parameter's ID.
     * @param name New name.
     * @param description New description.
     * @return Updated parameter.
     */
    Parameter updateParameter(long id, String name, String description);

    /**
     * Gets a list of Parameters from a specific Param set.
     *
     * @param paramSetIssueId Issue's ID that has a relation to a param set.
     * @return List of parameters.
     */
    List<Parameter> getParameters(long paramSetIssueId);

    /**
     * Gets a list of Parameters that can be used for a specific Issue.
     *
     * @param issue Issue.
     * @param projectId Project's ID.
     * @return List of Parameters.
     */
    List<Parameter> getParameters(Issue issue, Integer projectId);

    int getParameterAmount(Issue issue);

    /**
     * Gets a specific Parameter.
     *
     * @param id Parameter's ID
     * @return Parameter.
     */
    Parameter getParameter(long id);

    /**
     * Gets a specific Parameter by key.
     *
     * @param issue Issue.
     * @param key Key.
     * @return Parameter.
     */
    Parameter getParameterByKey(Issue issue, String key);

    /**
     * Gets a ParamSet.
     *
     * @param id ParamSet's ID.
     * @return ParamSet.
     */
    ParamSet getParamSet(long id);

    /**
     * Gets a ParamSet from an Issue.
     *
     * @param issueId Issue's ID.
     * @param id ParamSet's ID.
     * @return ParamSet.
     */
    ParamSet getParamSet(long issueId, long id);

    /**
     * Associates a parameter to the specified paramSet.
     *
     * @param paramSetIssueId Issue's ID that has a relation to a param set.
     * @param parameterId Parameter's ID.
     */
    void addParameter(long paramSetIssueId, long parameterId);

    /**
     * Removes a parameter from a param set.
     *
     * @param paramSetIssueId Issue's ID that has a relation to a param set.
     * @param parameterId Parameter's ID.
     */
    void removeParameter(long paramSetIssueId, long parameterId);

    /**
     * Deletes a parameter.
     *
     * @param id Parameter's ID.
     * @return Deleted Parameter.
     */
    Parameter deleteParameter(long id);

    /**
     * Deletes all parameters from specified ParamSet.
     *
     * @param paramSetId
     */
    void deleteParameters(long paramSetId);

    /**
     * Replaces a list of parameters in a specific text.
     *
     * @param text Text to be replace.
     * @param parameters List of parameters.
     * @return Text with replaced values.
     */
    String replaceParameters(String text, List<Parameter> parameters);

    /**
     * Loops through specified issue and checks if a parameter with that key exists.
     *
     * @param key Parameter's key.
     * @param issue Issue.
     * @param id Parameter's id.
     * @return Key name exists.
     */
    boolean checkKey(String key, Issue issue, Long id);

}
