/*
 * Active Objects entity for the BlackListField table, with the FieldId, FieldName and IsCustom
 * columns named explicitly by annotation and all preloaded with each row.
 */
package com.landetra.testmanagement.model.ao;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("BlackListField")
public interface BlackListField extends Entity
{
    @Accessor("FieldId")
    String getFieldId();

    @Mutator("FieldId")
    void setFieldId(String fieldId);

    @Accessor("FieldName")
    String getFieldName();

    @Mutator("FieldName")
    void setFieldName(String fieldName);

    @Accessor("IsCustom")
    boolean getIsCustom();

    @Mutator("IsCustom")
    void setIsCustom(boolean isCustom);
}
