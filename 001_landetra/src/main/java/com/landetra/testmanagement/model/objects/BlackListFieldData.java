/*
 * Carries an id and name pair and passes both to the IdAndNameData constructor; unknown JSON
 * properties are ignored on reading.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlackListFieldData extends IdAndNameData {

    public BlackListFieldData(String id, String name) {
        super(id,name);
    }
}
