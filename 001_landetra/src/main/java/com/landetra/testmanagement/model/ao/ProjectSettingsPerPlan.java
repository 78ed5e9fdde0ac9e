/*
 * Active Objects entity for the PrjSettingsPlan table, keeping a node structure and a last node
 * for each project, test plan and user. NodeStructure is unlimited text, and unlike
 * ProjectSettings, UserId here has no index.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("PrjSettingsPlan")
public interface ProjectSettingsPerPlan extends Entity {

    String getNodeStructure();

    @StringLength(StringLength.UNLIMITED)
    void setNodeStructure(String nodeStructure);

    String getLastNode();

    void setLastNode(String lastNode);

    long getProject();

    void setProject(long project);

    long getTestPlan();

    void setTestPlan(long testPlan);

    @Accessor("UserId")
    String getUser();

    @Mutator("UserId")
    void setUser(String user);

}
