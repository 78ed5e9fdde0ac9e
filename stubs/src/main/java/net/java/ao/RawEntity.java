// Stand-in for the host's Active Objects raw entity, written from this project's calls.
package net.java.ao;

/**
 * An entity row with a key of type T; setters change the entity's values and save writes them.
 */
public interface RawEntity<T>
{
    void save();
}
