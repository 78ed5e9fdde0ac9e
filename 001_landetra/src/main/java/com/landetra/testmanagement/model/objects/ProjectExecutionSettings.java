/*
 * Keeps a count of executions per project id in a map that is serialized with the object. The map
 * starts empty; setExecutions replaces it as a whole, and updateExecutions adds or replaces one
 * entry.
 */
package com.landetra.testmanagement.model.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ProjectExecutionSettings implements Serializable {

    /**
     * Expects an entry for projectId. The stored Integer is unboxed and widened to long, so an id
     * with no entry, whose lookup gives null, throws NullPointerException.
     */
    public long getExecutions(Long projectId) {
        return this.executions.get(projectId);
    }

    public void setExecutions(Map<Long, Integer> executions) {
        this.executions = executions;
    }

    /**
     * Overwrites any earlier count for the same project.
     */
    public void updateExecutions(Long projectId, int executions) {
        this.executions.put(projectId, executions);
    }
    
    private Map<Long, Integer> executions;

    public ProjectExecutionSettings() {
        executions = new HashMap<>();
    }

}
