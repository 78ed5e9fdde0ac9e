/*
 * Holds one license status string, given through the only constructor and exposed as a public
 * field.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginLicenseInformation {

    public String status;

    public PluginLicenseInformation(String status) {
        this.status = status;
    }
}
