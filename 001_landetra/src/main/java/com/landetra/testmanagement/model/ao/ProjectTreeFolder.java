/*
 * Active Objects entity for ProjectTreeFolder rows. Each row holds a name, description, project,
 * parent, position, type, plan id, blocked flag and previous parent. Name and description are
 * capped at 450 characters.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectTreeFolder")
public interface ProjectTreeFolder extends Entity
{
    String getName();

    @StringLength(450)
    void setName(String name);

    /**
     * Parent is an int, the same type as an entity ID, while PreviousParent is a long.
     */
    int getParent();

    void setParent(int parentId);

    long getProject();

    void setProject(long projectId);

    @AoSanitizer.Sanitize
    String getDescription();

    @StringLength(450)
    void setDescription(String description);

    @Accessor("tree_position")
    long getPosition();

    @Mutator("tree_position")
    void setPosition(long position);

    @Accessor("tree_type")
    int getType();

    @Mutator("tree_type")
    void setType(int type);

    long getPlanId();

    /**
     * The plan id column is indexed, so lookups by plan can use the index.
     */
    @Indexed
    void setPlanId(long planId);

    @Accessor("isBlocked")
    boolean getIsBlocked();

    @Mutator("isBlocked")
    void setIsBlocked(boolean isBlocked);

    @Accessor("prev_parent")
    long getPreviousParent();

    @Mutator("prev_parent")
    void setPreviousParent(long prev_parent);
}
