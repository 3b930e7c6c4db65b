/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.service.spring;

import com.liferay.portal.NoSuchUserException;
import com.liferay.portal.model.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The portal's user store, kept in memory.
 */
public class UserLocalServiceUtil {

	private static final Map users = new HashMap();

	public static synchronized User getUserByEmailAddress(String companyId, String emailAddress)
		throws NoSuchUserException {

		User user = (User)users.get(companyId + "/" + emailAddress);
		if (user == null) {
			throw new NoSuchUserException(
				"No user with the email address " + emailAddress + " in company " + companyId);
		}
		return user;
	}

	public static synchronized User addUser(
		String creatorUserId, String companyId, boolean autoUserId, String userId,
		boolean autoPassword, String password1, String password2, boolean passwordReset,
		String emailAddress, Locale locale, String firstName, String middleName,
		String lastName, String nickName, String prefixId, String suffixId, boolean male,
		int birthdayMonth, int birthdayDay, int birthdayYear, String jobTitle,
		String organizationId, String locationId) {

		User user = new User(userId, firstName, lastName);
		// A second user with the same company and email address silently replaces the first here,
		// whereas the portal rejects a duplicate address.
		users.put(companyId + "/" + emailAddress, user);
		return user;
	}
}
