package com.landetra.testmanagement.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.java.ao.Accessor;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class to create active object query.
 *
 */
public class QueryHelper {

	/**
	 * Maps each entity class to its comma-joined column list, so reflection runs only once per
	 * class.
	 */
	protected static final Map<Class<?>, String> fieldListCache = new ConcurrentHashMap<Class<?>, String>();
	
	/**
	 * Prefix annotation for getter methods.
	 */
	private static final String GETTER_PREFIX = "get";
	
	/**
	 * Creates and returns a new {@link Query} instance. 
	 * @param classOfFields
	 * 		class of entity implementing this method.
	 * @return
	 * <code>Query.QueryType.SELECT</code> query with all fields 
	 * selected.
	 */
	public static Query select(Class<?> classOfFields)
    {
        //Use a static cache for field list for the executing class
        if (!fieldListCache.containsKey(classOfFields))
        {
            // Check and put are separate steps, so concurrent first calls may both build the list.
            // Both compute the same string for the same class.
            fieldListCache.put(classOfFields, getSelectStringForFields(classOfFields));
        }
        return new Query(Query.QueryType.SELECT, fieldListCache.get(classOfFields));
    }
	
	/**
     * Returning fields to return in SELECT query
     */
    private static String getSelectStringForFields(Class<?> classOfFields)
    {
        ArrayList<String> fieldNameList = getFieldsForClass(classOfFields);
        return StringUtils.join(fieldNameList,",");
    }
    
    /**
     * Returning list of fields to return in SELECT query for the defined class
     */
    private static ArrayList<String> getFieldsForClass(Class<?> classOfFields)
    {
        ArrayList<String> fieldsForClass = new ArrayList<String>();

        // getMethods also returns inherited public methods. Only getters declared on the class
        // itself or on Entity are kept. Column order follows getMethods, whose order the JDK does
        // not guarantee.
        Method methods[] = classOfFields.getMethods();
        for (Method method : methods)
        {
            String name = method.getName();
            Class declaringClass = method.getDeclaringClass();

            if (name.startsWith(GETTER_PREFIX))
            {
                if (declaringClass.equals(classOfFields) || declaringClass.equals(Entity.class))
                {
                    Annotation annotations[] = method.getAnnotations();
                    String fieldName = null;
                    for (Annotation an : annotations)
                    {
                        if (an instanceof Accessor)
                        {
                            fieldName = ((Accessor) an).value();
                            break;
                        }
                    }
                    // Without a non-empty @Accessor value, the column name is the getter name
                    // without its get prefix.
                    if (fieldName == null || fieldName.length() == 0)
                    {
                        fieldName = name.replaceFirst(GETTER_PREFIX, "");
                    }

					// Camel case to upper snake case: getTestCaseId gives TEST_CASE_ID, and getID
					// stays ID.
					fieldName = fieldName.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
                    fieldsForClass.add(fieldName);
                }
            }
        }
        
        return fieldsForClass;
    }
}
