/*
 * Active Objects entity for the ProjectSettings table, holding tree and display state for each
 * project and user. Every setting except Project is a String column, so the values stored are
 * whatever callers write.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectSettings")
public interface ProjectSettings extends Entity {

    String getAutoNumbering();

    void setAutoNumbering(String autoNumbering);

    String getShowTreeTooltips();

    void setShowTreeTooltips(String showTreeTooltips);

    String getLastPosition();

    void setLastPosition(String lastPosition);

    String getShowIssuePath();

    void setShowIssuePath(String showIssuePath);

    /**
     * NodeStructureForDef is unlimited text, while the other strings keep the default length.
     */
    String getNodeStructureForDef();

    @StringLength(StringLength.UNLIMITED)
    void setNodeStructureForDef(String nodeStructureForDef);

    String getLastNodeForDef();

    void setLastNodeForDef(String lastNodeForDef);

    long getProject();

    void setProject(long project);

    /**
     * The UserId column is indexed through its mutator, so lookups by user are backed by an index.
     */
    @Accessor("UserId")
    String getUser();

    @Indexed
    @Mutator("UserId")
    void setUser(String user);

}
