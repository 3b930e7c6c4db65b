/*
 * Adapts the portal's user-management interface to directory operations: each method forwards its
 * arguments to the matching UserServiceUtil call and turns the outcome into an int status. A
 * return of 1 means the call finished without a NamingException, and -1 means one was caught and
 * its message logged. Other exceptions are not caught here and reach the caller.
 */
package org.lantario.ldap;

import com.liferay.portal.service.UserManagement;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UserManagement Under Apache Directory Server
 */
public class ApacheDSUserManagement implements UserManagement {
	
	/**
	 * Shared logger for the messages written when a directory call fails; only the exception
	 * message is logged, not the stack trace.
	 */
	private static final Log log  = LogFactory.getLog(ApacheDSUserManagement.class);	

	public int addUser(String userId, String password,
			String emailAddress, String firstName, String lastName) {
		// Every method below follows this pattern: 1 on success and -1 after a NamingException, so
		// callers never see the checked exception itself.
		try {
			UserServiceUtil.addUser(userId, password, emailAddress, firstName, lastName);
		} catch (NamingException ne) {
			log.error("Error Adding User: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;
	}
	
	public int deleteUser(String userId) {
		try {
			UserServiceUtil.deleteUser(userId);
		} catch (NamingException ne) {
			log.error("Error Deleting User: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;		
	}
	
	public int updateUser(String userId, String emailAddress,
			String firstName, String lastName) {
		try {
			UserServiceUtil.updateUser(userId, emailAddress, firstName, lastName);
		} catch (NamingException ne) {
			log.error("Error Updating User: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;	
		
	}
	
	public int updatePassword(String userId, String password) {
		try {
			UserServiceUtil.updatePassword(userId, password);
		} catch (NamingException ne) {
			log.error("Error Updating Password: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;			
	}
	
	/**
	 * The whole userIds array goes in a single call, so the result is one status for all the users
	 * rather than one per user.
	 */
	public int addRoleUsers(String roleName, String[] userIds) {
		try {
			UserServiceUtil.addRoleUsers(roleName, userIds);
		} catch (NamingException ne) {
			log.error("Error Adding Users to Role: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;
	}
	
	public int unsetRoleUsers(String roleName, String[] userIds) {
		try {
			UserServiceUtil.unsetRoleUsers(roleName, userIds);
		} catch (NamingException ne) {
			log.error("Error Removing Users to Role: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;	
	}
	
	public int addRole(String roleName) {
		try {
			UserServiceUtil.addRole(roleName);
		} catch (NamingException ne) {
			log.error("Error Creating Role: " 
					+ ne.getMessage());
			return -1;
		}
		return 1;	
	}
}
