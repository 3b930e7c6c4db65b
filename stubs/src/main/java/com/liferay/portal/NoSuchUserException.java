/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal;

/**
 * Thrown when the portal has no such user.
 */
public class NoSuchUserException extends Exception {

	public NoSuchUserException(String msg) {
		super(msg);
	}
}
