/*
 * Checks the plugin's license through the plugin license manager and, when that license carries an
 * error, turns the error into a message. isLicenseValid clears the stored error and message on
 * each call and fills them in only for an erroneous license, so the getters describe the latest
 * check. A license-config.properties file on the classpath can switch the check off. Messages
 * start from a built-in default, which a translated text overrides when one is defined.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.landetra.testmanagement.util.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class LicenseValidatorImpl implements LicenseValidator {
    private static final Logger log = Logger.getLogger(LicenseValidatorImpl.class);

    private final PluginLicenseManager licenseManager;
    private final JiraLicenseManager jiraLicenseManager;

    private I18nHelper i18nHelper;

    private LicenseError licenseError;
    private String licenseErrMsg;

    public LicenseValidatorImpl(PluginLicenseManager licenseManager, JiraLicenseManager jiraLicenseManager) {
        this.licenseManager = licenseManager;
        this.jiraLicenseManager = jiraLicenseManager;

        // Looked up once here. When it is absent, only the default texts in LicenseErrorMessage
        // are used.
        i18nHelper = ComponentAccessor.getComponentOfType(I18nHelper.class);
        if (i18nHelper == null) {
            log.warn("I18nHelper component is not defined. Default messages will be used.");
        }
    }

    @Override
    public boolean isLicenseValid() {
        // Reset first so that a valid result never leaves an earlier call's error visible through
        // the getters.
        setLicenseError(null);
        setLicenseErrorMsg(null);

        if (!licensingEnabled()) {
            return true;
        }

        // request the license from the license manager service
        if (!licenseManager.getLicense().isDefined()) {
            return false;
        }

        PluginLicense license = licenseManager.getLicense().get();
        if (!license.getError().isDefined()) {
            log.info("License is valid.");
            return true;
        }

        // validate the error if license is invalid
        if (license.getError() == null || license.getError().get() == null) {
            return false;
        }

        log.error(license.getError().get());
        setLicenseError(license.getError().get());

        try {
            // retrieve the corresponding JIRA license
            Iterable<LicenseDetails> jiraLicenses = jiraLicenseManager.getLicenses();
            // use the last license returned by the JIRA license manager
            LicenseDetails jiraLicense = null;
            // The loop leaves jiraLicense on the last item, or null when the JIRA license manager
            // returns none.
            for (LicenseDetails licenseDetail : jiraLicenses) {
                jiraLicense = licenseDetail;
            }

            // Enum.valueOf throws IllegalArgumentException for error names not listed in
            // LicenseErrorMessage. The catch below then logs a warning, the message stays null,
            // and the error stays set.
            LicenseErrorMessage errMsg = LicenseErrorMessage.valueOf(license.getError().get().name());
            String defaultMsg = LicenseUtil.replaceVariables(errMsg.getDefaultErrorMsg(), licenseManager.getLicense(), jiraLicense);
            log.error(defaultMsg);
            setLicenseErrorMsg(defaultMsg);

            // A translated text replaces the default only when its key is defined and the text is
            // not blank. It gets the same variable replacement.
            if (i18nHelper != null && i18nHelper.isKeyDefined(errMsg.getErrorKey())) {
                String i18nMsg = i18nHelper.getText(errMsg.getErrorKey());
                if (i18nMsg != null && !i18nMsg.trim().isEmpty()) {
                    i18nMsg = LicenseUtil.replaceVariables(i18nMsg, licenseManager.getLicense(), jiraLicense);
                    log.error(i18nMsg);
                    setLicenseErrorMsg(i18nMsg);
                }
            }
        } catch (IllegalArgumentException e) {
            log.warn("An undefined license error occurred: " + license.getError().get());
        }

        return false;
    }

    /**
     * Enables developer to deactivate license validation by including a license-config.properties file with a false property on the classpath of their system
     */
    private boolean licensingEnabled() {
        // Example: with no properties file, licensing stays on, and a file with
        // atlassian-licensing-enabled=true keeps it on. Any other value, or a file without that
        // property, turns it off, because Boolean.parseBoolean gives false. If reading fails, the
        // default of true is kept.
        boolean enabled = true;
        Properties properties = new Properties();
        InputStream inputStream = LicenseValidator.class.getResourceAsStream("/license-config.properties");
        if (inputStream == null) {
            return true;
        }

        try {
            properties.load(inputStream);
            enabled = Boolean.parseBoolean(properties.getProperty("atlassian-licensing-enabled"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return enabled;
    }

    @Override
    public LicenseError getLicenseError() {
        return licenseError;
    }

    public void setLicenseError(LicenseError licenseError) {
        this.licenseError = licenseError;
    }

    @Override
    public String getLicenseErrMsg() {
        return licenseErrMsg;
    }

    public void setLicenseErrorMsg(String licenseErrMsg) {
        this.licenseErrMsg = licenseErrMsg;
    }

    /**
     * Maps each handled plugin license error, matched by constant name, to an i18n key and a
     * default text. Its upper-case tokens are filled in by LicenseUtil.replaceVariables.
     */
    private enum LicenseErrorMessage {
        VERSION_MISMATCH("com.landetra.atlassian.utils.license.error.versionmismatch", "Invalid license: Your license for maintenance of PLUGIN_NAME is not valid for version LICENSE_VERSION."),
        EXPIRED("com.landetra.atlassian.utils.license.error.expired", "Invalid license: Your evaluation license of PLUGIN_NAME expired."),
        TYPE_MISMATCH("com.landetra.atlassian.utils.license.error.typemismatch", "Invalid license: Your PLUGIN_NAME license does not match the LICENSE_TYPE license on this JIRA installation."),
        USER_MISMATCH("com.landetra.atlassian.utils.license.error.usermismatch", "Invalid license: Your PLUGIN_NAME is only licensed for LIMIT_VALUE users. Your JIRA installation requires a license for JIRA_LIMIT users.");

        private LicenseErrorMessage(String errorKey, String defaultErrorMsg) {
            this.errorKey = errorKey;
            this.defaultErrorMsg = defaultErrorMsg;
        }

        private String errorKey;
        private String defaultErrorMsg;

        public String getDefaultErrorMsg() {
            return defaultErrorMsg;
        }

        public String getErrorKey() {
            return errorKey;
        }
    }
}
