package com.landetra.testmanagement.model.objects.exception;

/**
 * This exception is thrown to indicate that the access is only read only and full access would be
 * require for the action.
 *
 */
public class NoWriteAccessException extends Exception {}
