/*
 * Wraps a log4j logger and puts message prefixes from Jira's I18nHelper in front of each message,
 * falling back to the raw key when no translation is available. The constructor tries once to
 * obtain the helper. The two getText overloads supply the prefix text that the logging methods
 * prepend. logStart and logEnd report an upgrade task's start, end and duration, plus per-class
 * counts held in UpgradeTaskLogger entries.
 */
package com.landetra.testmanagement.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class LoggerHelper {
    private final I18nHelper i18nHelper;
    private final Logger _logger;

    public LoggerHelper(Class<?> classname) {
        _logger = Logger.getLogger(classname);

        I18nHelper helper = null ;
        // A failure to get the helper is only logged as a warning; i18nHelper then stays null and
        // every prefix is the bare key.
        try {
            helper = ComponentAccessor.getComponentOfType(I18nHelper.class) ;
        } catch (Exception e) {
            _logger.warn("Could not initialize I18nHelper for LoggerHelper: " + e.getMessage()) ;
        }
        i18nHelper = helper ;
    }

    private String getText(String key) {
        if(i18nHelper != null) {
            try {
                return i18nHelper.getText(key) ;
            } catch (Exception e) {
                return key ;
            }
        }

        return key ;
    }

    private String getText(String key, Object parameter) {
        if(i18nHelper != null) {
            try {
                return i18nHelper.getText(key, parameter) ;
            } catch (Exception e) {
                // The fallback keeps the parameter visible, for example "key [2]".
                return key + " [" + parameter + "]" ;
            }
        }

        return key + " [" + parameter + "]" ;
    }

    public void start(String methodName) {
        _logger.debug(getText("com.landetra.testmanagement.logging.message.prefix.start") + " " +
                methodName);
    }

    public void end(String methodName) {
        _logger.debug(getText("com.landetra.testmanagement.logging.message.prefix.end") + " " +
                methodName);
    }

    public void endWithTime(String methodName, long startTime) {
        // Elapsed time is whole seconds from long division: a start 2500 ms ago logs 2, and
        // anything under 1000 ms logs 0.
        _logger.debug(getText("com.landetra.testmanagement.logging.message.prefix.end_time",(System.currentTimeMillis() - startTime)/1000));
        _logger.debug(getText("com.landetra.testmanagement.logging.message.prefix.end") + " " +
                methodName);
    }

    public void error(String message) {
        _logger.error(getText("com.landetra.testmanagement.logging.message.prefix.error") + " " + message);
    }

    /**
     * Logs the message, then each stack frame on its own error line; frames of the exception's
     * cause are not included.
     */
    public void error(Exception ex) {
        _logger.error(getText("com.landetra.testmanagement.logging.message.prefix.error") + " " + ex.getMessage());
        for(StackTraceElement element : ex.getStackTrace()) {
            _logger.error(getText("com.landetra.testmanagement.logging.message.prefix.error.element") +
                    " " + element.toString());
        }
    }

    public void debug(String message) {
        // Unlike the other methods, this prefix is fixed text and is not looked up.
        _logger.debug("TFJ Debug " + message) ;
    }

    public void param(Object... args) {
        String logMessage = getText("com.landetra.testmanagement.logging.message.prefix.incoming_param") + " " ;

        for(Object o : args) {
            // Null arguments print as "null", and every argument, including the last, is followed
            // by a space.
            logMessage = logMessage + Objects.toString(o,"null") + " ";
        }

        _logger.debug(logMessage);
    }

    public void info(String message) {
        _logger.info(getText("com.landetra.testmanagement.logging.message.prefix.info") + " " + message);
    }

    public void warn(String message) {
        _logger.warn(getText("com.landetra.testmanagement.logging.message.prefix.warn") + " " + message);
    }

    public void logStart(Date startDate, String taskName) {
        _logger.info(getText("com.landetra.testmanagement.logging.message.prefix.upgrade.start") +
                " " + taskName + " at " + startDate.toString());
    }

    public void logEnd(Date startDate, Date endDate, String taskName, List<UpgradeTaskLogger> clazzes, String reason) {
        _logger.info(getText("com.landetra.testmanagement.logging.message.prefix.upgrade.end") +
                " " + taskName + " at " + endDate.toString());
        // The duration is in milliseconds between the two dates; for example, a start at 1000 and
        // an end at 3500 gives 2500ms.
        _logger.info(taskName + " " + getText("com.landetra.testmanagement.logging.message.prefix.upgrade.total.time") +
                " " + (endDate.getTime() - startDate.getTime()) + "ms");
        _logger.info(taskName + " reason:" + reason);
        _logger.info(taskName + " " + getText("com.landetra.testmanagement.logging.message.prefix.upgrade.tables"));
        // Writes one line per entry: the class name directly after the task name, followed by its
        // count.
        for(UpgradeTaskLogger clazz : clazzes) {
            _logger.info(taskName + clazz.clazz.getName() + ": " + clazz.count);
        }
    }

    /**
     * Pairs a class with a count that starts at 0; both fields are public, so callers can update
     * them before logEnd prints them.
     */
    public static class UpgradeTaskLogger {
        public UpgradeTaskLogger(Class classname) {
            this.clazz = classname;
            this.count = 0;
        }
        public Class clazz;
        public int count;
    }
}
