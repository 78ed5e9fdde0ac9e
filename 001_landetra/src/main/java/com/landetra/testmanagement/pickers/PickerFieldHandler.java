/*
 * Serves a field picker over HTTP. A request either searches all Jira fields by a term or fetches
 * fields by a comma list of ids. The matching list is then paged with PaginationHelper at 50 per
 * page and written as a JSON object with totalCount, maxResults and results. The search drops
 * fields listed by BlackListFieldService and sorts the rest, while the id lookup keeps the order
 * of the full field list. JSON errors, IO errors and missing input are all answered with a bad
 * request.
 */
package com.landetra.testmanagement.pickers;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.landetra.testmanagement.model.ao.BlackListField;
import com.landetra.testmanagement.model.service.BlackListFieldService;
import com.landetra.testmanagement.util.FieldRetrievalHelper;
import com.landetra.testmanagement.util.PaginationHelper;
import com.landetra.testmanagement.util.ServletHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerFieldHandler {
	
	/**
	 * Used both to list all fields and to turn stored blacklist field ids back into Field objects.
	 */
	private FieldManager _fieldmanager;
	private BlackListFieldService _blackListFieldService;
	
	/**
	 * Page size handed to PaginationHelper; the reported maxResults is read back from the helper's
	 * page size.
	 */
	protected static final int MAX_RESULTS = 50;
	
	public PickerFieldHandler(FieldManager fieldmanager, BlackListFieldService blackListFieldService) {
		_fieldmanager = fieldmanager;
		_blackListFieldService = blackListFieldService;
	}

	public void handleFields(HttpServletResponse resp, String q, String page, String key)
	{
		try {
			List<Field> fields = null;
			
			// q takes precedence over key. If neither is given, fields stays null, BadData is
			// thrown, and a bad request is sent.
			if(q != null)
			{
				fields = this.handleFieldsSearch(q);
			}
			else if(key != null)
			{
				String[] keys = key.split(",");
				fields = this.handleFieldsGet(keys);
			}
			
			if(fields != null) 
			{
				// A missing page means page 1. Otherwise the page string is parsed with
				// Integer.valueOf, so it has to be a decimal integer.
				PaginationHelper<Field> pagination = new PaginationHelper<>(fields, page == null ? 1 : Integer.valueOf(page), MAX_RESULTS);
		        JSONObject json = new JSONObject();
		        
		        json.put("totalCount", pagination.getTotal());
		        json.put("maxResults", pagination.getPageSize());
		        json.put("results", createFieldsJSON(pagination.getPage()));
		
		        ServletHelper.writeJsonBody(resp, json);
			} 
			else 
			{
				throw new BadData();
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (IOException e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		} catch (BadData e) {
			e.printStackTrace();
			ServletHelper.sendBadRequest(resp);
		}
	}
	
	/**
	 * Returns null only for a null term. Matching is a case-insensitive substring test on either
	 * the field id or its name, so the term "sum" matches a field named "Summary".
	 */
	protected ArrayList<Field> handleFieldsSearch(String term) {
        if(term == null)
        {
            return null;
        }
        
        ArrayList<Field> allFields = FieldRetrievalHelper.getAllFieldsList(_fieldmanager);
        
        ArrayList<Field> allBlacklistFields = new ArrayList<Field>();
        
        // Blacklisted Jira fields and custom fields are stored by id and resolved through
        // FieldManager. That way removeAll can compare them with the Field objects from the full
        // list.
        List<BlackListField> allBlackListJiraFields = _blackListFieldService.getAllBlackListJiraFields();
        for ( BlackListField blackListField : allBlackListJiraFields) {
        	allBlacklistFields.add(_fieldmanager.getField(blackListField.getFieldId()));
        }
        
        List<BlackListField> allBlackListCustomFields = _blackListFieldService.getAllBlackListCustomFields();
        for ( BlackListField blackListField : allBlackListCustomFields) {
        	allBlacklistFields.add(_fieldmanager.getField(blackListField.getFieldId()));
        }
   
        allFields.removeAll(allBlacklistFields);
        
        ArrayList<Field> filteredFields = new ArrayList<Field>();

        for(Field field : allFields)
        {
        	if(field.getId().toLowerCase().contains(term.toLowerCase()) || field.getName().toLowerCase().contains(term.toLowerCase()))
        	{
        		filteredFields.add(field);
        	}
        }

        // Sorted by Field's natural ordering, so the same term gives the same page order on every
        // request.
        Collections.sort(filteredFields);
        return filteredFields;
    }
    
    /**
     * Returns the fields whose id exactly equals one of the given ids, in the order of the full
     * field list rather than the order of the ids. Ids with no field are dropped, and a repeated
     * id still yields its field once, because each field is tested only once.
     */
    protected ArrayList<Field> handleFieldsGet(String[] fieldIds) {
        if(fieldIds == null || fieldIds.length < 1)
        {
            return null;
        }
        
        ArrayList<Field> allFields = FieldRetrievalHelper.getAllFieldsList(_fieldmanager);
        
        List<String> fieldIdsList = Arrays.asList(fieldIds);
        ArrayList<Field> filteredFields = new ArrayList<Field>();

        for(Field field : allFields)
        {
            if(fieldIdsList.contains(field.getId()))
            {
                filteredFields.add(field);
            }
        }
        
        return filteredFields;
    }
    
    /**
     * Each field becomes {custom, id, name}, with custom true only for CustomField instances. A
     * JSONException ends the loop and is printed, and the array built so far is returned.
     */
    public static JSONArray createFieldsJSON(List<Field> fields) {
    	JSONArray fieldsJSON = new JSONArray();
    	
        try {
	    	for(Field field : fields) 
	    	{
	        	JSONObject fieldJSON = new JSONObject();
	        	if (field instanceof CustomField)
	        	{
	        		fieldJSON.put("custom", true);
	        	}
	        	else 
	        	{
	        		fieldJSON.put("custom", false);
	        	}
	
	        	fieldJSON.put("id", field.getId());
	        	fieldJSON.put("name", field.getName());
	
	            fieldsJSON.put(fieldJSON);
	    	}
    	}
	    catch (JSONException e) 
        {
	        e.printStackTrace();
	    }
    	
    	return fieldsJSON;
    }
    
    /**
     * Signals that neither q nor key produced a field list, so handleFields answers with a bad
     * request.
     */
    private class BadData extends Exception {
    	private static final long serialVersionUID = 9L;
    }
}
