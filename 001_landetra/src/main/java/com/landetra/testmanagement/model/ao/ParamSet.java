/*
 * Active Objects link entity for the ParamSet table, holding the plain long columns ParamID and
 * TestIssueID, and nothing here checks that either id exists.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ParamSet")
public interface ParamSet extends Entity
{
    @Accessor("ParamID")
    long getParamID();

    @Mutator("ParamID")
    void setParamID(long paramId);


    @Accessor("TestIssueID")
    long getTestIssueID();

    @Mutator("TestIssueID")
    void setTestIssueID(long testIssueId);

}
