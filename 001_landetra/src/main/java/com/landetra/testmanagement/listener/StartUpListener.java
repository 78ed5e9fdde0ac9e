/*
 * Ties the integrity check job to this bean's Spring lifecycle: on initialization it registers
 * itself as an event listener and then asks the scheduler manager to register the job, and on
 * destruction it does the reverse. The remaining listener methods return fixed values, and the
 * plugin-enabled handler does nothing.
 */
package com.landetra.testmanagement.listener;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.JiraListener;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.landetra.testmanagement.scheduler.IntegrityCheckSchedulerManager;

import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A Spring aware startup listener which registers the integrity check job.
 *
 */
public class StartUpListener implements InitializingBean, DisposableBean, JiraListener {
    private final EventPublisher eventPublisher;
    private final IntegrityCheckSchedulerManager integrityCheckSchedulerManager;
    
    public StartUpListener(EventPublisher eventPublisher, IntegrityCheckSchedulerManager integrityCheckSchedulerManager) {
        this.eventPublisher = eventPublisher;
        this.integrityCheckSchedulerManager = integrityCheckSchedulerManager;
    }
    
    /*
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    @Override
    public void destroy() throws Exception {
        // Teardown runs in the reverse order of afterPropertiesSet: the job is removed first, then
        // the listener.
        integrityCheckSchedulerManager.unregisterJob();
        eventPublisher.unregister(this);
    }
    
    /**
     * Register this as event listener and register the integrity check job.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
        // Runs after the listener registration, so a failure here leaves the listener registered
        // while the job is not.
        integrityCheckSchedulerManager.registerJob();
    }
    
    /**
     * No parameters are accepted, so there is nothing to read here.
     */
    @Override
    public void init(Map<String, String> params) {
    }
    
    /**
     * Handles the plugin enabled event.
     *
     * @param event
     *            the event
     */
    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // Do nothing
    }
    
    @Override
    public String[] getAcceptedParams() {
        // An empty array means no configuration parameters are offered for this listener.
        return new String[] {};
    }
    
    @Override
    public boolean isInternal() {
        // Both flags are false, so the listener is neither marked internal nor limited to one
        // instance.
        return false;
    }
    
    @Override
    public boolean isUnique() {
        return false;
    }
    
    @Override
    public String getDescription() {
        // No description text is provided.
        return null;
    }
}
