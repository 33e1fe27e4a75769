package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's FacebookError, used by the project's ShareUtil listeners: an
 * error reported by the service. The {@link Facebook} stand-in never reports one.
 */
public class FacebookError extends Throwable {
}
