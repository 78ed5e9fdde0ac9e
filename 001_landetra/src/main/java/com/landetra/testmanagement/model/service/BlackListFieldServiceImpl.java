/*
 * Keeps a list of blacklisted Jira fields as ActiveObjects BlackListField rows, recording each
 * field's id, name and whether it is a custom field. Adding checks for an existing entry through
 * the lookup method first, so repeated adds of the same field do not create a second row. The list
 * methods stream rows into lists and split them on the IS_CUSTOM flag set at insert time, and
 * results pass through AoSanitizer.
 */
package com.landetra.testmanagement.model.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.landetra.testmanagement.model.ao.BlackListField;
import com.landetra.testmanagement.util.AoSanitizer;
import com.landetra.testmanagement.util.QueryHelper;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

public class BlackListFieldServiceImpl implements BlackListFieldService {
    private final ActiveObjects _ao;

    public BlackListFieldServiceImpl(ActiveObjects ao) {
        this._ao = ao;
    }

    @Override
    public BlackListField addBlacklistField(Field field) {
        if (field == null) {
            throw new InvalidParameterException("field");
        }

        // check if field is already on the blacklist
        if (getBlacklistField(field) != null) {
            // field already blacklisted
            return null;
        }

        // add field to blacklist
        BlackListField blackListField = _ao.create(BlackListField.class);
        blackListField.setFieldId(field.getId());
        blackListField.setFieldName(field.getName());
        // The custom flag comes from the runtime type: any CustomField is marked custom, and every
        // other Field counts as a built-in Jira field.
        blackListField.setIsCustom(field instanceof CustomField);
        blackListField.save();

        return AoSanitizer.sanitize(blackListField);
    }

    @Override
    public boolean removeBlacklistField(Field field) {
        if (field == null) {
            throw new InvalidParameterException("field");
        }

        BlackListField[] fields = _ao.find(BlackListField.class, Query.select().where("FIELD_ID = ?", field.getId()));
        if (fields.length > 0 && fields[0] != null) {
            _ao.delete(fields[0]);
            return true;
        }

        return false;
    }

    @Override
    public BlackListField getBlacklistField(Field field) {
        if (field == null) {
            throw new InvalidParameterException("field");
        }

        BlackListField[] fields = _ao.find(BlackListField.class, Query.select().where("FIELD_ID = ?", field.getId()));
        if (fields.length > 0) {
            return AoSanitizer.sanitize(fields[0]);
        } else {
            return null;
        }
    }

    @Override
    public List<BlackListField> getAllBlackListFields() {
        final List<BlackListField> list = new ArrayList<>();
        _ao.stream(BlackListField.class, QueryHelper.select(BlackListField.class).order("FIELD_NAME ASC"), new EntityStreamCallback<BlackListField, Integer>() {
            @Override
            public void onRowRead(BlackListField blackListField) {
                list.add(blackListField);
            }
        });
        return AoSanitizer.sanitize(list);
    }

    @Override
    public List<BlackListField> getAllBlackListJiraFields() {
        final List<BlackListField> list = new ArrayList<>();
        _ao.stream(BlackListField.class,
                QueryHelper
                        .select(BlackListField.class)
                        .where("IS_CUSTOM = ?", false), new EntityStreamCallback<BlackListField, Integer>() {
                    @Override
                    public void onRowRead(BlackListField blackListField) {
                        list.add(blackListField);
                    }
                });

        return AoSanitizer.sanitize(list);
    }

    @Override
    public List<BlackListField> getAllBlackListCustomFields() {
        final List<BlackListField> list = new ArrayList<>();
        _ao.stream(BlackListField.class,
                QueryHelper
                        .select(BlackListField.class)
                        .where("IS_CUSTOM = ?", true), new EntityStreamCallback<BlackListField, Integer>() {
                    @Override
                    public void onRowRead(BlackListField blackListField) {
                        list.add(blackListField);
                    }
                });
        return AoSanitizer.sanitize(list);
    }
}
