/*
 * Active Objects entity for the ParameterPlan table, storing a string value for each pair of the
 * long ids PlanTreeItem and Parameter.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ParameterPlan")
public interface ParameterPlanValue extends Entity
{
    @Accessor("PlanTreeItem")
    long getPlanTreeItem();

    @Mutator("PlanTreeItem")
    void setPlanTreeItem(long planTreeItem);

    @Accessor("Parameter")
    long getParameter();

    @Mutator("Parameter")
    void setParameter(long parameterKey);

    /**
     * Uses the column name ParamValue, the same name as in the Parameter table.
     */
    @Accessor("ParamValue")
    String getValue();

    @Mutator("ParamValue")
    void setValue(String value);
}
