/*
 * Maps the TestPlan table. A row holds the plan's name, its NameLC value and description, its
 * project id and integer configuration. It also holds flags for deleted, copying, copying failed,
 * skip allowed and whether it has an execution. Name and NameLC are capped at 450 characters; the
 * description is unlimited.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("TestPlan")
public interface TestPlan extends Entity {
    @AoSanitizer.Sanitize
    String getName();

    @StringLength(450)
    void setName(String name);

    @AoSanitizer.Sanitize
    String getNameLC();

    @StringLength(450)
    void setNameLC(String nameLC);

    long getProject();

    void setProject(long project);

    @AoSanitizer.Sanitize
    String getDescription();

    @StringLength(StringLength.UNLIMITED)
    void setDescription(String description);

    int getConfiguration();

    void setConfiguration(int configuration);

    boolean getDeleted();

    void setDeleted(boolean deleted);

    /**
     * Explicit names give the flag columns copying and cyfailed, independent of the getter names.
     */
    @Accessor("copying")
    boolean getCopying();

    @Mutator("copying")
    void setCopying(boolean copying);

    @Accessor("cyfailed")
    boolean getCopyingFailed();

    @Mutator("cyfailed")
    void setCopyingFailed(boolean copyingFailed);

    @Accessor("allowSkip")
    boolean getAllowSkip();

    @Mutator("allowSkip")
    void setAllowSkip(boolean allowSkip);

    @Accessor("hasExecution")
    boolean hasExecution();

    @Mutator("hasExecution")
    void setHasExecution(boolean hasExecution);
}
