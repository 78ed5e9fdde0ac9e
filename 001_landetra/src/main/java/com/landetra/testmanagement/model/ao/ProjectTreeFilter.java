/*
 * Active Objects entity for the ProjectTreeFilter table, storing per user, project and int tree
 * type an active and a submitted filter string along with a filter id, name and JQL text.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectTreeFilter")
public interface ProjectTreeFilter extends Entity {
    int getTreeType();

    void setTreeType(int type);

    String getUser();

    void setUser(String user);

    long getProject();

    void setProject(long project);

    String getActiveFilter();

    void setActiveFilter(String activeFilter);

    String getSubmittedFilter();

    void setSubmittedFilter(String submittedFilter);

    long getFilterId();

    void setFilterId(long filterId);

    /**
     * FilterName and FilterJQL are unlimited text, and their getters carry the project's Sanitize
     * marker.
     */
    @AoSanitizer.Sanitize
    String getFilterName();

    @StringLength(StringLength.UNLIMITED)
    void setFilterName(String filterName);

    @AoSanitizer.Sanitize
    String getFilterJQL();
    @StringLength(StringLength.UNLIMITED)
    void setFilterJQL(String filterJQL);

}
