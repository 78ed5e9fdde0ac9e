/*
 * Wraps the Role enum of four roles, each with an integer code from 1 to 4 and a lowercase name
 * used to build its i18n keys.
 */
package com.landetra.testmanagement.model.enums;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/** Role enumerator */
public class RoleEnum {
    /** Role enumerator */
    public enum Role {
        /* 1 */DEFINITION(1, "definition"),
        /* 2 */PLAN(2, "plan"),
        /* 3 */EXECUTION(3, "execution"),
        /* 4 */COVERAGE(4, "coverage");
    	
    	int value;
    	String name;
    	
    	Role(int value, String name) {
    		this.value = value;
    		this.name = name;
    	}
    	
    	public int getValue() {
    		return value;
    	}
    	
    	/**
    	 * Returns the lowercase label field, not Enum.name(): PLAN gives "plan", not "PLAN".
    	 */
    	public String getName() {
    		return name;
    	}
    	
    	/**
    	 * Appends the label to a fixed key prefix, so PLAN yields "...permission_roles_plan";
    	 * getI18nDescription adds "_desc" to the same key.
    	 */
    	public String getI18nName() {
    		return "com.landetra.testmanagement.template.admin.permissions.permission_roles_" +name;
    	}
    	
    	public String getI18nDescription() {
    		return "com.landetra.testmanagement.template.admin.permissions.permission_roles_" +name +"_desc";
    	}
    	
	    private static final Map<Integer, Role> valueMap;
	
	    static {
	        valueMap = new HashMap<>();
	        for (Role role : values()) {
	            valueMap.put(role.value, role);
	        }
	    }
	
	    /**
	     * Codes outside 1 to 4 throw InvalidParameterException rather than returning null.
	     */
	    public static Role fromValue(int value) {
	        if (!valueMap.containsKey(value)) throw new InvalidParameterException("value");
	        return valueMap.get(value);
	    }
    	
    }
}
