/*
 * Maps the TestType table as name/value pairs kept in the columns TypeName and TypeValue; only the
 * value getter carries the Sanitize marker.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TestType")
public interface TestType extends Entity {
    @Accessor("TypeName")
    String getName();

    @Mutator("TypeName")
    void setName(String name);

    @AoSanitizer.Sanitize
    @Accessor("TypeValue")
    String getValue();

    @Mutator("TypeValue")
    void setValue(String value);
}
