/*
 * Counts passed, skipped and failed results, each held as a ResultValueData, together with a
 * total.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultData {

    @XmlElement
    public long total;

    @XmlElement
    public ResultValueData passed;

    @XmlElement
    public ResultValueData skipped;

    @XmlElement
    public ResultValueData failed;

    /**
     * Use this factory rather than new ResultData(), which leaves the three parts null and makes
     * getTotal throw.
     */
    public static ResultData createResultData() {

        ResultData resultData = new ResultData();
        resultData.passed = new ResultValueData();
        resultData.skipped = new ResultValueData();
        resultData.failed = new ResultValueData();

        return resultData;
    }

    /**
     * Sums the three parts' totals and ignores the stored total field. For example, 3 passed, 1
     * skipped and 2 failed gives 6.
     */
    public long getTotal() {
        return passed.total + skipped.total + failed.total;
    }
}
