// Stand-in for the host's Active Objects service, written from this project's calls.
package com.atlassian.activeobjects.external;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * Stores the plug-in's entities: a table per entity interface.
 */
public interface ActiveObjects
{
    /**
     * Creates the tables of the given entities, or adds the columns they lack.
     */
    void migrate(Class<? extends RawEntity<?>>... entities);

    /**
     * Inserts a row with the given column values and returns its entity.
     */
    <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

    /**
     * @return the entity with the given key, or null when there is no such row
     */
    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T[] find(Class<T> type);

    <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

    /**
     * Finds the rows that match the where text, with its values.
     */
    <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

    <T extends RawEntity<K>, K> int count(Class<T> type, Query query);

    /**
     * Hands each row of the query to the callback as an entity holding the selected columns.
     */
    <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> streamCallback);

    void delete(RawEntity<?>... entities);
}
