/*
 * Stores one filter text per user and project in Active Objects and returns sanitized rows.
 * getFilter reads without locking and, only when no row exists, takes a cluster lock and creates
 * an empty filter through saveFilter. saveFilter updates the matching row or creates one, always
 * under the same cluster lock. A row is found by user key and project id.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.landetra.testmanagement.model.ao.TestPlanFilter;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;

import java.security.InvalidParameterException;
import java.util.concurrent.locks.Lock;

import net.java.ao.DBParam;

public class TestPlanFilterServiceImpl implements TestPlanFilterService
{
    private ActiveObjects ao;
    /**
     * The name is built from the class name, so every instance on every node asks for the same
     * cluster lock.
     */
    private static final java.lang.String LOCK_NAME = TestPlanFilterServiceImpl.class.getName() + ".myLockedTask";
    private final ClusterLockService _clusterLockService;

    public TestPlanFilterServiceImpl(ActiveObjects ao, ClusterLockService clusterLockService)
    {
        this.ao                     = ao;
        this._clusterLockService    = clusterLockService;
    }

    @Override
    public TestPlanFilter getFilter(ApplicationUser user, Project prj)
    {
        // The common case, an existing row, needs no lock.
        TestPlanFilter filter = loadFilter(user, prj);        
        
        if (filter == null)
        {
            // The row is looked for again under the lock, so a filter saved meanwhile is kept.
            final Lock lock = _clusterLockService.getLockForName(LOCK_NAME);
            lock.lock();
            try
            {
                filter = loadFilter(user, prj);
                // A missing row is created with an empty filter string, so callers always receive
                // a row.
                return AoSanitizer.sanitize(filter != null ? filter : saveFilter(user, prj, ""));
            }
            finally
            {
                lock.unlock();
            }
        }
        else
            return AoSanitizer.sanitize(filter);
    }
    
    private TestPlanFilter loadFilter(ApplicationUser user, Project prj)
    {
        // Matching uses the user's key and the project id; when several rows match, the first one
        // returned is used.
        TestPlanFilter[] filter = ao.find(TestPlanFilter.class, QueryHelper.select(TestPlanFilter.class).where("USER = ? AND PROJECT = ?", user.getKey(), prj.getId()));

        if (filter.length == 0)
            return null;
        
        return AoSanitizer.sanitize(filter[0]);
    }

    @Override
    public TestPlanFilter saveFilter(ApplicationUser user, Project prj, String filter)
    {
        final Lock lock;
        lock = _clusterLockService.getLockForName(LOCK_NAME);
        // The lock is taken before the arguments are checked, so the finally block also releases
        // it when InvalidParameterException is thrown.
        lock.lock();
        
        // try-finally so the lock is released on exceptions
        try
        {
            // check parameters
            if (user == null)
                throw new InvalidParameterException("user");
            else if (prj == null)
                throw new InvalidParameterException("prj");
            else if (filter == null)
                throw new InvalidParameterException("filter");

            TestPlanFilter planFilter = loadFilter(user, prj);

            if (planFilter == null)
            {
                // The row is created with no initial values; user, project and filter are set on
                // it just below, before the single save.
                planFilter = ao.create(TestPlanFilter.class, new DBParam[0]);
            }

            planFilter.setUser(user.getKey());
            planFilter.setProject(prj.getId());
            planFilter.setFilter(filter);
            planFilter.save();

            return AoSanitizer.sanitize(planFilter);            
        }
        finally
        {
            lock.unlock(); 
        }       
    }
}
