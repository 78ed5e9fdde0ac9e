/*
 * Base class whose render() turns a subclass's properties into a String-keyed map through one
 * shared Jackson ObjectMapper.
 */
package com.landetra.testmanagement.model.objects;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class Renderable {

    private static final ObjectMapper mapper = new ObjectMapper();

    public Map<String, Object> render() {
        // convertValue serializes through getters and public fields, so only those properties
        // appear in the map.
        return mapper.convertValue(this, new TypeReference<Map<String, Object>>() {
        });
    }

}
