/*
 * Maps the TestPlanFilter table, storing a filter text with the user string and project id it
 * belongs to in an unlimited-length column.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TestPlanFilter")
public interface TestPlanFilter extends Entity {
    String getUser();

    void setUser(String user);

    long getProject();

    void setProject(long project);

    @AoSanitizer.Sanitize
    String getFilter();

    @StringLength(StringLength.UNLIMITED)
    void setFilter(String filter);
}
