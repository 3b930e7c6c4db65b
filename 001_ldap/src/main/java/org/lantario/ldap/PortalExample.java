package org.lantario.ldap;

import com.liferay.portal.security.pwd.PwdEncryptor;

/**
 * Does the portal's part, with the directory server running: adds a user and a role through
 * ApacheDSUserManagement, then logs the user in through LDAPAuth with the right and a wrong password.
 * Arguments: the user id and the role name (default jdoe and customers).
 */
public class PortalExample {

	public static void main(String[] args) throws Exception {
		String userId = args.length > 0 ? args[0] : "jdoe";
		String roleName = args.length > 1 ? args[1] : "customers";
		String email = userId + "@example.com";

		ApacheDSUserManagement users = new ApacheDSUserManagement();
		LDAPAuth auth = new LDAPAuth();

		// the portal keeps, and hands on, passwords in their encrypted form
		System.out.println("addUser " + userId + ": "
				+ users.addUser(userId, PwdEncryptor.encrypt("s3cret"), email, "John", "Doe"));
		System.out.println("addRole " + roleName + ": " + users.addRole(roleName));
		System.out.println("addRoleUsers " + roleName + " " + userId + ": "
				+ users.addRoleUsers(roleName, new String[] { userId }));
		System.out.println("login " + email + " with the right password: "
				+ auth.authenticateByEmailAddress("liferay.com", email, "s3cret"));
		System.out.println("login " + email + " with a wrong password: "
				+ auth.authenticateByEmailAddress("liferay.com", email, "wrong"));
	}
}
