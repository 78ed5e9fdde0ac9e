/*
 * Active Objects entity for the Configuration table, linked to a project by a plain long column,
 * with column names taken from the method names.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("Configuration")
public interface Configuration extends Entity
{
    long getProject();
    void setProject(long projectId);
    String getName();
    void setName(String name);
    String getNameLC();
    void setNameLC(String nameLC);
    /**
     * Description is unlimited-length text declared on the setter, and its getter carries the
     * project's Sanitize marker.
     */
    @AoSanitizer.Sanitize
    String getDescription();
    @StringLength(StringLength.UNLIMITED)
    void setDescription(String description);
}
