/*
 * Active Objects entity that places an item, a long id, in a project tree. It records the project,
 * an int folder, a position with its position time, a type, an indexed plan id and the previous
 * parent folder.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectTreeItem")
public interface ProjectTreeItem extends Entity
{
    long getProject();

    void setProject(long projectId);

    int getFolder();

    void setFolder(int folderId);

    long getItem();

    void setItem(long item);

    @Accessor("tree_position")
    long getPosition();

    @Mutator("tree_position")
    void setPosition(long position);

    /**
     * A separate long column next to tree_position, and nothing here derives one value from the
     * other.
     */
    @Accessor("tree_position_time")
    long getPositionTime();

    @Mutator("tree_position_time")
    void setPositionTime(long positionTime);

    @Accessor("tree_type")
    int getType();

    @Mutator("tree_type")
    void setType(int type);

    long getPlanId();

    @Indexed
    void setPlanId(long planId);

    @Accessor("prev_parent_folder")
    long getPrevParentFolder();

    @Mutator("prev_parent_folder")
    void setPrevParentFolder(long prev_parent_folder);


}
