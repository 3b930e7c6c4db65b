/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.service;

/**
 * Keeps the portal's users and roles in an outside store: 1 for success, -1 for failure.
 */
public interface UserManagement {

	public int addUser(String userId, String password, String emailAddress, String firstName, String lastName);

	public int deleteUser(String userId);

	public int updateUser(String userId, String emailAddress, String firstName, String lastName);

	public int updatePassword(String userId, String password);

	public int addRoleUsers(String roleName, String[] userIds);

	public int unsetRoleUsers(String roleName, String[] userIds);

	public int addRole(String roleName);
}
