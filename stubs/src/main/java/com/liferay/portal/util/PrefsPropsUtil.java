/*
 * Stand-in for the Liferay 4 portal, which hosts the LDAP plug-ins and is not served.
 */
package com.liferay.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the portal settings, from portal-ext.properties on the classpath.
 */
public class PrefsPropsUtil {

	public static String getString(String key) throws IOException {
		Properties props = new Properties();
		InputStream in = PrefsPropsUtil.class.getClassLoader().getResourceAsStream("portal-ext.properties");
		if (in != null) {
			try {
				props.load(in);
			} finally {
				in.close();
			}
		}
		return props.getProperty(key);
	}
}
