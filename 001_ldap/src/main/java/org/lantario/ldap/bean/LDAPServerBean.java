/*
 * Carries the ten LDAP connection settings as plain String properties; nothing here connects,
 * parses or validates, and no setting depends on another, so the setters may be called in any
 * order.
 */
package org.lantario.ldap.bean;

/**
 * Connection settings of the LDAP server, as read from the portal preferences
 */
public class LDAPServerBean {

	/**
	 * Every field starts as null and each setter stores its argument unchanged, null or empty
	 * included, so a setting that was never set reads back as null.
	 */
	private String initialContextFactory;
	private String providerUrl;
	private String roleBase;
	/**
	 * The search filters are held as text only; no placeholder in them is checked or filled in by
	 * this class.
	 */
	private String roleSearchFilter;
	private String securityAuthentication;
	private String securityCredentials;
	private String securityPrincipal;
	private String securityProtocol;
	private String userBase;
	private String userSearchFilter;

	public String getInitialContextFactory() {
		return initialContextFactory;
	}

	public void setInitialContextFactory(String initialContextFactory) {
		this.initialContextFactory = initialContextFactory;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	public String getRoleBase() {
		return roleBase;
	}

	public void setRoleBase(String roleBase) {
		this.roleBase = roleBase;
	}

	public String getRoleSearchFilter() {
		return roleSearchFilter;
	}

	public void setRoleSearchFilter(String roleSearchFilter) {
		this.roleSearchFilter = roleSearchFilter;
	}

	public String getSecurityAuthentication() {
		return securityAuthentication;
	}

	public void setSecurityAuthentication(String securityAuthentication) {
		this.securityAuthentication = securityAuthentication;
	}

	public String getSecurityCredentials() {
		return securityCredentials;
	}

	public void setSecurityCredentials(String securityCredentials) {
		this.securityCredentials = securityCredentials;
	}

	public String getSecurityPrincipal() {
		return securityPrincipal;
	}

	public void setSecurityPrincipal(String securityPrincipal) {
		this.securityPrincipal = securityPrincipal;
	}

	public String getSecurityProtocol() {
		return securityProtocol;
	}

	public void setSecurityProtocol(String securityProtocol) {
		this.securityProtocol = securityProtocol;
	}

	public String getUserBase() {
		return userBase;
	}

	public void setUserBase(String userBase) {
		this.userBase = userBase;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}
}
