// Stand-in for the host's Active Objects entity, written from this project's calls.
package net.java.ao;

/**
 * An entity keyed by the auto-increment integer column ID.
 */
public interface Entity extends RawEntity<Integer>
{
    int getID();
}
