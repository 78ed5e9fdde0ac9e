/*
 * Reports whether the license check passes, as a status string written out as an XML element.
 */
package com.landetra.testmanagement.model.objects;

import com.landetra.testmanagement.util.LicenseUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginStatusInformation {

    /**
     * Evaluated for each new instance by calling LicenseUtil.checkLicense(): true gives "Active"
     * and false gives "Not Active".
     */
    @XmlElement
    public String licenseStatus = LicenseUtil.checkLicense() ? "Active" : "Not Active";
}
