// Stand-in for the host's Active Objects string length annotation, written from this project's calls.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sets the length of a string column, on its getter or its setter; UNLIMITED gives a long text column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength
{
    int UNLIMITED = -1;

    int value();
}
