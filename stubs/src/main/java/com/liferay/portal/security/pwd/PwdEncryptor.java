/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.security.pwd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Gives a password in the form the portal keeps it: its SHA-1 digest in Base64.
 */
public class PwdEncryptor {

	public static String encrypt(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
