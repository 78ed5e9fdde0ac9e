// Stand-in for the host's multipart form parameter marker, written from this project's calls.
package com.atlassian.plugins.rest.api.multipart;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a REST resource method parameter (a collection of FilePart) that receives the file parts
 * of a multipart form request sent under the given field name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MultipartFormParam
{
    /** The form field name of the parts. */
    String value();
}
