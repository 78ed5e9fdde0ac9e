/*
 * Stores one text value per pair of plan tree item and parameter as ActiveObjects rows, looked up
 * by the PLAN_TREE_ITEM and PARAMETER columns. Saving reads the pair's existing row and then
 * either updates it or creates one. It does this under a cluster-wide lock, so the read and the
 * create are not interleaved with another save. List and single-value reads return rows passed
 * through AoSanitizer, and the two map methods key values by parameter ID.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.landetra.testmanagement.model.ao.Parameter;
import com.landetra.testmanagement.model.ao.ParameterPlanValue;
import com.landetra.testmanagement.model.ao.ProjectTreeItem;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Adds, update, delete and gets values for test parameters from a test plan.
 */
public class ParameterPlanValueServiceImpl implements ParameterPlanValueService {

    private ActiveObjects _ao;

    /**
     * There is one lock name for the class, so every instance on every cluster node shares the
     * same lock. Only saveParameterValue takes it.
     */
    private static final String LOCK_NAME = ParameterPlanValueServiceImpl.class.getName() + ".myLockedTask";
    private final ClusterLockService _clusterLockService;

    public ParameterPlanValueServiceImpl(
            ActiveObjects ao,
            ClusterLockService clusterLockService) {
        _ao = ao;
        _clusterLockService = clusterLockService;
    }

    @Override
    public ParameterPlanValue saveParameterValue(ProjectTreeItem planTreeItem, Parameter parameter, String value) {

        Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
        // The lock is taken before the argument checks so that the finally block always has a held
        // lock to release, even when a check throws.
        lock.lock();

        try {
            if (planTreeItem == null) {
                throw new InvalidParameterException("planTreeItem");
            }

            if (parameter == null) {
                throw new InvalidParameterException("parameter");
            }

            if (value == null) {
                throw new InvalidParameterException("value");
            }

            // Reuses the pair's row if one exists, so repeated saves update the value instead of
            // adding rows. The owning IDs are set only on a new row.
            ParameterPlanValue parameterValue = getParameterValue(planTreeItem, parameter);
            if (parameterValue == null) {
                parameterValue = _ao.create(ParameterPlanValue.class);
                parameterValue.setPlanTreeItem(planTreeItem.getID());
                parameterValue.setParameter(parameter.getID());
            }

            parameterValue.setValue(value);
            parameterValue.save();

            return AoSanitizer.sanitize(parameterValue);
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void removeParameterValue(ProjectTreeItem planTreeItem, Parameter parameter) {
        if (planTreeItem == null) {
            throw new InvalidParameterException("planTreeItem");
        }

        if (parameter == null) {
            throw new InvalidParameterException("parameter");
        }

        // Removing a pair with no stored value does nothing. This removal and the one below run
        // without the save lock.
        ParameterPlanValue parameterValue = getParameterValue(planTreeItem, parameter);
        if (parameterValue != null) {
            _ao.delete(parameterValue);
        }
    }

    @Override
    public void removeParameterValues(Parameter parameter) {
        if (parameter == null) {
            throw new InvalidParameterException("parameter");
        }

        ParameterPlanValue[] parameterValues = _ao.find(ParameterPlanValue.class, QueryHelper.select(ParameterPlanValue.class)
                .where("PARAMETER = ?", parameter.getID()));

        for (ParameterPlanValue parameterValue : parameterValues) {
            _ao.delete(parameterValue);
        }
    }

    @Override
    public List<ParameterPlanValue> getParameterValues(ProjectTreeItem planTreeItem) {
        if (planTreeItem == null) {
            throw new InvalidParameterException("planTreeItem");
        }

        // Returns an empty list when the plan item has no stored values.
        return AoSanitizer.sanitize(new ArrayList(Arrays.asList(_ao.find(ParameterPlanValue.class, QueryHelper
                .select(ParameterPlanValue.class).where("PLAN_TREE_ITEM = ?", planTreeItem.getID())))));
    }

    @Override
    public Map<Long,ParameterPlanValue> getParameterValuesAsMap(ProjectTreeItem planTreeItem) {
        if (planTreeItem == null) {
            throw new InvalidParameterException("planTreeItem");
        }

        Map<Long,ParameterPlanValue> planParameterValuesMap = new HashMap<>();

        // Rows are streamed straight into the map without AoSanitizer. If two rows share a
        // parameter ID, the one streamed last wins.
        _ao.stream(ParameterPlanValue.class, QueryHelper
                .select(ParameterPlanValue.class)
                .where("PLAN_TREE_ITEM = ?", planTreeItem.getID()), p ->
                planParameterValuesMap.put(p.getParameter(), p)
        );
        return planParameterValuesMap ;
    }


    @Override
    public ParameterPlanValue getParameterValue(ProjectTreeItem planTreeItem, Parameter parameter) {
        if (planTreeItem == null) {
            throw new InvalidParameterException("planTreeItem");
        }

        if (parameter == null) {
            throw new InvalidParameterException("parameter");
        }

        ParameterPlanValue[] list = _ao.find(ParameterPlanValue.class, QueryHelper
                .select(ParameterPlanValue.class)
                .where("PLAN_TREE_ITEM = ? AND PARAMETER = ?", planTreeItem.getID(), parameter.getID()));

        // If several rows match the pair, only the first one the query returns is used. No match
        // gives null.
        return list.length == 0 ? null : AoSanitizer.sanitize(list[0]);
    }

    @Override
    public Map<Long, ParameterPlanValue> createParameterMap(List<ParameterPlanValue> parameterValues) {
        if (parameterValues == null) {
            throw new InvalidParameterException("parameterValues");
        }

        Map<Long, ParameterPlanValue> parameterMap = new HashMap<Long, ParameterPlanValue>();

        // Later entries overwrite earlier ones with the same parameter ID, so the map keeps one
        // value per parameter.
        for (ParameterPlanValue parameterValue : parameterValues) {
            parameterMap.put(parameterValue.getParameter(), AoSanitizer.sanitize(parameterValue));
        }

        return parameterMap;
    }

}
