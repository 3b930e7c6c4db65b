/*
 * Carries one directory user's id, given name, surname and email address as mutable fields filled
 * through setters; it holds no logic and checks no values, so any field may stay null.
 */
package org.lantario.ldap.bean;

/**
 * A user as found in the directory
 */
public class UserBean {

	private String userID;
	private String givenname;
	private String surname;
	private String emailAddress;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getGivenname() {
		return givenname;
	}

	public void setGivenname(String givenname) {
		this.givenname = givenname;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
