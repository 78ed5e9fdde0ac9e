/*
 * Registers itself with the Jira event publisher once Spring has set its properties and
 * unregisters when the bean is destroyed. Between those two calls every issue event reaches
 * onIssueEvent, which acts only on deletions and asks the result service to delete the summary
 * stored for the deleted issue's id.
 */
package com.landetra.testmanagement.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.landetra.testmanagement.model.service.ResultService;
import com.landetra.testmanagement.util.LoggerHelper;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IssueDeleteListener implements InitializingBean, DisposableBean {
    
    /**
     * Logger helper for exceptions and messages
     */
    private final LoggerHelper loggerHelper;
    
    /**
     * JIRA event publisher
     */
    private final EventPublisher eventPublisher;
    
    /**
     * Result Service
     */
    private final ResultService resultService;
    
    /**
     * @param eventPublisher
     *            JIRA EventPublisher class.
     * @param resultService
     *            The test result service.
     */
    @Autowired
    public IssueDeleteListener(EventPublisher eventPublisher, ResultService resultService) {
        super();
        this.eventPublisher = eventPublisher;
        this.resultService = resultService;
        loggerHelper = new LoggerHelper(IssueDeleteListener.class);
    }
    
    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        try {
            Long eventTypeId = issueEvent.getEventTypeId();
            Issue issue = issueEvent.getIssue();
            
            // Every other event type, such as create or update, passes through without any change
            // to stored results.
            if (eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {
                // The summary is found by the numeric issue id, so the key is used only in the log
                // message.
                resultService.deleteSummary(issue.getId());
                
                loggerHelper.info("Issue " + issue.getKey() + " is deleted.");
            }
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so a failed cleanup ends only this call;
            // this also covers a null event type id, which makes the equals call above throw.
            loggerHelper.error(e);
        }
    }
    
    @Override
    public void destroy() throws Exception {
        // Without this the publisher would keep a reference to a destroyed bean and keep sending
        // it events.
        eventPublisher.unregister(this);
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Events are delivered only after this call, so no deletion is handled before the bean is
        // fully built.
        eventPublisher.register(this);
    }
    
}
