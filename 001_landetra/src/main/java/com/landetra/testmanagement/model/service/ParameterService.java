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
     * @param key Parameter's key.
     * @param value  Parameter's value.
     * @return Added parameter.
     */
    Parameter createParameter(String key, String value);

    /**
     * Updates a parameter.
     *
     * @param id Parameter's ID.
     * @param key New key.
     * @param value New value.
     * @return Updated parameter.
     */
    Parameter updateParameter(long id, String key, String value);

    /**
     * Gets a list of Parameters from a specific Param set.
     *
     * @param testIssueId Issue's ID that has a relation to a param set.
     * @return List of parameters.
     */
    List<Parameter> getParameters(long testIssueId);

    /**
     * Gets a list of Parameters that can be used for a specific Issue.
     *
     * @param issue Issue.
     * @param page Page of 5 parameters; null or below 1 gives all.
     * @return List of Parameters.
     */
    List<Parameter> getParameters(Issue issue, Integer page);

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
     * @param paramId Parameter's ID.
     * @param testIssueId Issue's ID.
     * @return ParamSet.
     */
    ParamSet getParamSet(long paramId, long testIssueId);

    /**
     * Associates a parameter to the specified paramSet.
     *
     * @param paramId Parameter's ID.
     * @param testIssueId Issue's ID that has a relation to a param set.
     */
    void addParameter(long paramId, long testIssueId);

    /**
     * Removes a parameter from a param set.
     *
     * @param paramId Parameter's ID.
     * @param testIssueId Issue's ID that has a relation to a param set.
     */
    void removeParameter(long paramId, long testIssueId);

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
     * @param testIssueId
     */
    void deleteParameters(long testIssueId);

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
