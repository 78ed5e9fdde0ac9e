/*
 * Active Objects entity for the ConfigurationAttr table, holding a named attribute linked to a
 * configuration by a plain long column.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ConfigurationAttr")
public interface ConfigurationAttribute extends Entity
{
    long getConfiguration();
    void setConfiguration(long configurationId);
    String getName();
    void setName(String name);
    String getNameLC();
    void setNameLC(String nameLC);
    /**
     * AttributeValues is unlimited text, and nothing in this interface fixes the format of what it
     * holds.
     */
    String getAttributeValues();
    @StringLength(StringLength.UNLIMITED)
    void setAttributeValues(String attrValues);
}
