package com.landetra.testmanagement.pickers;

import com.landetra.testmanagement.pickers.exception.PickerException;
import com.landetra.testmanagement.util.PaginationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base for pickers that answer either a term search or a lookup by keys. Subclasses supply the
 * search, the lookup and the conversion of each entity to a map, and handle() wraps the results
 * with maxResults and totalCount.
 */
public abstract class PickerBase<E> {
	
	/**
	 * this is the max number of results provided in each search
	 */
	private static final int MAX_RESULTS = 50;

	/**
	 * Handles a request for entities based either on searching (using the q param) by term
	 * or retrieving them by key values (using the key param)
	 * 
	 * @param q The search term to be used when searching
	 * @param key The comma delimited list of keys or ids to be used when retrieving specific entities
	 * @param page The page to retrieve
	 * @return A map containing a list of entities along with the max results and total count
	 * @throws PickerException Thrown when an error occurs
	 */
	public Map<String, Object> handle(String q, String key, Integer page) throws PickerException
	{
		// Delegates with a null projectId, so subclasses receive the two-argument handleSearch on
		// this path as well.
		return this.handle(q, key, page, null);
	}
	

	/**
	 * Handles a request for entities based either on searching (using the q param) by term
	 * or retrieving them by key values (using the key param)
	 * 
	 * @param q The search term to be used when searching
	 * @param key The comma delimited list of keys or ids to be used when retrieving specific entities
	 * @param page The page to retrieve
	 * @param projectId The project id passed on to the search, may be null
	 * @return A map containing a list of entities along with the max results and total count
	 * @throws PickerException Thrown when an error occurs
	 */	public Map<String, Object> handle(String q, String key, Integer page, Long projectId) throws PickerException
	{
		try {
			List<E> items = new ArrayList<E>();
			int totalCount = 0;
			
			// q takes precedence over key. When both are null, the result holds an empty list and
			// a totalCount of 0, not an error.
			if(q != null)
			{
				// Only search results are paged. A null page means page 1, and the page size comes
				// from getMaxResults(), so an override changes both the slice size and the
				// reported maxResults.
				PaginationHelper<E> pagination = new PaginationHelper<E>(this.handleSearch(q, projectId), page == null ? 1 : page, 
						this.getMaxResults());
				items = pagination.getPage();
				totalCount = pagination.getTotal();
			}
			else if(key != null)
			{
				// Key lookups are not paged. totalCount is the number of entities found, not the
				// number of keys sent. For example, "A,B,C" with one match gives 1. String.split
				// drops trailing empty strings, so "A,B," yields two keys.
				items = this.handleGet(key.split(","));
				totalCount = items.size();
			}
			
			Map<String, Object> result = new HashMap<>();
			result.put("results", this.createItemList(items));
			result.put("maxResults", this.getMaxResults());
			result.put("totalCount", totalCount);
			
			return result;
		}
		catch(Exception ex)
		{
			// Any exception, including one thrown by a subclass hook, reaches the caller as a
			// PickerException with the original as its cause.
			throw new PickerException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Any class extending PickerBase can override this method to modify the page size used
	 * when paginating search results; the value is also returned as maxResults
	 */
	protected int getMaxResults()
	{
		return PickerBase.MAX_RESULTS;
	}
	
	/**
	 * This method should be overridden in a picker extending PickerBase to perform the search to be
	 * used when handling picker requests
	 * @param term The search term
	 * @return A list of the entities matching the search term
	 * @throws Exception Thrown when an error occurs in the implementation of the inheriting class
	 */
	protected abstract List<E> handleSearch(String term) throws Exception;
	
	/**
	 * This method should be overridden in a picker extending PickerBase to perform the search to be
	 * used when handling picker requests. This variant also receives a project id.
	 * @param term The search term
	 * @param projectId The project id, may be null
	 * @return A list of the entities matching the search term
	 * @throws Exception Thrown when an error occurs in the implementation of the inheriting class
	 */
	protected abstract List<E> handleSearch(String term, Long projectId) throws Exception;
	
	/**
	 * This method should be overridden in a picker extending PickerBase to perform a
	 * get based on a list of keys
	 * @param keys The List of keys to be retrieved
	 * @return A list of the retrieved items
	 * @throws Exception Thrown when an error occurs in the implementation of the inheriting class
	 */
	protected abstract List<E> handleGet(String[] keys) throws Exception;
	
	/**
	 * This method should be overridden in a picker extending PickerBase and used to take the 
	 * list of entities supplied and turn them into a list of key value pair hashmaps 
	 * that will be used to populated the json result of each item in the list
	 * @param items The list of items to transform
	 * @return A list of hashmaps, each of which will be used to populated the json result of the item
	 */
	protected abstract List<Map<String, Object>> createItemList(List<E> items);
}
