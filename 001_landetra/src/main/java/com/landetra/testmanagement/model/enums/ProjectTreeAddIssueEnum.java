/*
 * Wraps the Mode enum, whose constants each carry a lowercase string that fromValue resolves back
 * to the constant through a map built at class initialization.
 */
package com.landetra.testmanagement.model.enums;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

public class ProjectTreeAddIssueEnum {
	public enum Mode {
		FILTER("filter"),
		JQL("jql"),
		SEARCH("search"),
		STANDARD("standard"),
		ALL("all");
					
		String value;
		
		Mode(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
		
	    private static final Map<String, Mode> valueMap;

	    static {
	        valueMap = new HashMap<>();
	        for (Mode role : values()) {
	            valueMap.put(role.value, role);
	        }
	    }

	    /**
	     * Unknown or null input throws InvalidParameterException with the message "value" rather
	     * than returning null: "jql" gives JQL, but "JQL" throws.
	     */
	    public static Mode fromValue(String value) {
	        if (!valueMap.containsKey(value)) throw new InvalidParameterException("value");
	        return valueMap.get(value);
	    }
				
	}
}
