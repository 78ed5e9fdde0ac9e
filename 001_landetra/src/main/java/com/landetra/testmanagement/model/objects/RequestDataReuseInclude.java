/*
 * One include entry given by link type id, direction and name, as public fields read from JSON.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestDataReuseInclude {

    public long linkTypeId;
    public String direction;
    public String name;
}
