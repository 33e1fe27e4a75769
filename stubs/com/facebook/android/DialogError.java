package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's DialogError, used by the project's ShareUtil listeners: a
 * failure of the sign-in or post dialog. The {@link Facebook} stand-in never reports one.
 */
public class DialogError extends Throwable {
}
