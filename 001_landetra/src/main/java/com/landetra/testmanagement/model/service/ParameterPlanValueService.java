package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;

import java.util.List;
import java.util.Map;

/**
 * Adds, update, delete and gets values for test parameters from a test plan.
 */
@Transactional
public interface ParameterPlanValueService {

    /**
     * Saves a ParameterPlanValue.
     *
     * @param planTreeItem Tree item.
     * @param parameter Parameter.
     * @param value Value.
     * @return ParameterPlanValue.
     */
    ParameterPlanValue saveParameterValue(ProjectTreeItem planTreeItem, Parameter parameter, String value);

    /**
     * Deletes a ParameterPlanValue.
     *
     * @param planTreeItem Tree item.
     * @param parameter Parameter.
     */
    void removeParameterValue(ProjectTreeItem planTreeItem, Parameter parameter);

    /**
     * Deletes a ParameterPlanValues mapped to a specific Parameter.
     *
     * @param parameter Parameter.
     */
    void removeParameterValues(Parameter parameter);

    /**
     * Gets a list of parameter values.
     *
     * @param planTreeItem Plan tree item.
     * @return List of parameter values.
     */
    List<ParameterPlanValue> getParameterValues(ProjectTreeItem planTreeItem);

    /**
     * Gets a map of parameter values.
     *
     * @param planTreeItem Plan tree item.
     * @return Map of parameter values.
     */
    Map<Long, ParameterPlanValue> getParameterValuesAsMap(ProjectTreeItem planTreeItem);

    /**
     * Gets a parameter value item.
     *
     * @param planTreeItem
     * @param parameter
     * @return Value item.
     */
    ParameterPlanValue getParameterValue(ProjectTreeItem planTreeItem, Parameter parameter);

    /**
     * Creates a map from parameter ID to parameter value.
     *
     * @param parameterValues List with all values.
     * @return Parameter ID-value map.
     */
    Map<Long, ParameterPlanValue> createParameterMap(List<ParameterPlanValue> parameterValues);
}
