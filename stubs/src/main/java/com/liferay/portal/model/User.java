/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.model;

/**
 * A portal user.
 */
public class User {

	private String userId;
	private String firstName;
	private String lastName;

	public User(String userId, String firstName, String lastName) {
		this.userId = userId;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public String getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
}
