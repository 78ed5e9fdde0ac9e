package com.landetra.testmanagement.model.service;

import com.atlassian.upm.api.license.entity.LicenseError;

/**
 * Used to validate and handle licenses
 */
public interface LicenseValidator {

    // check the status of a plugin license
    boolean isLicenseValid();

    // retrieve information of a received error, if available
    LicenseError getLicenseError();

    // retrieve information of a received error, if available
    String getLicenseErrMsg();

}
