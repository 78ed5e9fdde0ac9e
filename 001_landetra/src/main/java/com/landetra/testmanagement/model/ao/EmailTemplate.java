/*
 * Active Objects entity for the EmailTemplate table, pairing an int template type with
 * unlimited-length text whose getter carries the project's Sanitize marker.
 */
package com.landetra.testmanagement.model.ao;

import com.landetra.testmanagement.util.AoSanitizer;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("EmailTemplate")
public interface EmailTemplate extends Entity
{
    int getTemplateType();

    void setTemplateType(int templateType);

    @AoSanitizer.Sanitize
    @StringLength(StringLength.UNLIMITED)
    String getText();

    @StringLength(StringLength.UNLIMITED)
    void setText(String text);
}
