/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.security.auth;

/**
 * Authenticates a portal login: 1 for success, -1 for failure.
 */
public interface Authenticator {

	public int authenticateByEmailAddress(String companyId, String emailAddress, String password)
		throws AuthException;

	public int authenticateByUserId(String companyId, String userId, String password)
		throws AuthException;
}
