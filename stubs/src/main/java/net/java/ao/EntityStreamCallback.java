// Stand-in for the host's Active Objects stream callback, written from this project's calls.
package net.java.ao;

/**
 * Receives each row of a streamed query as an entity holding the selected columns.
 */
public interface EntityStreamCallback<T, K>
{
    void onRowRead(T t);
}
