/*
 * Element of a Jackson path list whose public fields map to the JSON keys project, path, id and
 * type.
 */
package com.landetra.testmanagement.model.ao;

import com.fasterxml.jackson.annotation.JsonProperty;

public class IssuePath {

    @JsonProperty("project")
    public ProjectBeanData project;
    @JsonProperty("path")
    public String path;
    @JsonProperty("id")
    public int id;
    @JsonProperty("type")
    public String type;

}
