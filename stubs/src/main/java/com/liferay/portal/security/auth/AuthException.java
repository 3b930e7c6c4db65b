/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.security.auth;

/**
 * Thrown when an authenticator fails to authenticate.
 */
public class AuthException extends Exception {

	public AuthException(Throwable cause) {
		super(cause);
	}
}
