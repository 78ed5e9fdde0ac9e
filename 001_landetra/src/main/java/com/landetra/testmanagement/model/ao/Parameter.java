/*
 * Active Objects entity for the Parameter table that stores string key-value pairs. getValue and
 * setValue map to the ParamValue column, so queries must use that name.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("Parameter")
public interface Parameter extends Entity
{
    @Accessor("Key")
    String getKey();

    @Mutator("Key")
    void setKey(String key);

    @Accessor("ParamValue")
    String getValue();

    @Mutator("ParamValue")
    void setValue(String value);

}
